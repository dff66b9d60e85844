/*
 * Stops submission when a travel detail row's end date is later than the current moment, unless
 * the company's trip date range parameter is "1". validate runs checkTripDate on each bill.
 * checkTripDate walks each trip row and its nested entryentity rows and adds one message per
 * offending row, so a bill can collect several messages.
 */
package kd.fi.er.validator.trip.checking;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 行程结束时间提交校验
 */
public class TripDateSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            if (!checkTripDate(dataEntity)) {
            }
        }
    }

    /**
     * 校验差旅明细的行程结束日期不超过当前日期。
     *
     * @param dataEntity 待校验的单据
     * @return 全部通过时为 true
     */
    private boolean checkTripDate(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();

        // 取出报销管理参数中行程可选范围
        String dateSelectRange = SystemParamterUtil.getTripReimDateSelectRange(ErCommonUtils.getPk(bill.get("company")));

        // 参数为"1"时不校验
        if (StringUtils.equals("1", dateSelectRange)) {
            return true;
        }

        // A bill with no trip rows passes.
        DynamicObjectCollection trips = (DynamicObjectCollection) bill.get("tripentry");
        if (trips == null || trips.isEmpty()) {
            return true;
        }

        Boolean isValid = true;

        //行程
        for (int tripIndex = 0; tripIndex < trips.size(); tripIndex++) {
            DynamicObject trip = (DynamicObject) trips.get(tripIndex);
            DynamicObjectCollection entries = (DynamicObjectCollection) trip.get("entryentity");
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            //差旅明细
            for (int index = 0; index < entries.size(); index++) {
                DynamicObject entry = (DynamicObject) entries.get(index);
                Date endDate = entry.getDate("trip2enddate");
                //如果明细报销金额为0，则不进行校验
                if (entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                String settlmentType = entry.getString("settlementtype");
                //结束时间为空 或 结算类型为"2" 跳过
                if (endDate == null || "2".equals(settlmentType)) {
                    continue;
                }
                // The current time is taken for each row and includes the time of day. An end date
                // tomorrow is reported, but an end date stored as midnight today is not, because
                // it is before now.
                Date now = new Date();
                //比较时间
                if (endDate.after(now)) {
                    // Both indexes are shown 1-based, so tripIndex 1 with index 2 reads as trip 2,
                    // row 3.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s个行程，差旅明细第%2$s行程结束日期超过当前日期。", "TripDateSubmitValidator_2", "fi-er-opplugin"), tripIndex + 1, index + 1));
                    isValid = false;
                }
            }
        }
        return isValid;
    }
}
