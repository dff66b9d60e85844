/*
 * Manual pay operation for expense bills, spread over the plugin events. The validator rejects
 * bills whose encashed amount is not above zero or whose status is already G. Before the
 * transaction, each valid bill's current status is stored in er_manualpay. Pay and repayment dates
 * are also set where the bill type has those fields. At the start of the transaction, header
 * amounts and every accountentry row are marked as fully paid. Afterwards, the applier is messaged
 * and wbsourcebill write-backs run for loan, prepay, apply-pay and public reimbursement bills.
 * Then TripReimWriteBackOrderUtil.reimburseStatus is called with "C" for each bill.
 * getEncashedAmount picks the amount field by bill type and is shared by validation and the
 * transaction step.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 手动付款操作插件
 */
public class ManualPayOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ManualPayOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the fields listed here are loaded on the data entities, so any field read or set in
        // the later events must appear in this list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");//单据编号
        fieldKeys.add("company.id");//所属公司
        fieldKeys.add("formid");//单据类型
        fieldKeys.add("creator");//创建人
        fieldKeys.add("approveamount");//批准金额
        fieldKeys.add("payamount");//实报金额
        fieldKeys.add("encashamount");//实付金额
        fieldKeys.add("payedamount");//已付金额
        fieldKeys.add("notpayamount");//未付金额
        fieldKeys.add("balanceamount");//账户余额
        fieldKeys.add("paycompany");//付款公司
        fieldKeys.add("billstatus");//单据状态
        //更新付款状态所需字段
        fieldKeys.add("accountentry.orireceiveamount");
        fieldKeys.add("accountentry.receiveamount");
        fieldKeys.add("accountentry.oriaccbalamount");
        fieldKeys.add("accountentry.accbalamount");
        fieldKeys.add("accountentry.oriaccnotpayamount");
        fieldKeys.add("accountentry.accnotpayamount");
        fieldKeys.add("accountentry.oriaccpayedamount");
        fieldKeys.add("accountentry.accpayedamount");
        fieldKeys.add("accountentry.billstatusfield");
        fieldKeys.add("tripentry.oriaccbalanceamount");
        fieldKeys.add("tripentry.triporiaccappamount");
        fieldKeys.add("tripentry.accbalanceamount");
        fieldKeys.add("tripentry.tripaccappamount");
        // Read and set in beforeExecuteOperationTransaction, only for bill types that define these
        // properties.
        fieldKeys.add("head_paydate");
        fieldKeys.add("repaymentdate");
        fieldKeys.add("bizdate");//发生日期
        fieldKeys.add("applier");//申请人
        // 收款分录的来源单据ID与来源分录ID
        fieldKeys.add("accountentry.recsrcbillid");
        fieldKeys.add("accountentry.recsrcentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dobj = entity.getDataEntity();
                    //1.验证付现金额是否大于0
                    BigDecimal encashedAmount = getEncashedAmount(dobj);
                    // Zero or negative fails: 0.00 compares equal to ZERO (result 0), which meets
                    // >= 0.
                    if (BigDecimal.ZERO.compareTo(encashedAmount) >= 0) {
                        addErrorMessage(entity, ResManager.loadKDString("付现金额大于0才能手动付款。", "ManualPayOp_0",
                                "fi-er-opplugin", new Object[0]));
                    }
                    //2.验证单据是否已经付款，若已付款，不允许重复点击手动付款。
                    String billstatus = dobj.getString("billstatus");
                    // This check is independent of the amount check, so one bill can get both
                    // errors.
                    if ("G".equals(billstatus)) {
                        addErrorMessage(entity, ResManager.loadKDString("已付款的单据不允许重复手动付款。", "ManualPayOp_1",
                                "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] billDyObjArray = e.getDataEntities();
        if (billDyObjArray != null && billDyObjArray.length > 0) {
            String entityNumber = billDyObjArray[0].getDynamicObjectType().getName();
            // Notifies the user in each bill's applier field, using the er_cas_pay key.
            ErMessageServiceHelper.sendMessage(billDyObjArray, entityNumber, "applier", "er_cas_pay");

            // 预付、对公报销、申请付款、借款单据执行反写源单操作
            if (ErEntityTypeUtils.isPrePayBill(entityNumber) || ErEntityTypeUtils.isPublicReimburseBill(entityNumber)
                    || ErEntityTypeUtils.isApplyPayBill(entityNumber)
                    || ErEntityTypeUtils.isDailyLoanBill(entityNumber)) {
                OperateOption option = OperateOption.create();
                // Primary keys of the whole batch go into one wbsourcebill call.
                Object[] pKids = Arrays.stream(billDyObjArray).map(v -> v.getPkValue()).toArray(Object[]::new);
                // 执行反写流程方法
                OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill", entityNumber,
                        pKids, option);
                // 申请付款单为来源的，需要进一步反写合同台账
                Set<Object> recsrcbillid = new HashSet<>();
                // The linked public reimbursement write-back runs only when the first write-back
                // succeeded and the bill is an apply-pay bill; otherwise the else branch logs the
                // validate result.
                if (operationResult.isSuccess() && ErEntityTypeUtils.isApplyPayBill(entityNumber)) {
                    // 获取公报单ID数组
                    Arrays.stream(billDyObjArray).forEach(data -> {
                        DynamicObjectCollection accountentry = data.getDynamicObjectCollection("accountentry");
                        // Gathers the source bill ids of every receipt row across all bills; the
                        // set removes duplicates.
                        recsrcbillid.addAll(
                                accountentry.stream().map(v -> v.get("recsrcbillid")).collect(Collectors.toSet()));
                    });

                    // Keeps only the ids that exist as er_publicreimbursebill records, so rows
                    // sourced from other bill types drop out.
                    DynamicObjectCollection pubColl = QueryServiceHelper.query("er_publicreimbursebill", "id",
                            new QFilter[] { new QFilter("id", "in", recsrcbillid) });
                    if (pubColl.size() > 0) {
                        Object[] pubids = pubColl.stream().map(v -> v.get("id")).toArray(Object[]::new);
                        OperateOption operateOption = OperateOption.create();
                        // 执行反写流程方法
                        operationResult = OperationServiceHelper.executeOperate("wbsourcebill",
                                "er_publicreimbursebill", pubids, operateOption);
                        // Success and failure are only logged; neither affects the completed
                        // payment.
                        if (operationResult.isSuccess()) {
                            logger.info("手动付款,对公报销单反写合同台账成功！");
                        } else {
                            ValidateResultCollection validateResult = operationResult.getValidateResult();
                            logger.info("手动付款,对公报销单反写费用合同台账失败,原因:" + validateResult.getMessage());
                        }
                    }

                    logger.info("手动付款,反写合同成功!");
                } else {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    logger.info("手动付款失败,原因:" + validateResult.getMessage());
                }
            }
        }
        //反写状态
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            // Runs for every data entity whatever its type, passing its formid and id.
            TripReimWriteBackOrderUtil.reimburseStatus(dynamicObject.getString("formid"),dynamicObject.getLong("id"),"C");
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //记录单据付款前的状态到手动付款表单
        for (ExtendedDataEntity entity : e.getValidExtDataEntities()) {
            DynamicObject elem = entity.getDataEntity();
            QFilter q1 = new QFilter("billno", "=", elem.getString("billno"));
            QFilter q2 = new QFilter("formid", "=", elem.getDynamicObjectType().getName());
            // Lookup is by bill number plus form id; an existing record is reused, otherwise a new
            // one is created with both keys set.
            DynamicObject[] records = BusinessDataServiceHelper.load("er_manualpay", "statusbeforepay", new QFilter[] {
                    q1, q2 });
            DynamicObject record = null;
            if (records.length > 0) {
                record = records[0];
            } else {
                record = BusinessDataServiceHelper.newDynamicObject("er_manualpay");
                record.set("billno", elem.get("billno"));
                record.set("formid", elem.getDynamicObjectType().getName());
            }
            // Stores the status the bill has at this point, before the transaction step changes
            // the paid fields; each record is saved at once.
            record.set("statusbeforepay", elem.get("billstatus"));
            SaveServiceHelper.save(new DynamicObject[] {
                    record
            });
        }

        //自动计算还款日期和付款日期
        for (DynamicObject bill : e.getDataEntities()) {
            // The property check comes first because not every bill type has head_paydate; only
            // bills in status E get today's date.
            if (bill.getDynamicObjectType().getProperty("head_paydate") != null  && bill.get("billstatus").equals(ErBillStatusEnum.E.name())) {
                Date payDate = new Date();
                bill.set("head_paydate", payDate);
            }
            Long companyId = ErCommonUtils.getPk(bill.get("company"));
            // The repayment date is recomputed only when the company's repayment date base
            // parameter equals 1.
            if (bill.getDynamicObjectType().getProperty("repaymentdate") != null && companyId != null && SystemParamterUtil.getRepaymentDateBase(companyId) == 1) {
                bill.set("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(bill));
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //事务前操作,修改基本业务状态,更新付款状态
        super.beginOperationTransaction(e);
        for (DynamicObject elem : e.getDataEntities()) {
            // Same amount that validation checked, chosen by bill type in getEncashedAmount.
            BigDecimal encashamount = getEncashedAmount(elem);
            String formid = elem.getString("formid");
            //事务前操作,实付金额、实报金额相同
            if (tripBill(formid)|| ErEntityTypeUtils.isDailyLoanBill(formid)
                    || ErEntityTypeUtils.isPrePayBill(formid)
                    || ErEntityTypeUtils.isApplyPayBill(formid)) {
                // For loan-like bills the encashed amount is approveamount, so payamount becomes
                // the approved amount; for trip bills it is encashamount.
                elem.set("payamount", encashamount);
            }
            //事务前操作,修改已付金额、已付账户余额
            if (ErEntityTypeUtils.isDailyReimburseBill(formid)
                    || ErEntityTypeUtils.isPublicReimburseBill(formid)) {
                elem.set("payedamount", encashamount);
            } else {
                elem.set("balanceamount", encashamount);
            }
            // Whatever was unpaid is now treated as paid in full.
            elem.set("notpayamount", 0);
            //事务前操作,更新付款状态
            DynamicObjectCollection accountEntry = elem.getDynamicObjectCollection("accountentry");
            // Each receipt row is marked fully paid. Example: orireceiveamount 200 and
            // receiveamount 1400 give oriaccbalamount and oriaccpayedamount 200, accbalamount and
            // accpayedamount 1400, both not-paid amounts 0, and billstatusfield G.
            for (DynamicObject accountItem : accountEntry) {
                BigDecimal oriReveiveAmount = accountItem.getBigDecimal("orireceiveamount");
                BigDecimal receiveAmount = accountItem.getBigDecimal("receiveamount");
                accountItem.set("oriaccbalamount", oriReveiveAmount);
                accountItem.set("accbalamount", receiveAmount);
                accountItem.set("oriaccnotpayamount", 0);
                accountItem.set("accnotpayamount", 0);
                accountItem.set("oriaccpayedamount", oriReveiveAmount);
                accountItem.set("accpayedamount", receiveAmount);
                accountItem.set("billstatusfield", "G");
            }
            //事务前操作,差旅申请单自动归还原币余额、本币余额
            if (ErEntityTypeUtils.isTripReqBill(elem.getDynamicObjectType().getName())) {
                DynamicObjectCollection tripEntry = elem.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripItem : tripEntry) {
                    tripItem.set("oriaccbalanceamount", tripItem.getBigDecimal("triporiaccappamount"));
                    tripItem.set("accbalanceamount", tripItem.getBigDecimal("tripaccappamount"));
                }

            }
        }
    }

    /**
     * Picks the field by group: reimbursement bills use payamount, loan, prepay and apply-pay
     * bills use approveamount, trip bills use encashamount. Any other type throws KDBizException
     * with the form id filled into the message.
     */
    private BigDecimal getEncashedAmount(DynamicObject elem) {
        String formid = elem.getDynamicObjectType().getName();
        if (dailyBill(formid)) {
            return elem.getBigDecimal("payamount");
        } else if (dailyLoanBill(formid)) {
            return elem.getBigDecimal("approveamount");
        } else if (tripBill(formid)) {
            return elem.getBigDecimal("encashamount");
        } else {
            throw new KDBizException(new ErrorCode(
                    ResManager.loadKDString("不支持的单据类型。", "ManualPayOp_2", "fi-er-opplugin", new Object[0]), "%s"),
                    formid);
        }
    }

    /**
     * Daily and public reimbursement bills.
     */
    private boolean dailyBill(String formid) {
        return ErEntityTypeUtils.isDailyReimburseBill(formid) || ErEntityTypeUtils.isPublicReimburseBill(formid);
    }

    /**
     * Daily loan, prepay and apply-pay bills.
     */
    private boolean dailyLoanBill(String formid) {
        return ErEntityTypeUtils.isDailyLoanBill(formid) || ErEntityTypeUtils.isPrePayBill(formid)
                || ErEntityTypeUtils.isApplyPayBill(formid);
    }

    /**
     * Trip request and trip reimbursement bills.
     */
    private boolean tripBill(String formid) {
        return ErEntityTypeUtils.isTripReqBill(formid) || ErEntityTypeUtils.isTripReimburseBill(formid);
    }

}
