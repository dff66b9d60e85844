/*
 * Runs on the save of travel standard records. It adds a shared save validator and, for vehicle
 * standards, a second validator that turns the comma-separated cabin names in cabinstr into cabin
 * codes through one of three name-to-code maps, reporting an error when a name or standard type is
 * unknown. Inside the save transaction it copies the display names of the selected reimbursement
 * levels into the reimburselevelstr text field, cut to at most 100 characters. Cabin codes written
 * during validation stay on the same entities and are saved with them.
 */
package kd.fi.er.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.validator.TripStandardSaveValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅补助标准-保存校验
 * 差旅出差补助标准-导入时数据验证
 */
public class TripStandardSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Air cabin names, loaded in the current language, mapped to the codes written into the cabin
     * field; handleImportData picks this map when standardtype is air.
     */
    private static Map<String, String> airCabinMap = Collections.unmodifiableMap(Stream.of(
            new String[]{ResManager.loadKDString("头等舱", "TripStandardSaveOp_0", "fi-er-opplugin", new Object[0]), "10"},
            new String[]{ResManager.loadKDString("商务舱", "TripStandardSaveOp_1", "fi-er-opplugin", new Object[0]), "20"},
            new String[]{ResManager.loadKDString("经济舱", "TripStandardSaveOp_2", "fi-er-opplugin", new Object[0]), "30"}
    ).collect(Collectors.toMap(item -> item[0], item -> item[1])));

    /**
     * Train seat names mapped to their codes, picked when standardtype is train.
     */
    private static Map<String, String> trainCabinMap = Collections.unmodifiableMap(Stream.of(
            new String[]{ResManager.loadKDString("特等座", "TripStandardSaveOp_3", "fi-er-opplugin", new Object[0]), "00"},
            new String[]{ResManager.loadKDString("商务座", "TripStandardSaveOp_4", "fi-er-opplugin", new Object[0]), "11"},
            new String[]{ResManager.loadKDString("一等座", "TripStandardSaveOp_5", "fi-er-opplugin", new Object[0]), "12"},
            new String[]{ResManager.loadKDString("二等座", "TripStandardSaveOp_6", "fi-er-opplugin", new Object[0]), "13"},
            new String[]{ResManager.loadKDString("动卧", "TripStandardSaveOp_7", "fi-er-opplugin", new Object[0]), "14"},
            new String[]{ResManager.loadKDString("高级软卧", "TripStandardSaveOp_8", "fi-er-opplugin", new Object[0]), "15"},
            new String[]{ResManager.loadKDString("软卧", "TripStandardSaveOp_9", "fi-er-opplugin", new Object[0]), "16"},
            new String[]{ResManager.loadKDString("硬卧", "TripStandardSaveOp_10", "fi-er-opplugin", new Object[0]), "17"},
            new String[]{ResManager.loadKDString("软座", "TripStandardSaveOp_11", "fi-er-opplugin", new Object[0]), "18"},
            new String[]{ResManager.loadKDString("硬座", "TripStandardSaveOp_12", "fi-er-opplugin", new Object[0]), "19"},
            new String[]{ResManager.loadKDString("无座", "TripStandardSaveOp_13", "fi-er-opplugin", new Object[0]), "20"}
    ).collect(Collectors.toMap(item -> item[0], item -> item[1])));


    /**
     * Ship cabin names mapped to their codes, picked when standardtype is ship. Because all three
     * maps are keyed by translated text, imported names must match the current language's strings
     * exactly.
     */
    private static Map<String, String> shipCabinMap = Collections.unmodifiableMap(Stream.of(
            new String[]{ResManager.loadKDString("特等舱", "TripStandardSaveOp_14", "fi-er-opplugin", new Object[0]), "21"},
            new String[]{ResManager.loadKDString("一等舱", "TripStandardSaveOp_15", "fi-er-opplugin", new Object[0]), "22"},
            new String[]{ResManager.loadKDString("二等舱", "TripStandardSaveOp_16", "fi-er-opplugin", new Object[0]), "23"},
            new String[]{ResManager.loadKDString("三等舱", "TripStandardSaveOp_17", "fi-er-opplugin", new Object[0]), "24"},
            new String[]{ResManager.loadKDString("四等舱", "TripStandardSaveOp_18", "fi-er-opplugin", new Object[0]), "25"},
            new String[]{ResManager.loadKDString("五等舱", "TripStandardSaveOp_19", "fi-er-opplugin", new Object[0]), "26"},
            new String[]{ResManager.loadKDString("坐席", "TripStandardSaveOp_20", "fi-er-opplugin", new Object[0]), "27"}
    ).collect(Collectors.toMap(item -> item[0], item -> item[1])));


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The shared validator is added for every entity type this plugin runs on; the cabin check
        // below is added only for vehicle standards.
        e.addValidator(new TripStandardSaveValidator());
        // 差旅出差补助标准-导入时数据验证
        if ("er_tripstandard_vehicle".equals(e.getDataEntities()[0].getDataEntityType().getName())) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                            // handleImportData may write the cabin field while checking, so a
                            // passing entity goes on to save with its converted codes; a false
                            // result reports an error on that entity only.
                            if (!handleImportData(extendedDataEntity.getDataEntity())) {
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("舱位数据不正确，请检查后重新保存。","TripStandardSaveOp_01", "fi-er-opplugin", new Object[0]));
                            }
                        }
                }
            });
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //差旅报销标准-报销职位，报销职等，一对多，保存时携带名字赋值给报销职等字符串字段。
        DynamicObject[] dataEntities = e.getDataEntities();

        // Runs for each entity inside the transaction, so the level text is rebuilt on every save,
        // including saves that removed all levels.
        for (DynamicObject dataEntity : dataEntities) {
            handleReimburseLevel(dataEntity);
        }

    }


    /**
     * Builds the level text from the multi-select reimburselevel collection: each row's
     * fbasedataid points to a level, and that level's name in the current language is collected in
     * row order.
     */
    private void handleReimburseLevel(DynamicObject dataEntity) {
        DynamicObjectCollection reimburselevelColl = (DynamicObjectCollection) dataEntity.get("reimburselevel");
        List<String> tmpNames = new ArrayList<>(); //暂存名字，用于拼装字符串

        String reimlevelStr = "";

        if (reimburselevelColl != null && reimburselevelColl.size() > 0) {
            for (DynamicObject reimburselevel : reimburselevelColl) {
                DynamicObject reimburselevelObject = reimburselevel.getDynamicObject("fbasedataid");
                tmpNames.add(reimburselevelObject.getLocaleString("name").getLocaleValue());
            }
        }

        // Names are joined with commas; with no rows the joined text is empty, which clears any
        // earlier value when it is stored.
        reimlevelStr = StringUtils.join(tmpNames, ",");

        // Fits the result to the 100 characters the field holds: a 130-character join is cut to
        // its first 97 characters plus three dots, exactly 100; text of 100 characters or fewer is
        // kept whole.
        if (reimlevelStr.length() > 100) {  // 报销职等字符长度只有100，超过长度用前97个字符加后缀...
            reimlevelStr = reimlevelStr.substring(0, 97);
            reimlevelStr = reimlevelStr + "...";
        }

        dataEntity.set("reimburselevelstr", reimlevelStr);
    }

    /**
     * Returns true when the entity already has cabin codes or when every name in cabinstr converts
     * and the codes are stored; returns false for an unknown standard type or any unknown name,
     * which makes the validator above report the entity.
     */
    private boolean handleImportData(DynamicObject dataEntity) {
        // 已有舱位编码，无需按舱位名称转换，直接返回true
        if (dataEntity.getString("cabin") != null) {
            return true;
        }
        String standardType = dataEntity.getString("standardtype");
        StringBuilder cabin = new StringBuilder();
        // Names go into a set, so a repeated name yields a single code and the codes follow set
        // iteration order rather than the order typed; for air with 经济舱,头等舱 the result is 30 and
        // 10 joined by a comma, in either order.
        Set<String> cabinSet = Arrays.stream(dataEntity.getString("cabinstr").split(",")).collect(Collectors.toSet());
        Map<String, String> cabinMap;
        switch (standardType) {
            case "air":
                cabinMap = airCabinMap;
                break;
            case "train":
                cabinMap = trainCabinMap;
                break;
            case "ship":
                cabinMap = shipCabinMap;
                break;
            default:
                return false;
        }
        // Stops at the first name missing from the chosen map, leaving cabin unset.
        for (String cabinName : cabinSet) {
            if (cabinMap.containsKey(cabinName)) {
                cabin.append(cabinMap.get(cabinName)).append(",");
            } else {
                return false;
            }
        }
        // Removes the comma appended after the last code; split yields at least one name and every
        // name has matched by now, so the builder holds at least one code and one comma.
        cabin.deleteCharAt(cabin.lastIndexOf(","));
        dataEntity.set("cabin", cabin.toString());
        return true;
    }
}
