/*
 * Rejects bills that use the same currency with different exchange rates across their entry rows.
 * For each bill, it picks the detail rows to read: flattened nested rows on trip reimbursement
 * bills, trip rows on other trip bills, or expense rows on reimbursement bills. It collects those
 * rows' rates under each currency's key, then adds the rates from the account entry rows under the
 * same keys. showErrorMessage then compares the rates gathered for each currency. The whole batch
 * is skipped when the tripCurrencyExrate.noControl config is true.
 */
package kd.fi.er.validator;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 同一币种录入不同汇率的校验
 */
public class SameCurrencySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // This config switch turns the check off for the whole batch, before any bill is read.
        if (ErStdConfig.getBoolean("tripCurrencyExrate.noControl"))
            return;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dobj = dataEntity.getDataEntity();
            DataEntityPropertyCollection properties = dobj.getDynamicObjectType()
                    .getProperties();
            String currenyKey = null;
            String exchangeKey = null;
            // This empty default stays in place when the bill has neither trip nor expense rows.
            // In that case the keys stay null, nothing is read, and only the account rows can
            // contribute rates.
            DynamicObjectCollection collection = new DynamicObjectCollection();
            // 差旅的新版单据
            if (properties.containsKey("tripentry")) {
                currenyKey = "tripcurrency";
                exchangeKey = "tripexchangerate";
                String entryKey = "tripentry";
                DataEntityPropertyCollection subProperties = ((EntryProp) properties.get(entryKey)).getDynamicCollectionItemPropertyType().getProperties();
                // Only trip reimbursement bills whose trip row type has a nested entryentity read
                // that nested level. Each trip row's nested rows are appended to one flat
                // collection.
                if (subProperties.containsKey("entryentity") && ErEntityTypeUtils.isTripReimburseBill(dobj.getDynamicObjectType().getName())) {
                    currenyKey = "entrycurrency";
                    exchangeKey = "exchangerate";
                    for (int i = 0 ; i < dobj.getDynamicObjectCollection(entryKey).size() ; i++) {
                        DynamicObjectCollection subCollection = dobj.getDynamicObjectCollection(entryKey).get(i).getDynamicObjectCollection("entryentity");
                        collection.addAll(subCollection);
                    }

                } else {
                    collection = dobj.getDynamicObjectCollection(entryKey);
                }
            }
            // 报销的费用明细
            else if (properties.containsKey("expenseentryentity")) {
                currenyKey = "entrycurrency";
                exchangeKey = "exchangerate";
                String entryKey = "expenseentryentity";
                collection = dobj.getDynamicObjectCollection(entryKey);
            }
            Multimap<Object, BigDecimal> multimap = validatorEntryCurrencyCollection(currenyKey, exchangeKey,
                    collection);

            // 校验收款信息的数据
            if (properties.containsKey("accountentry")) {
                currenyKey = "accountcurrency";
                exchangeKey = "accexchangerate";
                String entryKey = "accountentry";
                DynamicObjectCollection accCollection = dobj.getDynamicObjectCollection(entryKey);

                Multimap<Object, BigDecimal> accMultimap = validatorEntryCurrencyCollection(currenyKey, exchangeKey,
                        accCollection);
                multimap.putAll(accMultimap);
            }
            showErrorMessage(dataEntity, multimap);
        }
    }

    /**
     * Builds a multimap from each row's currency primary key to that row's rate, keeping
     * duplicates in row order. Rows with no currency are skipped.
     */
    private Multimap<Object, BigDecimal> validatorEntryCurrencyCollection(String currenyKey, String exchangeKey,
            DynamicObjectCollection collection) {
        Iterator<DynamicObject> iterator = collection.iterator();
        Multimap<Object, BigDecimal> multimap = ArrayListMultimap.create();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            DynamicObject currency = next.getDynamicObject(currenyKey);
            BigDecimal exchangeRate = next.getBigDecimal(exchangeKey);
            if (currency != null)
                multimap.put(ErCommonUtils.getPk(currency), exchangeRate);
        }
        return multimap;
    }

    /**
     * For each currency with more than one rate, every rate is compared against the first one. The
     * first mismatch adds the error and returns from that currency's lambda only, so the other
     * currencies are still compared and can each add the same message.
     */
    private void showErrorMessage(ExtendedDataEntity dataEntity, Multimap<Object, BigDecimal> multimap) {
        multimap.keySet().forEach(v -> {
            Collection<BigDecimal> coll = multimap.get(v);
            if (coll.size() > 1) {
                Iterator<BigDecimal> it = coll.iterator();
                // The first value is also the iterator's first element, so the loop's first
                // comparison is with itself. For example, with rates [1, 1, 1.2] the mismatch is
                // found at 1.2.
                BigDecimal temp = coll.stream().findFirst().get();
                while (it.hasNext()) {
                    BigDecimal next = it.next();
                    if (temp.compareTo(next) != 0) {// 明细里面录入的是不同的汇率
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("同一种币种请录入相同汇率。",
                                        "SameCurrencySubmitValidator_1", "fi-er-opplugin"));
                        return;
                    }
                }
            }
        });
    }

}
