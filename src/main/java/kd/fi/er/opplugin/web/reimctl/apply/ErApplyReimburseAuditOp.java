/*
 * Audit-time plugin whose validator fills in period amounts rather than rejecting bills; it never
 * adds an error. For each bill it reads the approved amount, the expense item's control method,
 * and the effective and due dates. It then writes onto the bill through
 * ErApplyReimburseAmountUtil: month fields for the monthly and accumulative methods, quarter
 * fields for the quarterly method, and totalamount for the yearly method. onPreparePropertys lists
 * the fields this validator reads and writes so that they are loaded on the bill. After each bill
 * is processed, the whole bill is logged as JSON.
 */
package kd.fi.er.opplugin.web.reimctl.apply;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.constant.ErExpenseItemConstant;

/**
 * desc: 审核操作，计算累计金额每月/季度金额
 * 
 */
@Deprecated
public class ErApplyReimburseAuditOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(ErApplyReimburseAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// Fields not listed here are not loaded onto the bill, and the validator's reads and the
		// util's writes to the period fields depend on them.
		fieldKeys.add("approveamount");
		fieldKeys.add("headexpenseitem");
		// The dotted key loads the control method on the referenced expense item, which the
		// validator reads below.
		fieldKeys.add("headexpenseitem.reimburseamountctlmethod");
		fieldKeys.add("effectivedate");
		fieldKeys.add("duedate");
		fieldKeys.add("totalamount");
		fieldKeys.add("month1");
		fieldKeys.add("month2");
		fieldKeys.add("month3");
		fieldKeys.add("month4");
		fieldKeys.add("month5");
		fieldKeys.add("month6");
		fieldKeys.add("month7");
		fieldKeys.add("month8");
		fieldKeys.add("month9");
		fieldKeys.add("month10");
		fieldKeys.add("month11");
		fieldKeys.add("month12");
		fieldKeys.add("quarter1");
		fieldKeys.add("quarter2");
		fieldKeys.add("quarter3");
		fieldKeys.add("quarter4");
		fieldKeys.add("reimbursecontrolcomany");
		fieldKeys.add("employee");
		fieldKeys.add("company");
		fieldKeys.add("applier");
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] billEntitys = this.getDataEntities();
				for (ExtendedDataEntity billEntity : billEntitys) {
					DynamicObject bill = billEntity.getDataEntity();
					// 申请额度
					BigDecimal approveamount = (BigDecimal) bill.get("approveamount");
					Object headexpenseitemOb = bill.get("headexpenseitem");
					// A bill with no expense item is skipped; the remaining bills in the
					// batch are still processed.
					if (headexpenseitemOb == null) {
						continue;
					}
					DynamicObject headexpenseitem = (DynamicObject) headexpenseitemOb;
					String controlmethod = (String) headexpenseitem.get("reimburseamountctlmethod");
					Date effectiveDate = (Date) bill.get("effectivedate");
					Date duedate = (Date) bill.get("duedate");

					// Both dates are read without a null check, and the month and year values are
					// taken separately. The util recombines them to decide which periods fall
					// inside the range.
					int monthAf = ErApplyReimburseAmountUtil.getMonth(effectiveDate);
					int monthDue = ErApplyReimburseAmountUtil.getMonth(duedate);
					int yearAf = ErApplyReimburseAmountUtil.getYear(effectiveDate);
					int yearDue = ErApplyReimburseAmountUtil.getYear(duedate);
					// Monthly and accumulative share the same month-by-month spread. The three
					// checks are independent, so a method matching none of them leaves the bill's
					// period fields as loaded.
					if (controlmethod.equalsIgnoreCase(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())
							|| controlmethod.equalsIgnoreCase(ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue())) {
						ErApplyReimburseAmountUtil.calculateMonthAmount(monthAf, monthDue, yearAf, yearDue,
								approveamount, bill);
					}

					if (controlmethod.equalsIgnoreCase(ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue())) {
						ErApplyReimburseAmountUtil.calculateQuarterAmount(monthAf, monthDue, yearAf, yearDue,
								approveamount, bill);
					}

					// Yearly control sets only the total, to the approved amount itself.
					if (controlmethod.equalsIgnoreCase(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue())) {
						ErApplyReimburseAmountUtil.calculateTotalAmount(approveamount, bill);
					}

					// Logged once per processed bill, after the writes, so the JSON shows the
					// computed period values.
					logger.info("额度申请单,审核通过,单据信息:" + SerializationUtils.toJsonString(bill));
				}
			}

		});
	}

}
