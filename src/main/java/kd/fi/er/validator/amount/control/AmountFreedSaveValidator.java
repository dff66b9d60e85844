/*
 * Validates saving a quota release scheme, one entity at a time. A non-default scheme must list at
 * least one expense item; if it does not, the other checks are skipped for that entity. Otherwise
 * the number and the name must be unique within the create org, only one default scheme may exist
 * per org, and a non-default scheme's expense items must not appear in another scheme of that org.
 * Then the release entries must not repeat a day and must sum to 100 percent, unless the scheme
 * releases everything in the next month. Every failure is added as an error and none stops the
 * later checks.
 */
package kd.fi.er.validator.amount.control;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

import org.apache.commons.lang3.StringUtils;

public class AmountFreedSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            // Because of this gate, the non-default branch of checkDataUnique always receives a
            // non-empty expense item collection.
            if(checkMustInput(dataEntity)) {
            checkDataUnique(dataEntity);
            checkBusinessLegitimate(dataEntity);
            }
        }
    }

    private boolean checkMustInput(ExtendedDataEntity extDataEntity) {
        DynamicObject dataEntity = extDataEntity.getDataEntity();
        boolean isDefault = dataEntity.getBoolean("isdefault");
        DynamicObjectCollection expenseDOs = dataEntity.getDynamicObjectCollection("expenseitem");
        // A default scheme covers every expense item, so it may have an empty list; any other
        // scheme needs at least one item.
        if (!isDefault && (expenseDOs == null || expenseDOs.isEmpty())) {
            addErrorMessage(extDataEntity,
                    ResManager.loadKDString("费用项目不能为空。", "AmountFreedSaveValidator_8", "fi-er-opplugin"));
            return false;
        }

        return true;
    }

    private void checkDataUnique(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        Object pkValue = dynamicObject.getPkValue();
        boolean isDefault = dynamicObject.getBoolean("isdefault");

        // The create org must be set; its primary key is parsed as a Long through its string form.
        Long orgId = Long.valueOf(dynamicObject.getDynamicObject("createorg").getPkValue().toString());

        QFilter baseDataProFilter = new QFilter("createorg", "=", orgId);
        // Excluding the record's own id lets an existing scheme be saved again without matching
        // itself.
        QFilter commonFilter = baseDataProFilter.and(new QFilter("id", "!=", pkValue));
        IErDao dao = ErDaoFactory.getInstance(dynamicObject.getDataEntityType().getName());

        // Each check starts from a copy of commonFilter and adds only its own condition.
        QFilter qFilter = commonFilter.copy().and(new QFilter("number", "=", number));
        // The number and name checks are independent, so both errors can be reported for the same
        // entity.
        if (dao.isExist(qFilter)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("同一组织下使用的额度释放方案编码必须唯一。", "AmountFreedSaveValidator_0", "fi-er-opplugin"));
        }
        qFilter = commonFilter.copy().and(new QFilter("name", "=", name));
        if (dao.isExist(qFilter)) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("同一组织下使用的额度释放方案名称必须唯一。", "AmountFreedSaveValidator_1", "fi-er-opplugin"));
        }

        // Any other default scheme in the same org is a conflict, which keeps at most one default
        // per org.
        if (isDefault) {
            QFilter defaultDataQFilter = commonFilter.copy().and(new QFilter("isdefault", "=", Boolean.TRUE));
            if (dao.isExist(defaultDataQFilter)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("在该组织下只能存在一条适用所有费用项目的数据。",
                        "AmountFreedSaveValidator_9", "fi-er-opplugin"));
            }
        } else {
            DynamicObjectCollection expenseitem = dynamicObject.getDynamicObjectCollection("expenseitem");
            // Collects the primary key of each selected expense item from the multi-select rows.
            List<Object> pkIds = (List<Object>) expenseitem.stream()
                    .map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());

            // Finds other schemes in the same org whose expense items include any of these ids.
            qFilter = commonFilter.copy().and(new QFilter("expenseitem.fbasedataid_id", "in", pkIds));
            // 查询费用项目
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    dynamicObject.getDataEntityType().getName(), "id, expenseitem.fbasedataid_id", new QFilter[] {qFilter},
                    "id").select("expenseitem.fbasedataid_id");
            // The set removes duplicate ids when several rows carry the same item.
            Set<Long> expenseItemIds = Sets.newHashSet();
            for (Row row : dataSet) {
                expenseItemIds.add(row.getLong("expenseitem.fbasedataid_id"));
            }

            if (expenseItemIds.size() > 0) {
                // Item names are loaded only to build the message; for example, clashing items A
                // and B give "A, B".
                DynamicObject[] expenseItemDOs = BusinessDataServiceHelper.load("er_expenseitemedit", "name",
                        new QFilter[] {new QFilter("id", "in", expenseItemIds)});
                if (expenseItemDOs != null && expenseItemDOs.length > 0) {
                    List<String> expenseItemNames = Arrays.stream(expenseItemDOs).map(DO -> DO.getString("name"))
                            .collect(Collectors.toList());
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("%s在该组织下的释放方案不唯一。", "AmountFreedSaveValidator_2", "fi-er-opplugin"),
                            StringUtils.join(expenseItemNames, ", ")));
                }
            }
        }

    }

    private void checkBusinessLegitimate(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // With full release in the next month, the rates and days in the entries are not checked
        // at all.
        if (dynamicObject.getBoolean("nextmonthfree")){ // 次月全额释放时 不校验
            return;
        }

        DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
        // Example: rates 30, 30, 40 on days 5, 10, 5 sum to 100, so the total passes, but day 5 is
        // counted twice.
        int totalRate = 0;
        Map<Integer, Integer> dayCount = Maps.newHashMap();
        for (DynamicObject d : entry) {
            totalRate += d.getInt("freedrate");
            int count = 1;
            if (dayCount.containsKey(d.getInt("freedday"))) {
                count = dayCount.get(d.getInt("freedday")) + 1;
            }
            dayCount.put(d.getInt("freedday"), count);
        }

        // One error is added per repeated day value, so two different repeated days give two
        // identical messages.
        for(Map.Entry<Integer, Integer> dayEntry : dayCount.entrySet()){
            if (dayEntry.getValue() > 1) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("释放日期不能重复。", "AmountFreedSaveValidator_11", "fi-er-opplugin"));
            }
        }

        // The sum must be exactly 100; an empty entry collection sums to 0 and fails.
        if (totalRate != 100) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("释放比例合计不等于100%，请修改释放比例。", "AmountFreedSaveValidator_10", "fi-er-opplugin"));
        }
    }

}
