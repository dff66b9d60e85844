/*
 * Confirms the stop of reimbursement on expense bills by checking amounts, setting bill and entry
 * statuses, and then writing back to upstream documents. The framework first calls
 * onPreparePropertys so that every field is loaded. StopReimValidator then checks that the receipt
 * entry totals match the bill's pay or approved amount. beforeExecuteOperationTransaction rechecks
 * paid amounts, marks statuses and sets the stop flag. endOperationTransaction reads the
 * billstatus set earlier to decide whether to run the "wbsourcebill" operation on each bill, and
 * on the public reimbursement bills linked to a payment application.
 */
package kd.fi.er.opplugin.daily;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;

/**
 * 报销类单据 确认终止报销操作插件
 */
public class ErConfirmStopReimOp extends AbstractOperationServicePlugIn {

	/**
	 * Used only in endOperationTransaction to record the outcome of each write-back.
	 */
	private static Log logger = LogFactory.getLog(ErConfirmStopReimOp.class);

	/**
	 * 根据操作加载字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 加入所有字段
		OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
	}

	/**
	 * 执行确认终止报销处理 更新单据状态
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Throwing for one bill ends the loop, so later bills in the same batch are not processed
		// either.
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {

			BigDecimal payedAmount = BigDecimal.ZERO;// 已付金额
			BigDecimal payAmount = BigDecimal.ZERO;// 付现金额
			BigDecimal notPayAmount = dataEntity.getBigDecimal("notpayamount");// 未付金额
			BigDecimal approveAmount = dataEntity.getBigDecimal("approveamount");// 核准金额

			// 校验 已付金额 不超过 付现/核定金额
			if (ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())
					|| ErEntityTypeUtils.isDailyReimburseBill(dataEntity.getDataEntityType().getName())) {
				// For daily and public reimbursement bills, the paid amount is the real
				// "payedamount" field and is checked against the cash payment amount.
				payedAmount = dataEntity.getBigDecimal("payedamount"); // 已付金额
				payAmount = dataEntity.getBigDecimal("payamount");// 付现金额
				// 付现金额不能小于已付金额
				if (payAmount.compareTo(payedAmount) < 0) {
					throw new KDBizException(
							ResManager.loadKDString("付现金额不允许小于已付金额。", "ErConfirmStopReimOp_4", "fi-er-opplugin", new Object[0]));
				}
			} else {
				// For other bill types, "payamount" is treated as the paid amount and checked
				// against the approved amount. For example, an approved amount of 100 with 120
				// paid throws. Payment applications get their own message.
				payedAmount = dataEntity.getBigDecimal("payamount");// 已付金额
				if (approveAmount.compareTo(payedAmount) < 0) {
					if (!ErEntityTypeUtils.isApplyPayBill(dataEntity.getDataEntityType().getName())) {
						throw new KDBizException(
								ResManager.loadKDString("核定金额不允许小于已付金额。", "ErConfirmStopReimOp_0", "fi-er-opplugin", new Object[0]));
					} else {
						throw new KDBizException(
								ResManager.loadKDString("本次核定付款金额不允许小于已付金额。", "ErConfirmStopReimOp_1", "fi-er-opplugin", new Object[0]));
					}
				}
			}

			DynamicObjectCollection accEntry = dataEntity.getDynamicObjectCollection("accountentry");

			if (accEntry != null && accEntry.size() > 0) {
				// A row whose accnotpayamount compares equal to zero (0.00 counts) is given row
				// status G. Other rows keep their status.
				for (int i = 0; i < accEntry.size(); i++) {
					if (((DynamicObject) accEntry.get(i)).getBigDecimal("accnotpayamount").compareTo(BigDecimal.ZERO) == 0) {// 分录未付金额为0，此条分录的收款已经完成
						(accEntry.get(i)).set("billstatusfield", "G");
					}

				}
			}

			// The bill status changes only when nothing remains unpaid. With paid 0 and unpaid 0
			// it becomes I. With paid 50 and unpaid 0 it becomes G. If any amount is still unpaid,
			// billstatus is left unchanged.
			if (payedAmount.compareTo(BigDecimal.ZERO) == 0 && notPayAmount.compareTo(BigDecimal.ZERO) == 0) {
				// 1、如果已付金额=0&&剩余未付金额=0
				dataEntity.set("billstatus", "I");
			} else if (payedAmount.compareTo(BigDecimal.ZERO) > 0 && notPayAmount.compareTo(BigDecimal.ZERO) == 0) {
				// 2、例如100元钱的单子，已付50，剩余未付0，需要改状态为已确认 （终止报销）
				dataEntity.set("billstatus", "G");

			}
			// The stop flag is set whatever the status branch decided.
			dataEntity.set("isstopreim", true);
			// 重新计算未付金额
			if (ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())
					|| ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
				// The unpaid amount is recalculated after the status changes, and only for
				// prepayment and public reimbursement bills.
				PublicBillUtil.calNonpayAmount(dataEntity);
			}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// This validator's per-bill error messages come from the entry-total and row checks below.
		e.addValidator(new StopReimValidator());
	}

	/**
	 * Compares each bill's target amount with the sum of its receipt entry rows, then checks each
	 * row against its paid amount.
	 */
	static class StopReimValidator extends AbstractValidator {
		@Override
		public void validate() {
			ExtendedDataEntity[] billsExtendedDataEntity = this.getDataEntities();

			for (ExtendedDataEntity billExtendedDataEntity : billsExtendedDataEntity) {
				DynamicObject bill = billExtendedDataEntity.getDataEntity();

				// 付现金额或核准金额
				BigDecimal payAmount = BigDecimal.ZERO;

				// The target is the cash payment amount for daily and public reimbursement bills,
				// and the approved amount for every other type.
				if (ErEntityTypeUtils.isDailyReimburseBill(bill.getDataEntityType().getName())
						|| ErEntityTypeUtils.isPublicReimburseBill(bill.getDataEntityType().getName())) {
					payAmount = bill.getBigDecimal("payamount");// 付现金额
				} else {
					payAmount = bill.getBigDecimal("approveamount");// 核准金额
				}

				DynamicObjectCollection accEntry = bill.getDynamicObjectCollection("accountentry");

				if (!ErEntityTypeUtils.isApplyPayBill(bill.getDataEntityType().getName())) {
					// Sums receiveamount over all rows, and an empty entry gives zero. For
					// example, rows of 30 and 70 match a payment amount of 100.
					BigDecimal accEntryTotalPayAmount = accEntry.stream()
							.map(row -> row.getBigDecimal("receiveamount"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					if (payAmount.compareTo(accEntryTotalPayAmount) != 0) {
						this.addErrorMessage(billExtendedDataEntity,
								ResManager.loadKDString("收款信息分录累计金额不等于付现金额。", "ReimburseBillSubmitValidator_5", "fi-er-opplugin", new Object[0]));
						// Skips the per-row check, so a bill whose total mismatches gets only this
						// one message.
						continue;
					} else {
						//校验每行，收款金额>=已付金额
						if (accEntry != null && accEntry.size() > 0) {
							// Reports only the first row whose receive amount is below its paid
							// amount. The value i + 1 turns the index into a 1-based row number.
							for (int i = 0; i < accEntry.size(); i++) {
								if (((DynamicObject) accEntry.get(i)).getBigDecimal("receiveamount").compareTo(((DynamicObject) accEntry.get(i)).getBigDecimal("accpayedamount"))
										< 0) {
									this.addErrorMessage(billExtendedDataEntity,
											String.format(ResManager.loadKDString(
													"\"收款信息分录\"第%1$s行收款金额不允许小于已付金额。",
													"ErConfirmStopReimOp_5", "fi-er-opplugin", new Object[0]), i + 1));
									break;
								}
							}
						}
					}
				} else {//付款申请单
					// When the account entry has no accapprovecurramount property, the total check
					// is skipped, but the row loop below still reads that field.
					if (accEntry != null && accEntry.getDynamicObjectType().getProperties().containsKey("accapprovecurramount")) {
						// For payment applications, the entry's approved current amounts must add
						// up to the bill's approved amount.
						BigDecimal accEntryTotalPayAmount = accEntry.stream()
								.map(row -> row.getBigDecimal("accapprovecurramount"))
								.reduce(BigDecimal.ZERO, BigDecimal::add);
						if (payAmount.compareTo(accEntryTotalPayAmount) != 0) {
							this.addErrorMessage(billExtendedDataEntity,
									ResManager.loadKDString("收款信息分录累计核定金额不等于本次核定付款金额。", "ErConfirmStopReimOp_2", "fi-er-opplugin", new Object[0]));
							// A total mismatch skips the row check below, in the same way as the
							// reimbursement branch.
							continue;
						}
					}

					//校验每行，核定付款金额>=已付金额
					if (accEntry != null && accEntry.size() > 0) {
						// Stops at the first row whose approved amount is below its paid amount,
						// and reports that row with its 1-based number.
						for (int i = 0; i < accEntry.size(); i++) {
							if (((DynamicObject) accEntry.get(i)).getBigDecimal("accapprovecurramount").compareTo(((DynamicObject) accEntry.get(i)).getBigDecimal("accpayedamount"))
									< 0) {
								this.addErrorMessage(billExtendedDataEntity,
										String.format(ResManager.loadKDString(
												"收款信息分录第%1$s行核定金额不允许小于已付金额。", "ErConfirmStopReimOp_3", "fi-er-opplugin", new Object[0]), i + 1));
								break;
							}
						}
					}
				}

			}

		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			String billstatus = dataEntity.getString("billstatus");
			// Holds just this bill's primary key, so each write-back runs separately per bill.
			Object[] pKids = Arrays.stream(new DynamicObject[]{dataEntity}).map(v -> v.getPkValue()).toArray(Object[]::new);
			OperateOption option = OperateOption.create();
			// Bills other than payment applications are written back only when status G was
			// reached. Each type calls the operation on its own entity, and a failure is only
			// logged, so the stop is kept.
			if ("G".equals(billstatus) && !ErEntityTypeUtils.isApplyPayBill(dataEntity.getDataEntityType().getName())) {
				logger.info("出纳集成,预付单/借款单反写合同付款条目开始,预付单/借款单ids:" + Arrays.toString(pKids));
				if (ErEntityTypeUtils.isDailyLoanBill(dataEntity.getDataEntityType().getName())) {
					OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill","er_dailyloanbill",pKids,option);
					if (operationResult.isSuccess()) {
						logger.info("出纳集成,借款单反写合同付款条目成功!");
					} else {
						ValidateResultCollection validateResult = operationResult.getValidateResult();
						logger.info("出纳集成,借款单反写合同付款条目失败,原因:" + validateResult.getMessage());
					}
				} else if (ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())) {
					OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill","er_prepaybill",pKids,option);
					if (operationResult.isSuccess()) {
						logger.info("出纳集成,预付单反写合同付款条目成功!");
					} else {
						ValidateResultCollection validateResult = operationResult.getValidateResult();
						logger.info("出纳集成,预付单反写合同付款条目失败,原因:" + validateResult.getMessage());
					}
				} else if (ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
					OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill","er_publicreimbursebill",pKids,option);
					if (operationResult.isSuccess()) {
						logger.info("出纳集成,对公报销单反写上游单据成功!");
					} else {
						ValidateResultCollection validateResult = operationResult.getValidateResult();
						logger.info("出纳集成,对公报销单反写上游单据失败,原因:" + validateResult.getMessage());
					}
				} else if (ErEntityTypeUtils.isDailyReimburseBill(dataEntity.getDataEntityType().getName())) {
					OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill","er_dailyreimbursebill",pKids,option);
					if (operationResult.isSuccess()) {
						logger.info("出纳集成,费用报销单反写上游单据成功!");
					} else {
						ValidateResultCollection validateResult = operationResult.getValidateResult();
						logger.info("出纳集成,费用报销单反写上游单据失败,原因:" + validateResult.getMessage());
					}
				}
			} else if (ErEntityTypeUtils.isApplyPayBill(dataEntity.getDataEntityType().getName())) {
				logger.info("出纳集成,付款申请单反写合同付款条目开始,付款申请单ids:" + Arrays.toString(pKids));
				OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill","er_applypaybill",pKids,option);
				Set<Object> recsrcbillid=new HashSet<>();
				// Unlike the other bill types, a failed write-back here throws, with the
				// serialized operation result appended to the message.
				if (!operationResult.isSuccess()) {
					ValidateResultCollection validateResult = operationResult.getValidateResult();
					logger.info("出纳集成,付款申请单反写合同付款条目失败,原因:" + validateResult.getMessage());
					String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：", "PublicReimBillWriteBackService_0", "fi-er-mservice", new Object[0]);
					// 抛出异常，附带操作结果
					throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
				}
				// 付款申请单反写成功后，再对收款分录来源的对公报销单执行反写
				Arrays.stream(pKids).forEach(data->{
					// pKids holds one key, so this collects the recsrcbillid values from this
					// bill's receipt entry rows once.
					DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
					recsrcbillid.addAll(
							(Collection<?>) accountentry.stream().map(v -> v.get("recsrcbillid")).collect(Collectors.toSet()));
				});
				// Keeps only the source ids that exist as public reimbursement bills. Other ids in
				// the set are dropped.
				DynamicObjectCollection pubColl = QueryServiceHelper.query("er_publicreimbursebill","id",new QFilter[]{new QFilter("id", "in",recsrcbillid)});
				if(pubColl.size()>0){
					Object[] pubids = pubColl.stream().map(v -> v.get("id")).toArray(Object[]::new);
					OperateOption operateOption = OperateOption.create();
					// A failure of this second write-back is only logged and does not undo the
					// payment application's write-back.
					operationResult = OperationServiceHelper.executeOperate("wbsourcebill","er_publicreimbursebill",pubids,operateOption);
					if (operationResult.isSuccess()) {
						logger.info("出纳集成,对公报销单反写费用合同台账成功！");
					} else {
						ValidateResultCollection validateResult = operationResult.getValidateResult();
						logger.info("出纳集成,对公报销单反写费用合同台账失败,原因:" + validateResult.getMessage());
					}

				}
				// These lines are logged even when the public reimbursement write-back above
				// failed.
				logger.info("出纳集成,付款申请单反写合同付款条目成功!");
				logger.info("出纳集成,付款申请单反写合同付款条目结束!");
			}
		}
	}

}
