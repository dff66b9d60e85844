/*
 * Checks each bill being submitted against travel standards. For each bill it first decides
 * whether control is on: the company's finance parameter sets it, an extension service can
 * override it, and any expand plugin returning false switches it off. It then walks every detail
 * row of every trip entry. Vehicle rows with a nonzero original amount must carry a seat grade
 * while vehicle control is active. Rows flagged as over standard get a fatal error under strict
 * control, or an error under description control when no over-standard explanation is filled in.
 * Each row's expense item attribute decides whether the vehicle or the general trip control level
 * applies.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripStandardCheckUtil;
import kd.fi.er.common.ControlMethodEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅标准校验
 */
public class TripStandardValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(TripStandardValidator.class);

    private static String EXPENSE_ITEM_ACCOMMODATION = "5";
    private static String EXPENSE_ITEM_SUBSIDY = "1";
    /**
     * Attribute values that are handled as vehicle items: the seat-grade check, the vehicle
     * control level and the seat-grade label in messages.
     */
    private static final String [] VEHIC_ATTRIBUTE = {"2","4","7"};
    protected static final String  TRIPEXP_ATTRIBUTE = "attribute";
    /**
     * Built from the two constants above; getDetailName uses it to label these items with the
     * reimbursement-amount caption.
     */
    protected static final String [] ACCD_ALLOWANCE_ATTRIBUTE = {EXPENSE_ITEM_ACCOMMODATION, EXPENSE_ITEM_SUBSIDY};

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Each bill is judged on its own. A bill without control on adds no messages, even if its
        // rows are flagged as over standard.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 当前实体
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            // 公司
            Long companyId = Long.valueOf(((DynamicObject) dataEntity.getValue("company")).getPkValue().toString());


            // 插件设置开关直接是否走标准
            Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.enableTripStandCtrl", "enableTripStandCtrl",
                new Object[]{dynamicObject}, new Class[]{DynamicObject.class});

            // 财务系统参数的启用差旅标准管控
            Boolean isControl = SystemParamterUtil.isEnableTripStandard(companyId);
            // The extension service's result replaces the system parameter unless it returns the
            // string "-1". Any other result is cast to Boolean, so it must be a Boolean.
            if (!"-1".equals(invokeExtService))
                isControl = (Boolean) invokeExtService;

            // 拓展点控制开关
            List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_TRIPSTANDARDCTL, new Object[]{dynamicObject});
            for (Object item : result) {
                // Plugins can only switch control off. A single FALSE anywhere in the results
                // wins, and TRUE results never turn control back on.
                if (Boolean.FALSE.equals(item))
                    isControl = (Boolean) item;
            }
            if (isControl) {
                // Both levels are read per company: the first governs non-vehicle items and the
                // second governs vehicle items, as strictControl and descControl decide.
                String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();
                String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();
                logger.info(String.format("是否开启控制：%s,交通工具控制方式：%s,差旅标准控制方式：%s", isControl, vehicleConType, tripStandardControlMethod));

                // 获取单据中的行程分录
                DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");
                // The bill is passed in, rather than the entry, so messages are attached to it and
                // the bill layout can be checked when building row labels.
                tripStdValidator(dataEntity, tripStandardControlMethod, vehicleConType, tripEntrys);

            }
        }
    }

    /**
     * 差旅标准校验
     */
    private void tripStdValidator(ExtendedDataEntity dataEntity, String tripStandardControlMethod, String vehicleConType, DynamicObjectCollection tripEntrys) {
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            // 获取当前行程分录
            DynamicObjectCollection entrys = tripEntrys.get(tripIndex).getDynamicObjectCollection("entryentity");
            // Rows without an expense item are skipped entirely, since both the seat-grade check
            // and the over-standard check depend on its attribute.
            for (int detailIndex = 0; detailIndex < entrys.size(); detailIndex++) {
                    // 获取明细分录
                    DynamicObject entry = entrys.get(detailIndex);
                    // 费用项目
                    DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                    if (expenseItem == null)
                        continue;
                    String attribute = expenseItem.getString("attribute");

                    String noticeCoordinate = null;
                    // The row label is 1-based. For the new trip reimbursement layout only the
                    // detail row is shown. Otherwise both the trip segment and the row are shown,
                    // so tripIndex 0 with detailIndex 2 reads as segment 1, row 3.
                    if (DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())) {
                        noticeCoordinate = ResManager.loadKDString("第%s行明细","TripStandardValidator_13", "fi-er-opplugin", detailIndex + 1);
                    } else {
                        noticeCoordinate = ResManager.loadKDString("第%s段行程，第%d行明细","TripStandardValidator_20", "fi-er-opplugin", tripIndex + 1 , (detailIndex) + 1);
                    }

                    // 只有费用类型为交通工具时，强校验座位等级是否维护
                    if(Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute) && !ControlMethodEnum.NO_CONTROL.getValue().equals(vehicleConType)){
                        // A null or zero original amount exempts the row from the seat-grade
                        // requirement, for example a vehicle row recorded with 0.00.
                        BigDecimal amount = entry.getBigDecimal("orientryamount");
                        if(amount != null && amount.compareTo(BigDecimal.ZERO) != 0){
                            // When the seat grade is missing, an error is already added and the
                            // over-standard check for this row is skipped, so the row gets one
                            // message, not two.
                            if( ! checkMustInputIsFill(dataEntity, entry, noticeCoordinate, "mulseatgrade")){
                                continue;
                            }
                        }
                    }

                    // 是否超标，"1"：是
                    if ("1".equals(entry.get("isover"))) {
                        // Strict and description control are tested in that order. Only one can
                        // match, because each compares the same level value against a different
                        // enum value.
                        if (strictControl(expenseItem, vehicleConType, tripStandardControlMethod)) {
                            // 严格管控，超标不允许提交
                            if(TripStandardCheckUtil.checkTripArea(entry)){
                                // When the trip-area check reports the area as empty, the area
                                // message replaces the over-standard message and is a normal error
                                // rather than a fatal one.
                                addErrorMessage(dataEntity, noticeCoordinate + String.format(ResManager.loadKDString("出差地域为空。","TripStandardValidator_17", "fi-er-opplugin")));
                            }else{
                                addFatalErrorMessage(dataEntity, noticeCoordinate + getDetailName(expenseItem, attribute) + String.format(ResManager.loadKDString("已超标，不允许提交。","TripStandardValidator_12", "fi-er-opplugin")));
                            }
                        } else if (descControl(expenseItem, vehicleConType, tripStandardControlMethod)) {
                            // Under description control an over-standard row passes as soon as any
                            // non-blank explanation is present.
                            if (StringUtils.isBlank(entry.getString("overdesc"))) {
                                if(TripStandardCheckUtil.checkTripArea(entry)){
                                    addErrorMessage(dataEntity, noticeCoordinate + String.format(ResManager.loadKDString("出差地域为空。","TripStandardValidator_17", "fi-er-opplugin")));
                                }else{
                                    addErrorMessage(dataEntity, noticeCoordinate + getDetailName(expenseItem, attribute) + String.format(ResManager.loadKDString("已超标，请填写超标说明。","TripStandardValidator_16", "fi-er-opplugin")));
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Builds the caption used in over-standard messages. Vehicle attributes give the seat-grade
     * label, attributes in ACCD_ALLOWANCE_ATTRIBUTE give the reimbursement-amount label, and
     * anything else gives the expense item's localized name.
     */
    private String getDetailName(DynamicObject expenseItem, String attribute){
        if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)){
            return ResManager.loadKDString("座位等级","AbstractTripStdCtrlForGridStylePlugin_2", "fi-er-formplugin");
        }else if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)){
            return ResManager.loadKDString("报销金额","AbstractTripStdCtrlForGridStylePlugin_1", "fi-er-formplugin");
        }else {
            return expenseItem.getLocaleString("name").getLocaleValue();
        }
    }

    /**
     * 是否描述管控
     * 若是交通工具类型的费用项目，根据交通工具标准管控方式判断。若不是则根据差旅标准管控方式判断
     */
    private boolean descControl(DynamicObject expenseItem, String vehicleConType, String tripStandardControlMethod) {
        if (vehicleAttible(expenseItem)) {
            return ControlMethodEnum.DESC_CONTROL.getValue().equals(vehicleConType);
        } else {
            return ControlMethodEnum.DESC_CONTROL.getValue().equals(tripStandardControlMethod);
        }
    }

    /**
     * 是否严格管控
     * 若是交通工具类型的费用项目，根据交通工具标准管控方式判断。若不是则根据差旅标准管控方式判断
     */
    private boolean strictControl(DynamicObject expenseItem, String vehicleConType, String tripStandardControlMethod) {
        // Any level other than strict or description, such as no control, makes both this method
        // and descControl return false, so flagged rows pass silently.
        if (vehicleAttible(expenseItem)) {
            return ControlMethodEnum.STRICT_CONTROL.getValue().equals(vehicleConType);
        } else {
            return ControlMethodEnum.STRICT_CONTROL.getValue().equals(tripStandardControlMethod);
        }
    }

    /**
     * @param entryEntity      泛型entryEntity，可以是日常申请单的entryentity，也可以费用行的entryentity
     * @param noticeCoordinate 坐标提示语
     * @param propers          要必填校验的字段名
     */
    private boolean checkMustInputIsFill(ExtendedDataEntity dataEntity, DynamicObject entryEntity, String noticeCoordinate, String ...propers){
        // Every listed property is checked and each empty one adds its own error. The result is
        // true only when all are filled: with properties a (empty) and b (filled), one error is
        // added and false is returned.
        boolean isFill = true;
        for (String pro : propers){
            Object value = entryEntity.get(pro);
            boolean isNull = false;
            // Null, an empty collection and an empty string count as missing. Any other value
            // type, such as a number, is always treated as filled.
            if (value == null){
                isNull = true;
            }else if (value instanceof Collection){
                isNull = ((Collection<?>) value).isEmpty();
            }else if (value instanceof String){
                isNull = StringUtils.isEmpty(value.toString());
            }
            if (isNull) {
                // The message uses the property's localized display name, so the property must
                // exist on the entry's type or this lookup cannot succeed.
                String localName = entryEntity.getDynamicObjectType().getProperty(pro).getDisplayName().getLocaleValue();
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s%2$s不能为空。","TripStandardValidator_15","fi-er-opplugin"), noticeCoordinate, localName));
            }
            if (isFill){
                isFill = isFill && !isNull;
            }
        }
        return isFill;
    }

    @Deprecated
    protected void cardTripReimValidator(IErTripStdControlService conService, ExtendedDataEntity dataEntity, Long companyId, Boolean isControl, Long userId, String trippartneraccstdtype, String tripStandardControlMethod, String vehicleConType, DynamicObjectCollection tripEntrys) {
    }

    /**
     * 判断是否是交通工具，是否包含在VEHIC_ATTRIBUTE中
     */
    private boolean vehicleAttible(DynamicObject expenseItem) {
        return Arrays.asList(VEHIC_ATTRIBUTE).contains(expenseItem.getString("attribute"));
    }

    /**
     * 检查行程的出差地域是否为空
     */
        private boolean checkMustInput(DynamicObject tripEntry, ExtendedDataEntity dataEntity) {
            if (tripEntry.get("tripentryarea") == null) {
                DynamicObject to = tripEntry.getDynamicObject("to");
                String toName = null;
                if ( to != null )
                    toName = to.getLocaleString("name").getLocaleValue();
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请联系管理员维护%s对应的出差地域。","TripStandardValidator_0","fi-er-opplugin"), toName));
            }
            return true;
        }

    private void addErrorMessage(ExtendedDataEntity dataEntity, int tripIndex, String errorMessage) {
        if (!DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())) {
            errorMessage = String.format(ResManager.loadKDString("第%1$s段行程, %2$s","TripStandardValidator_18","fi-er-opplugin"), tripIndex, errorMessage);
        }
        addErrorMessage(dataEntity, errorMessage);
    }
}
