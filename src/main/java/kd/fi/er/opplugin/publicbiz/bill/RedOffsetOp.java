/*
 * Red-offset operation for reimbursement bills. It loads every field, then validates expense and
 * receipt amounts. Before the transaction it rejects bills whose `payamount` is below
 * `payedamount`, sets status "G" on fully settled receipt rows and on fully settled bills, flags
 * each bill as red-offset and unbinds its invoices. After the transaction, each bill in status "G"
 * runs a "wbsourcebill" operation on its own entity type, and the result is only logged. The
 * status set in `beforeExecuteOperationTransaction` is what `endOperationTransaction` reads.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.invoicecloud.checkInvoice.ReimSubmitCheckInvoiceValidator;

import org.apache.commons.lang3.StringUtils;

public class RedOffsetOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(RedOffsetOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RedOffsetValidator());
        args.addValidator(new ReimSubmitCheckInvoiceValidator());
    }

    /**
     * For each bill, the first failing check adds one error message and skips the remaining checks
     * for that bill through `continue` or `break`.
     */
    static class RedOffsetValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] billsExtendedDataEntity = this.getDataEntities();
            for (ExtendedDataEntity billExtendedDataEntity : billsExtendedDataEntity) {
                DynamicObject bill = billExtendedDataEntity.getDataEntity();
                DynamicObjectCollection exps = bill.getDynamicObjectCollection("expenseentryentity");
                if (exps != null && exps.size() > 0) {
                    /**
                     *  规则：
                     *  1、红冲的核定金额 不能超过未红冲分录的核定金额
                     *  2、核定金额总计 不能超过 报销金额总计
                     */
                    BigDecimal approveamount = AmountUtils.getEntryAmount(exps, "expeapprovecurramount").abs();
                    BigDecimal redoffsetamount = exps.stream().filter(m -> m.getBoolean("expisredoffset")).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add).abs();
                    BigDecimal noredoffsetamount = exps.stream().filter(m -> !m.getBoolean("expisredoffset")).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add).abs();
                    BigDecimal expeapproveamount = AmountUtils.getEntryAmount(exps, "expeapproveamount");
                    BigDecimal expenseamount = AmountUtils.getEntryAmount(exps, "expenseamount");
                    // Unflagged rows 100 and 50 with a flagged row of -200 give 150 < 200, which
                    // is over-reversal. With a flagged row of -120 this check passes.
                    if (noredoffsetamount.compareTo(redoffsetamount) < 0) {
                        addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("不允许超额红冲。", "PublicReimListPlugin_7", "fi-er-formplugin"));
                        continue;
                    }
                    // Catches positive flagged rows. Unflagged 100 with flagged 20 gives a total
                    // of 120, and 100 < 120 fails. With flagged -120 the total is |30| and the
                    // check passes.
                    if (noredoffsetamount.compareTo(approveamount) < 0) {
                        addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("不允许超额红冲。", "PublicReimListPlugin_7", "fi-er-formplugin"));
                        continue;
                    }
                    // Compares signed totals, not absolute values.
                    if (expenseamount.compareTo(expeapproveamount) < 0) {
                        addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("核定金额总计不得超出报销金额总计。", "PublicReimListPlugin_8", "fi-er-formplugin"));
                        continue;
                    }
                }
                BigDecimal payAmount = bill.getBigDecimal("payamount");
                DynamicObjectCollection accEntry = bill.getDynamicObjectCollection("accountentry");
                BigDecimal accEntryTotalPayAmount = accEntry.stream().map(row -> row.getBigDecimal("receiveamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
                // Uses `compareTo`, so 100.0 and 100.00 count as equal. Any difference at all,
                // even a small one, stops the bill here.
                if (payAmount.compareTo(accEntryTotalPayAmount) != 0) {
                    addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("收款信息分录累计金额不等于付现金额。", "ReimburseBillSubmitValidator_5","fi-er-opplugin"));
                    continue;
                }
                if (accEntry != null && accEntry.size() > 0) {
                    for (int i = 0; i < accEntry.size(); i++) {
                        // Only the first row whose `receiveamount` is below `accpayedamount` is
                        // reported, with a 1-based row number.
                        if (accEntry.get(i).getBigDecimal("receiveamount").compareTo(accEntry.get(i).getBigDecimal("accpayedamount")) < 0) {
                            addErrorMessage(billExtendedDataEntity, String.format(ResManager.loadKDString("\"收款信息分录\"第%1$s行收款金额不允许小于已付金额。", "ErConfirmStopReimOp_5","fi-er-opplugin"), i + 1));
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            BigDecimal payedAmount = dataEntity.getBigDecimal("payedamount");
            BigDecimal payAmount = dataEntity.getBigDecimal("payamount");
            BigDecimal notPayAmount = dataEntity.getBigDecimal("notpayamount");
            // Unlike the validator, this throws, so the first offending bill aborts the whole
            // batch.
            if (payAmount.compareTo(payedAmount) < 0){
                throw new KDBizException(ResManager.loadKDString("付现金额不允许小于已付金额。", "ErConfirmStopReimOp_4","fi-er-opplugin"));
            }
            DynamicObjectCollection accEntry = dataEntity.getDynamicObjectCollection("accountentry");
            if (accEntry != null && accEntry.size() > 0) {
                for (int i = 0; i < accEntry.size(); i++) {
                    // A row counts as settled only when its unpaid amount is exactly zero at any
                    // scale. Such rows get status "G".
                    if (accEntry.get(i).getBigDecimal("accnotpayamount").compareTo(BigDecimal.ZERO) == 0){
                        accEntry.get(i).set("billstatusfield","G");
                    }
                }
            }
            // A bill becomes "G" only if something was paid and nothing remains unpaid. A bill
            // with `payedamount` 0 and `notpayamount` 0 keeps its status.
            if (payedAmount.compareTo(BigDecimal.ZERO) > 0 && notPayAmount.compareTo(BigDecimal.ZERO) == 0) {
                // 全红
                dataEntity.set("billstatus", "G");
            }

            // Set on every bill in the batch, whatever its status.
            dataEntity.set("isredoffset", true);
            // 红冲时解绑发票
            InvoiceUtils.unbindInvoiceAefTicket(dataEntity);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String billstatus = dataEntity.getString("billstatus");
            // 出纳集成，通知源头单据反写
            Object[] pKids = Arrays.stream(new DynamicObject[]{dataEntity}).map(v -> v.getPkValue()).toArray();
            // 出纳集成项目，费用报销单/对公费用报销单反写
            OperateOption option = OperateOption.create();
            // Covers bills set to "G" above as well as bills already in that status.
            if ("G".equals(billstatus)) {
                logger.info("出纳集成,费用报销单/对公报销单反写开始,费用报销单/对公报销单ids:" + Arrays.toString(pKids));
                // The bill's own entity name is used as the target, so the same write-back call
                // serves each bill type this plugin is bound to.
                String billtype = dataEntity.getDataEntityType().getName();
                if (!StringUtils.isEmpty(billtype)) {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill", billtype, pKids, option);
                    // A failure is only logged with its validation message. Nothing is thrown, so
                    // this step does not fail the red-offset operation.
                    if (operationResult.isSuccess()) {
                        logger.info("出纳集成,费用报销单/对公报销单反写条目成功");
                    } else {
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        logger.info("出纳集成,费用报销单/对公报销单反写条目失败,原因:" + validateResult.getMessage());
                    }
                }
            }
        }
    }



}
