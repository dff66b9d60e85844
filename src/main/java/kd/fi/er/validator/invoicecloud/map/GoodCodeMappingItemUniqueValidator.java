/*
 * Rejects a save when a mapping record's combination of bill and invoice dimensions duplicates
 * another record's combination. validate first requires each entity to carry at least one bill or
 * invoice factor. Only when every entity passes does it compare the batch with itself, grouping by
 * a header key string and then by entry rows. If the batch has no internal duplicate, each entity
 * is queried against stored er_rel_expense_ratetype records. Both stages use one rule built from
 * invoiceOtherFactor and isRepeat: rows are grouped per factor code into sets of display texts,
 * and two records clash when they have the same codes with a shared text for each code, or when
 * both have no rows.
 */
package kd.fi.er.validator.invoicecloud.map;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述: 商品映射关系中，组合维度重复校验。
 */
public class GoodCodeMappingItemUniqueValidator extends AbstractValidator {

    /**
     * Logger used only by the stored-record check, to write its query filters and the ids it
     * found.
     */
    private static final Log log = LogFactory.getLog(GoodCodeMappingItemUniqueValidator.class);

    /**
     * Maps each supported factor code of an entry row to its localized label; the label prefixes
     * each row's value in the display texts that both duplicate checks compare.
     */
    private static final Map<String, String> INVOICE_FACTOR;

    static {
        Map<String, String> map = Maps.newHashMap();
        map.put("inv_ext_goodnames", ResManager.loadKDString("商品名称", "GoodCodeMappingItemUniqueValidator_0", "fi-er-opplugin"));
        map.put("inv_ext_buyerorgname", ResManager.loadKDString("收票公司", "GoodCodeMappingItemUniqueValidator_1", "fi-er-opplugin"));
        map.put("inv_ext_startcity", ResManager.loadKDString("出发城市", "GoodCodeMappingItemUniqueValidator_2", "fi-er-opplugin"));
        map.put("inv_ext_destcity", ResManager.loadKDString("目的城市", "GoodCodeMappingItemUniqueValidator_3", "fi-er-opplugin"));
        INVOICE_FACTOR = Collections.unmodifiableMap(map);
    }

    /**
     * Runs in two passes: the first only collects missing-factor errors. Duplicate checks run only
     * when no entity in the batch failed that pass, so one empty record suppresses duplicate
     * messages for the whole batch.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null) {
            return;
        }
        boolean canSave = true;
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String invoiceType = dataEntity.getString("inv_invoicetype");
            DynamicObject TaxCode = dataEntity.getDynamicObject("inv_ratetype");
            DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");
            // Rows count as an invoice factor only when some row has a non-blank mapped value; a
            // missing collection, no rows, or rows with only blank values all give true.
            Boolean isEmptyGoodName = invoiceOtherFactors == null || invoiceOtherFactors.isEmpty()
                    || invoiceOtherFactors.stream().allMatch(entry -> StringUtils.isBlank(entry.getString("mapfactor")));
            Boolean isInvoiceFactorNull = StringUtils.isBlank(invoiceType) && TaxCode == null && isEmptyGoodName;
            // 单据部分
            List<String> billFactors = Arrays.asList("bill_org", "bill_applier", "bill_description",
                    "relbilltype", "bill_bizitem", "bill_projecttype", "bill_reimbursetype");
            boolean isBillFactorNull = true;
            for (String k : billFactors) {
                Object val = dataEntity.get(k);
                // A string field counts when non-blank and a reference field when it holds an
                // object; null and values of any other type leave the flag set.
                if (val instanceof String && StringUtils.isNotBlank(val.toString())
                        || (val instanceof DynamicObject) && val != null) {
                    isBillFactorNull = false;
                }
            }

            // 单据部分与发票部分不能同时为空：
            if (isInvoiceFactorNull && isBillFactorNull) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("单据因素与发票因素至少需要录入一项。", "GoodCodeMappingItemUniqueValidator_4", "fi-er-opplugin"));
                canSave = false;
            }
        }
        if (canSave) {
            //带入当前单据进行查重校验
            if (this.checkRepeatInMemory(extendedDataEntities)) {
                // A duplicate inside the batch ends validation here, so stored records are queried
                // only for a batch free of internal duplicates.
                return;
            }

            // Each entity then runs its own database query, and that query excludes the entity's
            // own id.
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                this.update(extendedDataEntity);
            }
        }
    }

    /**
     * Checks one entity against stored records. It narrows candidates with a database filter on
     * header fields and on any shared entry row, then reloads their rows and applies isRepeat.
     * Along the way it collects readable tips for the error message.
     */
    private void update(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String invoiceType = dataEntity.getString("inv_invoicetype");
        DynamicObject TaxCode = dataEntity.getDynamicObject("inv_ratetype");
        DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");
        List<String> tipsList = Lists.newArrayList();

        // The combo maps turn stored codes of three combo fields into display names for the tips.
        // A property that is not found, or has no items, yields an empty map, and the tip then
        // shows a null name.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(dataEntity.getDataEntityType().getName());
        Function<String, Map<String, String>> mapMaker = (field) -> {
            ComboProp comboProp = (ComboProp) type.findProperty(field);
            if (null != comboProp) {
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                if (CollectionUtils.isNotEmpty(comboItems)) {
                    return comboItems.stream()
                            .collect(Collectors.toMap(vi -> vi.getValue(), vi -> vi.getName().getLocaleValue()));
                }
            }
            return new HashMap<>();
        };
        Map<String, String> invoiceTypeMap = mapMaker.apply("inv_invoicetype");
        Map<String, String> billTypeMap = mapMaker.apply("relbilltype");
        Map<String, String> reimburseTypeMap = mapMaker.apply("bill_reimbursetype");

        // 1. 查询：发票部分
        QFilter invoiceQF = new QFilter("inv_ratetype", "=", TaxCode == null ? 0L : TaxCode.getPkValue());
        // The tax-code condition is added even when no code is set, comparing with 0L, so a record
        // without a tax code and one with a tax code never become candidates for each other.
        if (TaxCode != null) {
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("税收分类编码", "GoodCodeMappingItemUniqueValidator_5", "fi-er-opplugin"), TaxCode.get("number")));
        }
        if (StringUtils.isNotBlank(invoiceType)) {
            invoiceQF.and("inv_invoicetype", "=", invoiceType);
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("发票类型", "GoodCodeMappingItemUniqueValidator_6", "fi-er-opplugin"), invoiceTypeMap.get(invoiceType)));
        } else {
            // A blank invoice type matches stored records whose type is null, a single space or
            // empty, through strNotNull.
            invoiceQF.and(strNotNull("inv_invoicetype"));
        }

        Map<String, Set<String>> otherFactorMap = Maps.newHashMap();
        // Each current row becomes an AND of code, value and match type, and the rows are ORed
        // together. A stored record is therefore a candidate when it shares at least one exact
        // row; the full comparison follows after loading.
        if (invoiceOtherFactors != null && !invoiceOtherFactors.isEmpty()) {
            List<QFilter> qf = Lists.newArrayList();
            for (DynamicObject goodName : invoiceOtherFactors) {
                QFilter goodQF = new QFilter("entryentity.invoicefactor", "=", goodName.getString("invoicefactor"));
                goodQF.and(new QFilter("entryentity.mapfactor", "=", goodName.getString("mapfactor")));
                goodQF.and(new QFilter("entryentity.inv_mappingtype", "=", goodName.getString("inv_mappingtype")));
                qf.add(goodQF);

                // 收集所有发票因素与值和映射类型的组合。
                this.invoiceOtherFactor(goodName, otherFactorMap);
            }
            // qf has at least one element here because the collection is non-empty, so get(0)
            // safely starts the OR chain.
            QFilter goodQF = qf.get(0);
            for (int i = 1; i < qf.size(); i++) {
                goodQF.or(qf.get(i));
            }
            invoiceQF.and(goodQF);
        } else {
            // With no current rows, candidates must have blank row fields; the empty-collection
            // check after loading then decides the clash.
            QFilter goodQF = strNotNull("entryentity.invoicefactor");
            goodQF.and(strNotNull("entryentity.mapfactor"));
            goodQF.and(strNotNull("entryentity.inv_mappingtype"));
            invoiceQF.and(goodQF);
        }

        // 2. 查询：单据部分
        DynamicObject applierdept = dataEntity.getDynamicObject("bill_org");
        DynamicObject applier = dataEntity.getDynamicObject("bill_applier");
        String description = dataEntity.getString("bill_description");
        DynamicObject bizItem = dataEntity.getDynamicObject("bill_bizitem");
        DynamicObject projectType = dataEntity.getDynamicObject("bill_projecttype");
        String reimburseType = dataEntity.getString("bill_reimbursetype");
        // 申请部门
        QFilter billQF = new QFilter("bill_org", "=", applierdept == null ? 0L : applierdept.getPkValue());
        if (applierdept != null) {
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("申请人部门", "GoodCodeMappingItemUniqueValidator_7", "fi-er-opplugin"), applierdept.getString("name")));
        }
        billQF.and(new QFilter("bill_applier", "=", applier == null ? 0L : applier.getPkValue()));
        if (applier != null) {
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("申请人", "GoodCodeMappingItemUniqueValidator_8", "fi-er-opplugin"), applier.getString("name")));
        }
        billQF.and(new QFilter("bill_description", "=", description));
        if (StringUtils.isNotBlank(description)) {
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("事由", "GoodCodeMappingItemUniqueValidator_9", "fi-er-opplugin"), description));
        }
        // Department, applier, business item and project type are always compared (0L when unset),
        // and description is compared even when null. Reimbursement type alone is left out when
        // blank, so a blank value matches stored records of any reimbursement type.
        billQF.and(new QFilter("bill_bizitem", "=", bizItem == null ? 0L : bizItem.getPkValue()));
        billQF.and(new QFilter("bill_projecttype", "=", projectType == null ? 0L : projectType.getPkValue()));
        if (StringUtils.isNotBlank(reimburseType)) {
            billQF.and(new QFilter("bill_reimbursetype", "=", reimburseType));
        }
        if (bizItem != null) {
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("业务事项", "GoodCodeMappingItemUniqueValidator_16", "fi-er-opplugin"), bizItem.getString("name")));
        }
        if (projectType != null) {
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("业务分类", "GoodCodeMappingItemUniqueValidator_17", "fi-er-opplugin"), projectType.getString("name")));
        }
        if (StringUtils.isNotBlank(reimburseType)) {
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("报账类型", "GoodCodeMappingItemUniqueValidator_18", "fi-er-opplugin"), reimburseTypeMap.get(reimburseType)));
        }
        // 3. 查询：单据-创建组织
        DynamicObject createorg = dataEntity.getDynamicObject("createorg");
        // createorgId stays 0L when no creating org is set, and the query then compares createorg
        // with 0.
        Long createorgId = 0L;
        if (createorg != null) {
            createorgId = (Long) createorg.getPkValue();
        }
        String billtype = dataEntity.getString("billtype");
        // Candidates must also share creating org and billtype; the id filter below drops the
        // entity itself, so re-saving an existing record does not match itself.
        QFilter otherQF = QFilter.of("createorg = ? and billtype = ?", createorgId, billtype);
        //截除本身数据
        QFilter idQF = new QFilter("id", "!=", dataEntity.getPkValue());

        // A blank relbilltype is compared with a single space rather than through strNotNull, so
        // only stored values equal to one space match it.
        String relbilltype = dataEntity.getString("relbilltype");
        //单据类型的查重为空的数据
        QFilter reBillTypeQF = new QFilter("relbilltype", "=", StringUtils.isBlank(relbilltype) ? " " : relbilltype);
        if (StringUtils.isNotBlank(relbilltype)) {
            tipsList.add(String.format("%1$s:%2$s", ResManager.loadKDString("单据类型", "GoodCodeMappingItemUniqueValidator_10", "fi-er-opplugin"), billTypeMap.get(relbilltype)));
        }

        // This query returns only the ids that satisfy every filter; an empty result means no
        // clash, and no error is raised.
        DynamicObjectCollection relation = QueryServiceHelper.query("er_rel_expense_ratetype", "id",
                new QFilter[]{invoiceQF, billQF, otherQF, idQF, reBillTypeQF});
        if (relation == null || relation.size() == 0) {
            return;
        }
        // Candidates are reloaded with their rows because the OR filter above only guarantees one
        // shared row, not the same full set of factors.
        DynamicObject[] relationOtherFactors = BusinessDataServiceHelper.load("er_rel_expense_ratetype", "id,entryentity.invoicefactor,entryentity.mapfactor,entryentity.inv_mappingtype", new QFilter[]{new QFilter("id", "in", relation.stream().map(v -> v.getLong("id")).toArray())});

        boolean isRepeat = false;
        if (relationOtherFactors != null && relationOtherFactors.length > 0) {
            // This map is created for each loaded record, so every record is compared against its
            // own rows alone.
            for (DynamicObject data : relationOtherFactors) {
                Map<String, Set<String>> otherFactor4DataBaseMap = Maps.newHashMap();
                DynamicObjectCollection otherFacterEntity = data.getDynamicObjectCollection("entryentity");
                // Both sides without rows counts as a clash by itself, since isRepeat adds nothing
                // for two empty maps.
                if (otherFacterEntity.isEmpty()  && invoiceOtherFactors.isEmpty()) {
                    isRepeat = true;
                }
                for (DynamicObject otherFacter : otherFacterEntity) {
                    this.invoiceOtherFactor(otherFacter, otherFactor4DataBaseMap);
                }

                List<String> list = Lists.newArrayList();
                // For example, current rows give goodnames {name A exact, name B fuzzy} and the
                // stored record gives goodnames {name B fuzzy}. The sets share "name B fuzzy",
                // both maps then end, and list holds that one text, so the record repeats. A
                // stored destination-city row would clear list.
                this.isRepeat(otherFactorMap.entrySet().iterator(), otherFactor4DataBaseMap.entrySet().iterator(), list);

                if (!list.isEmpty()) {
                    isRepeat = true;
                    tipsList.addAll(list);
                }
            }
        } else {
            // When the reload returns no records, the ids found by the first query are still
            // treated as a clash.
            isRepeat = true;
        }

        log.info("查重条件：" + invoiceQF + "， " + billQF + "，" + otherQF + "，查重结果：" + relation);

        // The tips join every set header and invoice value with the shared factor texts, showing
        // the user which combination to change.
        if (isRepeat) {
            String tips = StringUtils.join(tipsList, "，");
            tips = String.format(ResManager.loadKDString("%s，组合维度重复，请至少修改一项。", "GoodCodeMappingItemUniqueValidator_12", "fi-er-opplugin"), tips);
            this.addErrorMessage(extendedDataEntity, tips);
        }

    }

    /**
     * 本期数据进行查重校验（覆盖新增数据和修改数据）， 校验同保时，校验只保留一条数据后续重复都不能重复。
     */
    private boolean checkRepeatInMemory(ExtendedDataEntity[] dataEntities) {
        // Only entities whose header key strings are equal can clash in memory; each key is
        // getBillInfo followed by getInvoiceInfo.
        Map<String, List<ExtendedDataEntity>> groups = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // 基本信息分组
            this.chekBillHeadFactor(groups, extendedDataEntity);
        }
        Map<String, List<ExtendedDataEntity>> repeatItems = new HashMap<>(groups.size());
        /** 分组后，取第一条，和第一条后面数据进行比较 **/
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : groups.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue() == null || entry.getValue().size() <= 1) {
                // 当前流水数量只有1条，则表示不存在重复的可能
                continue;
            }
            // 当基本因素和发票发票因素完全一致的情况下，校验子表是否相同
            this.checkInvoiceInfoEntry(key, groups, repeatItems);
        }
        // Returns true when any sub-group has more than one member; by then addRepeatMemory has
        // already attached the errors.
        return this.addRepeatMemory(repeatItems);
    }

    /**
     * Groups the records sharing a header key by the same rule as the stored-record check: both
     * without factor rows, or the same factor codes with at least one shared value for each.
     */
    private void checkInvoiceInfoEntry(String key, Map<String, List<ExtendedDataEntity>> groups, Map<String, List<ExtendedDataEntity>> repeatItems) {
        // groupFactors[g] keeps the factor map of the first entity in sub-group g. Each later
        // entity is compared with that map only, not with other members, and joins the first
        // sub-group that matches.
        List<ExtendedDataEntity> dataEntities = groups.get(key);
        List<Map<String, Set<String>>> groupFactors = new ArrayList<>();
        List<List<ExtendedDataEntity>> entryGroups = new ArrayList<>();
        List<String> entryKeys = new ArrayList<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 发票因素
            DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");
            Map<String, Set<String>> factorMap = Maps.newHashMap();
            if (invoiceOtherFactors != null && !invoiceOtherFactors.isEmpty()) {
                for (DynamicObject goodName : invoiceOtherFactors) {
                    // 找到相同
                    this.invoiceOtherFactor(goodName, factorMap);
                }
            }
            int found = -1;
            List<String> same = Lists.newArrayList();
            // The loop stops at the first match, so same still holds the texts shared with that
            // sub-group when it is used below.
            for (int g = 0; g < groupFactors.size() && found < 0; g++) {
                same.clear();
                this.isRepeat(factorMap.entrySet().iterator(), groupFactors.get(g).entrySet().iterator(), same);
                if (!same.isEmpty() || (factorMap.isEmpty() && groupFactors.get(g).isEmpty())) {
                    found = g;
                }
            }
            if (found < 0) {
                groupFactors.add(factorMap);
                entryGroups.add(Lists.newArrayList(extendedDataEntity));
                // A new sub-group starts with an empty key suffix; for entities without rows it
                // stays empty, because isRepeat adds nothing for two empty maps.
                entryKeys.add("");
            } else {
                entryGroups.get(found).add(extendedDataEntity);
                // Each later member overwrites the suffix, so it shows the texts shared by the
                // most recent member that joined.
                entryKeys.set(found, StringUtils.join(same, "，"));
            }
        }
        /** 从发票因素分组中选取最终报错信息 **/
        for (int g = 0; g < entryGroups.size(); g++) {
            // Sub-groups with one member are not reported. The header key plus the suffix keeps
            // different sub-groups of one header apart in repeatItems, and it becomes the error
            // text.
            if (entryGroups.get(g).size() > 1) {
                // 如果存在子表信息相同，将原key加到子表的key上，可以将相同发票因素和基本判中因素的情况都单独汇总起来
                repeatItems.put(key + entryKeys.get(g), entryGroups.get(g));
            }
        }
    }

    /**
     * Builds the bill half of the in-memory key from label:value pieces, using primary keys for
     * references, stored codes for combos and the creating org's number; billtype is not included.
     * For example, applier pk 100 and description trip give the applier label with :100, followed
     * by the reason label with :trip.
     */
    private String getBillInfo(DynamicObject dataEntity) {
        String billInfo = "";
        DynamicObject applierdept = dataEntity.getDynamicObject("bill_org");
        DynamicObject applier = dataEntity.getDynamicObject("bill_applier");
        String description = dataEntity.getString("bill_description");
        String relbilltype = dataEntity.getString("relbilltype");
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        DynamicObject bizItem = dataEntity.getDynamicObject("bill_bizitem");
        DynamicObject projectType = dataEntity.getDynamicObject("bill_projecttype");
        String reimburseType = dataEntity.getString("bill_reimbursetype");
        if (applierdept != null) {
            billInfo += String.format("%1$s:%2$s", ResManager.loadKDString("申请人部门", "GoodCodeMappingItemUniqueValidator_7", "fi-er-opplugin"), applierdept.getPkValue());
        }
        if (applier != null) {
            billInfo += String.format("%1$s:%2$s", ResManager.loadKDString("申请人", "GoodCodeMappingItemUniqueValidator_8", "fi-er-opplugin"), applier.getPkValue());
        }
        if (StringUtils.isNotBlank(description)) {
            billInfo += String.format("%1$s:%2$s", ResManager.loadKDString("事由", "GoodCodeMappingItemUniqueValidator_9", "fi-er-opplugin"), description);
        }
        if (StringUtils.isNotBlank(relbilltype)) {
            billInfo += String.format("%1$s:%2$s", ResManager.loadKDString("单据类型", "GoodCodeMappingItemUniqueValidator_10", "fi-er-opplugin"), relbilltype);
        }
        if (createOrg != null) {
            billInfo += String.format("%1$s:%2$s", ResManager.loadKDString("创建组织", "GoodCodeMappingItemUniqueValidator_15", "fi-er-opplugin"), createOrg.getString("number"));
        }
        if (bizItem != null) {
            billInfo += String.format("%1$s:%2$s", ResManager.loadKDString("业务事项", "GoodCodeMappingItemUniqueValidator_16", "fi-er-opplugin"), bizItem.getPkValue());
        }
        if (projectType != null) {
            billInfo += String.format("%1$s:%2$s", ResManager.loadKDString("业务分类", "GoodCodeMappingItemUniqueValidator_17", "fi-er-opplugin"), projectType.getPkValue());
        }
        // Unlike the other strings, reimbursement type is added whenever it is non-null, so an
        // empty value still adds its label and changes the key.
        if (reimburseType != null) {
            billInfo += String.format("%1$s:%2$s", ResManager.loadKDString("报账类型", "GoodCodeMappingItemUniqueValidator_18", "fi-er-opplugin"), reimburseType);
        }
        return billInfo;
    }

    /**
     * 单据头部分
     */
    private void chekBillHeadFactor(Map<String, List<ExtendedDataEntity>> groups, ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 发票信息
        String invoiceInfo = this.getInvoiceInfo(dataEntity);
        // 单据信息
        String billInfo = this.getBillInfo(dataEntity);
        // 发票信息+单据信息
        String key = billInfo + invoiceInfo;
        // Entities with equal keys gather in one list in arrival order, so the first one seen is
        // the one addRepeatMemory leaves unflagged.
        List<ExtendedDataEntity> extendList = groups.get(key);
        if (extendList == null) {
            extendList = new ArrayList<>();
            groups.put(key, extendList);
        }
        extendList.add(extendedDataEntity);
    }

    /**
     * 当基本因素和发票发票因素的key完全相同的时候
     */
    private boolean addRepeatMemory(Map<String, List<ExtendedDataEntity>> groups) {
        // Each key is a header key plus a sub-group suffix. The message shows that key directly,
        // so it contains primary keys and codes rather than names.
        Iterator<Map.Entry<String, List<ExtendedDataEntity>>> it = groups.entrySet().iterator();
        boolean res = false;
        while (it.hasNext()) {
            Map.Entry<String, List<ExtendedDataEntity>> entry = it.next();
            String key = entry.getKey();
            List<ExtendedDataEntity> dataEntities = entry.getValue();
            if (dataEntities == null || dataEntities.size() <= 1) {
                continue;
            }
            // 当排头的一条，当重复一条开始，给提示信息
            for (int index = 1; index < dataEntities.size(); index++) {
                // Index starts at 1: the first entity of each group is kept, and every later one
                // gets the error.
                String tips = String.format(ResManager.loadKDString("%s，组合维度重复，请至少修改一项。", "GoodCodeMappingItemUniqueValidator_12", "fi-er-opplugin"), key);
                // 取第一个数据，固定取后面重复的作为报错数据
                this.addErrorMessage(dataEntities.get(index), tips);
            }
            res = true;
        }
        return res;
    }

    /**
     * Groups an entity under the display text of one factor row, built the same way as in
     * invoiceOtherFactor.
     */
    private void findAllFactor(DynamicObject otherFacter, Map<String, List<ExtendedDataEntity>> groups,
                               ExtendedDataEntity extendedDataEntity) {
        String mappingType = StringUtils.equals(otherFacter.getString("inv_mappingtype"), "0")
                ? ResManager.loadKDString("完全匹配", "GoodCodeMappingItemUniqueValidator_13", "fi-er-opplugin")
                : ResManager.loadKDString("模糊匹配", "GoodCodeMappingItemUniqueValidator_14", "fi-er-opplugin");
        String info = INVOICE_FACTOR.get(otherFacter.getString("invoicefactor")) + "：" + otherFacter.getString("mapfactor")
                + "（" + mappingType + "）";
        List<ExtendedDataEntity> extendList = groups.get(info);
        if (extendList == null) {
            extendList = new ArrayList<>();
            groups.put(info, extendList);
        }
        extendList.add(extendedDataEntity);
    }

    /**
     * Builds the invoice half of the in-memory key: the tax-code number and the raw invoice type
     * code, each only when set. Entry rows are compared later, in checkInvoiceInfoEntry.
     */
    private String getInvoiceInfo(DynamicObject dataEntity) {
        String invoiceInfo = "";
        DynamicObject invoiceCode = (DynamicObject) dataEntity.get("inv_ratetype");
        if (invoiceCode != null) {
            invoiceInfo += String.format("%1$s:%2$s", ResManager.loadKDString("税收分类编码", "GoodCodeMappingItemUniqueValidator_5", "fi-er-opplugin"), invoiceCode.getString("number"));
        }
        if (!StringUtils.isBlank(dataEntity.getString("inv_invoicetype"))) {
            invoiceInfo += String.format("%1$s:%2$s", ResManager.loadKDString("发票类型", "GoodCodeMappingItemUniqueValidator_6", "fi-er-opplugin"), dataEntity.getString("inv_invoicetype"));
        }
        return invoiceInfo;
    }

    /**
     * Builds an OR filter that matches a field that is null, a single space or an empty string, so
     * all three blank forms count alike.
     */
    private QFilter strNotNull(String key) {
        QFilter qFilter = new QFilter(key, "is null", "");
        qFilter.or(key, "=", " ");
        qFilter.or(key, "=", "");
        return qFilter;
    }

    /**
     * Adds one row to a map from factor code to a set of texts of the form label：value（match
     * type）. Match type 0 is shown as exact and any other value as fuzzy, and identical rows
     * collapse in the set. Two rows therefore clash only when code, value and match type all
     * agree.
     */
    private void invoiceOtherFactor(DynamicObject otherFacter, Map<String, Set<String>> otherFactorMap) {
        // 发票因素Map<发票因素代码 : 发票因素值（发票因素名称：映射值（匹配方式））>
        String invoicefactor = otherFacter.getString("invoicefactor");
        Set<String> infos = otherFactorMap.get(invoicefactor);
        if (infos == null) {
            infos = Sets.newHashSet();
            otherFactorMap.put(invoicefactor, infos);
        }

        String mappingType = StringUtils.equals(otherFacter.getString("inv_mappingtype"), "0")
                ? ResManager.loadKDString("完全匹配", "GoodCodeMappingItemUniqueValidator_13", "fi-er-opplugin")
                : ResManager.loadKDString("模糊匹配", "GoodCodeMappingItemUniqueValidator_14", "fi-er-opplugin");
        otherFacter.getString("invoicefactor");
        infos.add(INVOICE_FACTOR.get(otherFacter.getString("invoicefactor")) + "：" + otherFacter.getString("mapfactor")
                + "（" + mappingType + "）");
    }

    /**
     * Walks both maps in step by iteration position, taking one entry from each per call. Keys
     * must be equal and their sets must share a text, which is appended before recursing. A
     * mismatch, an empty intersection or one map ending first clears result, so result ends
     * non-empty only for equal sizes, same keys in the same order and a shared text per key. Two
     * empty maps leave it empty.
     */
    private void isRepeat(Iterator<Map.Entry<String, Set<String>>> factorEntryIterator,
                          Iterator<Map.Entry<String, Set<String>>> otherFactorEntryIterator, List<String> result) {
        Map.Entry<String, Set<String>> infos = null;
        Map.Entry<String, Set<String>> otherInfos = null;
        if (factorEntryIterator.hasNext()) {
            infos = factorEntryIterator.next();
        }
        if (otherFactorEntryIterator.hasNext()) {
            otherInfos = otherFactorEntryIterator.next();
        }

        if (infos == null && otherInfos == null) {
            return;
        }

        if ((infos != null && otherInfos == null) || (infos == null && otherInfos != null)) {
            result.clear(); // 重复清空重新来
            return;
        }

        if (!StringUtils.equals(infos.getKey(), otherInfos.getKey())) {
            result.clear();
            return;
        }

        Set<String> sameInfoValue = Sets.newHashSet(infos.getValue());
        sameInfoValue.retainAll(otherInfos.getValue());
        if (sameInfoValue.isEmpty()) {
            result.clear();
            return;
        }
        // Only one shared text per key is recorded; which one depends on HashSet iteration order.
        result.add(sameInfoValue.stream().findFirst().get());

        // 递归
        this.isRepeat(factorEntryIterator, otherFactorEntryIterator, result);
    }
}
