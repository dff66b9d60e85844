/*
 * Checks, when a daily loan bill is submitted, that the approved amounts of expense entries drawn
 * from each linked project approval bill stay within that bill's available amount. It runs only
 * when the standard config returns "2" for the apply-project relation setting and the first
 * expense entry has both a source bill id and a project number. Each linked source bill is queried
 * once and its entries' amounts are summed. Every source bill whose total is exceeded adds its own
 * error to the loan bill.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 借款单提交校验
 *
 */
public class DailyLoanBillSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(DailyLoanBillSubmitValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Other bill types that reach this validator are passed over without any check.
            if (ErEntityTypeUtils.isDailyLoanBill(dynamicObject.getDataEntityType().getName())) {
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                if ("2".equals(applyprojectbillRelated)) {
                    DynamicObjectCollection expenseEntrys = dynamicObject.getDynamicObjectCollection("expenseentryentity");
                    if (expenseEntrys != null && !expenseEntrys.isEmpty()) {
                        Long wbsrcbillid = ((DynamicObject) expenseEntrys.get(0)).getLong("sourcebillid");
                        String applyprojectno = ((DynamicObject) expenseEntrys.get(0)).getString("applyprojectno");
                        // Only the first entry decides here: if its source id is 0 or its project
                        // number is empty, no entry of the bill is checked, even when later
                        // entries are linked.
                        if (wbsrcbillid != 0l && !StringUtils.isEmpty(applyprojectno)) {
                            BigDecimal payAmount = BigDecimal.ZERO;
                            BigDecimal availableamount = BigDecimal.ZERO;
                            // Collecting into a set queries each source bill once, even when
                            // several entries point to it; ids from unlinked rows also go into the
                            // filter but match no record.
                            Set<Long> idList = expenseEntrys.stream().map(exp -> exp.getLong("sourcebillid")).collect(Collectors.toSet());
                            if (idList != null && idList.size() > 0) {
                                DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill",
                                        "id,nonpayamount,notpayamount,billno,availableamount",
                                        new QFilter[]{new QFilter("id", "in", idList)});
                                if (applyprojectList != null && applyprojectList.size() > 0) {
                                    for (DynamicObject applyproject : applyprojectList) {
                                        // This is reassigned for each source bill, so each
                                        // comparison uses that bill's own available amount. The
                                        // stream below sums expeapprovecurramount over the entries
                                        // whose sourcebillid equals this bill's id; for example,
                                        // entries of 600 and 500 against one bill give 1100.
                                        availableamount = applyproject.getBigDecimal("availableamount");
                                        //累计付款金额
                                        payAmount = expenseEntrys.stream().filter(m -> m.getLong("sourcebillid") == applyproject.getLong("id"))
                                                .map(n -> n.getBigDecimal("expeapprovecurramount"))
                                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                                        logger.info("---availableamount---" + availableamount + "---payAmount---" + payAmount);
                                        // The test is strictly greater: with 1000 available, a
                                        // total of exactly 1000 passes while 1100 fails. The
                                        // message is filled with the source bill's billno.
                                        if (payAmount.compareTo(availableamount) > 0) {
                                            addErrorMessage(dataEntity, String.format(ResManager
                                                    .loadKDString("立项单“%1$s”关联的申请金额合计不允许超出该立项单可用金额。",
                                                            "RelationContractAmountValidator_2",
                                                            "fi-er-opplugin", new Object[0]), applyproject.get("billno")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
