/*
 * Save plugin for fee standard settings, built around the nested validator StandardSaveValidate.
 * For each record, the dimensions listed on its standard type name properties of the record. Each
 * named property must exist and be filled in. The displayed values of combo and base-data
 * dimensions are joined with ";" into the record's dimension field. If no error was recorded,
 * er_standard is queried for rows with the same currency, expense item and standard type. The save
 * is rejected when one of those rows is a different record whose every dimension value, and
 * createorg, equals this record's.
 */
package kd.fi.er.opplugin.amount.control;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @describe 费用标准设置保存后端插件
 */
public class StandardSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the standard type, its dimension entries and each entry's number. The validator
        // uses these numbers as property keys on the setting record.
        e.getFieldKeys().add("stardardtype");
        e.getFieldKeys().add("stardardtype.dimension");
        e.getFieldKeys().add("stardardtype.dimension.fbasedataid");
        e.getFieldKeys().add("stardardtype.dimension.fbasedataid.number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new StandardSaveValidate());
    }

    /**
     * 校验由保存操作发起
     */
    static class StandardSaveValidate extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject feeStandSetting = dataEntity.getDataEntity();
                // A record with no standard type gets neither the dimension checks nor the
                // duplicate check.
                DynamicObject stardardtype = feeStandSetting.getDynamicObject("stardardtype");
                if (stardardtype != null) {
                    //找到设置的维度
                    DynamicObjectCollection objectCollection = stardardtype.getDynamicObjectCollection("dimension");
                    StringBuilder selfDimension = new StringBuilder();
                    boolean dimensionError = false;
                    //设置维度属性值
                    if(!objectCollection.isEmpty()) {
                        // Each dimension number is used directly as a property name of the setting
                        // record. For example, the number "city" must match a property "city" on
                        // this entity.
                        List<String> dimensionNumber = objectCollection.stream().map(it -> it.getDynamicObject("fbasedataid"))
                                .map(it -> it.getString("number")).collect(Collectors.toList());
                        DataEntityPropertyCollection properties = feeStandSetting.getDynamicObjectType().getProperties();
                        for(String it : dimensionNumber){
                            IDataEntityProperty iDataEntityProperty = properties.get(it);
                            // An unknown property records an error and the loop moves to the next
                            // dimension. The error flag also stops the duplicate query for this
                            // record.
                            if(iDataEntityProperty == null){
                                String errorMessage = ResManager.loadKDString("标准对应的维度没有在元数据中设置。", "StandardSaveOp_0", "fi-er-opplugin");
                                addErrorMessage(dataEntity, errorMessage);
                                dimensionError = true;
                                continue;
                            }
                            Object o = feeStandSetting.get(it);
                            // The zh_CN display name is read here only so it can go into the
                            // missing-value message.
                            String zh_cn = (String) iDataEntityProperty.getDisplayName().get("zh_CN");
                            //判断必录是否填写
                            if(o == null){
                                String errorMessage = String.format(ResManager.loadKDString( "%1$s没有填写。", "StandardSaveOp_1", "fi-er-opplugin"),zh_cn );
                                addErrorMessage(dataEntity, errorMessage);
                                dimensionError = true;
                                continue;
                            }
                            // For a combo field, the title text of the stored value is appended to
                            // the dimension text, followed by ";".
                            if(iDataEntityProperty instanceof ComboProp){
                                Object showStyle = ((ComboProp) iDataEntityProperty).getItemByNameAndShowStyle(String.valueOf(o),
                                        ComboPropShowStyle.Title.getValue());
                                selfDimension.append(String.valueOf(showStyle)).append(";");
                            }
                            // For a base-data field, the zh_CN name of the selected record is
                            // appended, followed by ";".
                            if(iDataEntityProperty instanceof BasedataProp){
                                DynamicObject obj = (DynamicObject) o;
                                OrmLocaleValue name = (OrmLocaleValue) obj.get("name");
                                selfDimension.append(name.get("zh_CN")).append(";");
                            }
                        }
                    }
                    // The trailing separator is dropped. For example, "Beijing;Manager;" becomes
                    // "Beijing;Manager". When no value was appended, the dimension field is left
                    // as it was.
                    if(selfDimension.length() > 1){
                        feeStandSetting.set("dimension",selfDimension.substring(0,selfDimension.length()-1));
                    }
                    // The duplicate query runs only while no error has been recorded for this
                    // record, so a record with an unknown or empty dimension is never queried.
                    if(!dimensionError){
                        //如果前面的校验未报错，校验是否存在重复的数据
                        List<String> matchDimensions = objectCollection.stream().map(it -> it.getDynamicObject("fbasedataid"))
                                .map(it -> it.getString("number"))
                                .collect(Collectors.toList());
                        //公司
                        matchDimensions.add("createorg");
                        //币别
                        QFilter[] qfilters = {new QFilter("currency", "=", feeStandSetting.getDynamicObject("currency").getPkValue()),
                                new QFilter("expenseitem", "=", feeStandSetting.getDynamicObject("expenseitem").getPkValue()),
                                new QFilter("stardardtype", "=", stardardtype.getPkValue())};
                        // Only rows with the same currency, expense item and standard type come
                        // back. The select list has id, each dimension number and createorg, so
                        // every field compared later is present.
                        DynamicObjectCollection existFeeStandSettings = QueryServiceHelper.query("er_standard",
                                "id," + StringUtils.join(matchDimensions, ","), qfilters);
                        // An empty result means no other record can clash, so the comparison is
                        // skipped.
                        if(!existFeeStandSettings.isEmpty()){
                            matchDimension(dataEntity, matchDimensions, existFeeStandSettings);
                        }
                    }
                }
            }
        }

        /**
         * Stops at the first matching row, so a record gets at most one duplicate error however
         * many rows match.
         */
        private void matchDimension(ExtendedDataEntity dataEntity, List<String> matchDimensions, DynamicObjectCollection existFeeStandSettings) {
            for(DynamicObject existFeeStand : existFeeStandSettings){
                boolean allSame = allSame(matchDimensions, existFeeStand, dataEntity.getDataEntity());
                if(allSame){
                    String errorMessage = ResManager.loadKDString("存在相同的记录，请至少修改一项。", "StandardSaveOp_2", "fi-er-opplugin");
                    addErrorMessage(dataEntity,errorMessage);
                    return;
                }
            }

        }

        /**
         * 判断维度信息全部相等？
         * @param matchDimensions 要比对的维度列表
         * @param existFeeStand 已保存的维度信息
         * @param feeStandSetting 更改后的维度信息
         * @return 判断结果
         */
        private boolean allSame(List<String> matchDimensions, DynamicObject existFeeStand, DynamicObject feeStandSetting) {
            // A row with the record's own id is the record being edited, so it never counts as a
            // duplicate.
            if(existFeeStand.get("id").equals(feeStandSetting.getPkValue())){
                return false;
            }
            // Every dimension, including the added createorg, must be equal. The first difference
            // ends the check with false.
            for(String dimension : matchDimensions){
                Object o1 = feeStandSetting.get(dimension);
                Object o2 = existFeeStand.get(dimension);
                if(!equals(o1, o2)){
                    return false;
                }
            }
            return true;
        }

        /**
         * 是否相等？
         * @param o1 更改后的字段值
         * @param o2 已保存的字段值
         * @return 判断结果
         */
        private boolean equals(Object o1, Object o2) {
            // Two nulls, or the same reference, count as equal. A null paired with a non-null does
            // not.
            if(o1 == o2){
                return true;
            }
            if(o1 == null || o2 == null ){
                return false;
            }
            // Base-data values are compared by primary key, not by reference. A loaded record with
            // pk 100 therefore equals a query column that holds 100.
            if(o1 instanceof DynamicObject){
                o1 = ((DynamicObject) o1).getPkValue();
            }
            if(o2 instanceof DynamicObject){
                o2 = ((DynamicObject) o2).getPkValue();
            }
            return o1.equals(o2);
        }
    }
}
