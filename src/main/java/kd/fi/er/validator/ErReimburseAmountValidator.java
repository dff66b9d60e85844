/*
 * Rejects a reimbursement-quota adjustment bill when its new quota would fall below the amount
 * already reimbursed. For each bill from the adjustment source type, in a company with quota
 * control on, validate builds one QuotaAmountBO. It describes the employee or department, the
 * expense item and the currency. It asks QuotaCtrlModeFactory for the control mode. It then
 * queries the reimbursed amount per month, per quarter or over a period from the start of the
 * year, as the expense item's control method sets. All shortfalls for one bill are joined into a
 * single fatal error that begins with a description of the quota record.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 额度调整后的额度，不能比已经报销的金额少.
 */
public class ErReimburseAmountValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(ErReimburseAmountValidator.class);


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities =this.getDataEntities();
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String srcType = (String) dynamicObject.get("wbsrcbilltype");
            // Bills with any other source type are skipped, so only quota adjustments are checked
            // against used amounts.
            if(!"er_reimctl_modify".equals(srcType)){
                log.info("只有额度调整单需要校验已用");
                continue;
            }

            final DynamicObject company = dynamicObject.getDynamicObject("company");
            // A company without quota control enabled has no used amounts to compare, so the bill
            // passes.
            if(!SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company))){
                log.info("公司:"+company.getPkValue()+"没启用额度控制.");
                continue;
            }
            final DynamicObject employee = dynamicObject.getDynamicObject("employee");
            final DynamicObject deptDO = dynamicObject.getDynamicObject("dept");
            final DynamicObject expenseitem = dynamicObject.getDynamicObject("expenseitem");
            final DynamicObject currency = dynamicObject.getDynamicObject("currency");

            // This one BO is reused for every period queried below. Only its happen date or date
            // period changes between calls, so company, owner, item and currency must all be set
            // before the first query.
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            reimAmountBO.setCompanyId(ErCommonUtils.getPk(company));
            List<String> deptCltList = new ArrayList<>();
            deptCltList.add("1");
            deptCltList.add("2");
            deptCltList.add("3");
            // The same list object is set as both the department and the employee control bill
            // list.
            reimAmountBO.setDeptCtlBill(deptCltList);
            reimAmountBO.setEmpCtlBill(deptCltList);
            QuotaCtrlUtil.genQuotaExpItem(reimAmountBO,ErCommonUtils.getPk(expenseitem));

            String dateyear = dynamicObject.getString("dateyear");
            // dateyear is parsed as an int, so a non-numeric or empty year throws
            // NumberFormatException out of the validator.
            int year = Integer.parseInt(dateyear);

            String amountType = dynamicObject.getString("amounttype");
            String message=null;
            // Amount type 1 keys the quota to the employee; any other value keys it to the
            // department. Each side reads its own multi-currency parameter and builds its own
            // message header.
            if(StringUtils.equals(amountType,"1")){ //个人
                reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(employee));
                //获取个人允许多币种录入参数
                String personCtlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));
                // The bill's currency is passed in both currency positions.
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtlCurrency, ErCommonUtils.getPk(currency), ErCommonUtils.getPk(currency));
                message= String.format(ResManager.loadKDString("%1$s年，职员%2$s在%3$s，费用项目为%4$s，币种为%5$s的报销额度记录", "ErReimburseAmountValidator_0", "fi-er-opplugin", new Object[0]), year, employee.getString("name"),company.getString("name"),
                        expenseitem.getString("name"),
                        currency.getString("name"));
            }else {
                reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(deptDO));
                //获取部门允许多币种录入参数
                String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, ErCommonUtils.getPk(currency), ErCommonUtils.getPk(currency));
                message= String.format(ResManager.loadKDString("%1$s年，%2$s-%3$s，费用项目为%4$s，币种为%5$s的报销额度记录", "ErReimburseAmountValidator_1", "fi-er-opplugin", new Object[0]), year, company.getString("name"),
                        deptDO.getString("name"),
                        expenseitem.getString("name"),
                        currency.getString("name"));
            }
            // sb gathers every period's shortfall and is reported only if it is non-empty at the
            // end.
            StringBuilder sb=new StringBuilder();

            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);

            // A null mode means the expense item has no quota control, which fails the bill
            // outright because there is no used amount to check against.
            if(quotaCtrlMode==null){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("费用项目的额度控制为无控制，审核不通过。", "ErReimburseAmountValidator_2", "fi-er-opplugin", new Object[0]));
                continue;
            }

            String reimburseCtlMethod=expenseitem.getString("reimburseamountctlmethod");

            // Monthly control compares each of the fields month1 to month12 with the amount
            // reimbursed in that YearMonth of the bill's year.
            if(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(reimburseCtlMethod)){
                String monthPrefix = "month";
                for (int i = 1; i <= 12; i++) {
                    BigDecimal monthAmount = dynamicObject.getBigDecimal(monthPrefix + i);
                    YearMonth yearMonth = YearMonth.of(year, i);
                    reimAmountBO.setHappenDate(yearMonth);
                    BigDecimal reimbursedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);
                    // Only a strictly smaller quota fails; an equal amount passes. Both amounts
                    // are rounded HALF_UP to the currency's amtprecision for display only, so
                    // 99.995 at precision 2 shows as the sign followed by 100.00.
                    if(monthAmount.compareTo(reimbursedAmount)<0){
                        final String sign = currency.getString("sign");
                        final int amtprecision = currency.getInt("amtprecision");
                        final String quarterAmountSign = sign+monthAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                        final String reimbursedAmountSign = sign+reimbursedAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                        log.info(String.format("按月控制(%d月)的额度修改失败，原因: 修改后的额度(%s)小于已报销的金额(%s)",i, quarterAmountSign, reimbursedAmountSign) );
                        sb.append(String.format(ResManager.loadKDString("按月控制(%1$s月)的额度修改失败，原因: 修改后的额度(%2$s)小于已报销的金额(%3$s)； ", "ErReimburseAmountValidator_3", "fi-er-opplugin", new Object[0]),i,quarterAmountSign, reimbursedAmountSign));

                    }
                }
                if(sb.length()>0){
                    // Each monthly reason ends with a full-width semicolon. The last one is
                    // removed and a full stop is appended so the reasons read as one sentence.
                    sb=sb.deleteCharAt(sb.lastIndexOf("；")).append('。');
                }
            }

            if(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue().equals(reimburseCtlMethod)
               || ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(reimburseCtlMethod)){
                // Yearly and accumulative control share one query over a period that always starts
                // on 1 January of the bill's year. They differ in which quota is summed and where
                // the period ends.
                BigDecimal changedAmount=BigDecimal.ZERO;
                YearMonth yearMonth = YearMonth.of(year, 12);
                String monthPrefix = "month";
                LocalDate startHappenDate=LocalDate.of(yearMonth.getYear(),1,1);
                if(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue().equals(reimburseCtlMethod)){
                    //按年控制的额度：
                    // 修改后的额度 >= 已报销的金额
                    changedAmount=dynamicObject.getBigDecimal("totalamount");
                }else if(ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(reimburseCtlMethod)){
                    //按'年-月'范围内维度的金额：
                    // 1月至当前月（非今年则至12月）修改后的额度 >= 已报销的金额
                    Month currentMonth = LocalDate.now().getMonth();

                    // In accumulative control, the period ends with the current month when the
                    // bill's year is the current year by the server clock. For any other year it
                    // ends with December. For example, if the current month is 4, month1 to month4
                    // are summed and the period ends on the last day of month 4.
                    if( yearMonth.getYear() == Year.now().getValue()){
                    }else{
                        currentMonth=LocalDate.of(yearMonth.getYear(),12,31).getMonth();
                    }
                    yearMonth = YearMonth.of(year, currentMonth);

                    for (int i = 1; i <= currentMonth.getValue(); i++) {
                        BigDecimal amount = dynamicObject.getBigDecimal(monthPrefix + i);
                        changedAmount=changedAmount.add(amount);
                    }


                }
                // For yearly control, yearMonth is still December, so the period covers the whole
                // year.
                LocalDate endHappenDate =yearMonth.atEndOfMonth();
                reimAmountBO.setHappenDatePeriod(new LocalDate[]{startHappenDate,endHappenDate});
                BigDecimal reimbursedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);
                final String sign = currency.getString("sign");
                final int amtprecision = currency.getInt("amtprecision");
                final String amountSign = sign+changedAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                final String reimbursedAmountSign = sign+reimbursedAmount.setScale(amtprecision, RoundingMode.HALF_UP);

                // Only the branch matching the control method reports. The accumulative message
                // also names the month the period ends in.
                if(changedAmount.compareTo(reimbursedAmount)<0 && ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue().equals(reimburseCtlMethod)){
                    log.info(String.format("按年控制的额度修改失败，原因: 修改后的额度(%1$s)小于已报销的金额(%2$s)", amountSign, reimbursedAmountSign) );
                    sb.append(String.format(ResManager.loadKDString("按年控制的额度修改失败，原因： 修改后的额度(%1$s)小于已报销的金额(%2$s)。", "ErReimburseAmountValidator_4", "fi-er-opplugin", new Object[0]),amountSign,reimbursedAmountSign));
                }else if(changedAmount.compareTo(reimbursedAmount)<0 && ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(reimburseCtlMethod)){
                    log.info(String.format("累计控制的额度修改失败，原因: 1月至%1$s月修改后的额度(%2$s)小于已报销的金额(%3$s)。", yearMonth.getMonth().getValue(), amountSign, reimbursedAmountSign) );
                    sb.append(String.format(ResManager.loadKDString("累计控制的额度修改失败，原因：1月至%1$s月修改后的额度“%2$s”小于已报销的金额“%3$s”。", "ErReimburseAmountValidator_5", "fi-er-opplugin", new Object[0]),yearMonth.getMonth().getValue(),amountSign, reimbursedAmountSign));
                }
            }

            // Quarterly control compares each of the fields quarter1 to quarter4 with the amount
            // reimbursed between the start and end dates that getQuarterPeriod returns for that
            // quarter.
            if(ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue().equals(reimburseCtlMethod)){
                String quarterPrefix = "quarter";
                for (int i = 1; i <= 4; i++) {
                    BigDecimal quarterAmount = dynamicObject.getBigDecimal(quarterPrefix + i);
                    Map<String, LocalDate> quarterPeriod = ErCommonUtils.getQuarterPeriod(year, i);
                    reimAmountBO.setHappenDatePeriod(new LocalDate[]{quarterPeriod.get("start"),quarterPeriod.get("end")});
                    BigDecimal reimbursedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);
                    if(quarterAmount.compareTo(reimbursedAmount)<0){
                        final String sign = currency.getString("sign");
                        final int amtprecision = currency.getInt("amtprecision");
                        final String amountSign = sign+quarterAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                        final String reimbursedAmountSign = sign+reimbursedAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                        log.info(String.format("按季控制(第%1d季度)的额度修改失败，原因: 修改后的额度(%2$s)小于已报销的金额(%3$s) ",
                                i,amountSign, reimbursedAmountSign) );
                        sb.append(String.format(ResManager.loadKDString("按季控制(第%1d季度)的额度修改失败，原因: 修改后的额度(%2$s)小于已报销的金额(%3$s)；", "ErReimburseAmountValidator_6", "fi-er-opplugin", new Object[0]),
                                i,amountSign, reimbursedAmountSign));

                    }
                }
                // This is the same trimming as in the monthly branch: the trailing semicolon is
                // replaced by a full stop.
                if(sb.length()>0){
                    sb=sb.deleteCharAt(sb.lastIndexOf("；")).append('。');
                }
            }

            if(sb.length()>0){
                // The record header and a space are inserted before the joined reasons, and the
                // result is added as a fatal error.
                addFatalErrorMessage(dataEntity, sb.insert(0," ").insert(0, message).toString());
            }
        }

    }
}
