/*
 * Operation plugin that, inside the operation's transaction, turns each quota application bill
 * into one er_reimburseamount record per calendar year its date range spans. For each year, the
 * existing record is found by employee, control company, expense item, currency and year. If found
 * it is loaded and updated, otherwise a new one is created. setPersonReimBillValue fills each
 * record: it copies same-named fields, computes that year's slice of period amounts through
 * ErApplyReimburseAmountUtil, and sets the key and source fields. Updated and new records are
 * saved in two batches, then the bill's status is set to 'I' and the bill is saved.
 */
package kd.fi.er.opplugin.web.reimctl.apply;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.constant.ErExpenseItemConstant;

/**
 * desc: 额度申请单，生成员工费用额度数据
 * 
 */
@Deprecated
public class ErTransformPersonReimOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(ErTransformPersonReimOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The loaded fields cover both what the bill supplies and the period, flag and source
		// fields that the copy step and setPersonReimBillValue read.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("applier");
		fieldKeys.add("company");
		fieldKeys.add("currency");
		fieldKeys.add("org");
		fieldKeys.add("billstatus");
		fieldKeys.add("headexpenseitem");
		fieldKeys.add("headexpenseitem.reimburseamountctlmethod");
		fieldKeys.add("approveamount");
		fieldKeys.add("effectivedate");
		fieldKeys.add("duedate");
		fieldKeys.add("reimbursecontrolcomany");
		fieldKeys.add("wbsrcbilltype");
		fieldKeys.add("wbsrcbillid");
		fieldKeys.add("employee");
		fieldKeys.add("expenseitem");
		fieldKeys.add("dept");
		fieldKeys.add("dateyear");
		fieldKeys.add("auditstatus");
		fieldKeys.add("totalamount");
		fieldKeys.add("auditdate");
		fieldKeys.add("auditor");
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
		fieldKeys.add("amountchangeflag");
		fieldKeys.add("quarterchangeflag");
		fieldKeys.add("amounttype");
	}

	/**
	 * 设置目标单据的值
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject bill : e.getDataEntities()) {
			logger.info("额度申请单,生成个人额度表,开始");
			// The applier comes from the bill's employee field, and the control company from
			// reimbursecontrolcomany. The same values key the lookup below and are written onto
			// each record.
			DynamicObject applier = (DynamicObject) bill.get("employee");
			DynamicObject company = (DynamicObject) bill.get("reimbursecontrolcomany");
			DynamicObject headexpenseitem = (DynamicObject) bill.get("headexpenseitem");
			DynamicObject currency = (DynamicObject) bill.get("currency");

			Date effectiveDate = (Date) bill.get("effectivedate");
			Date dueDate = (Date) bill.get("duedate");
			int yearAf = ErApplyReimburseAmountUtil.getYear(effectiveDate);
			int yearDue = ErApplyReimburseAmountUtil.getYear(dueDate);

			// Example: effective in November, due in March of the next year gives yearNum 1 and
			// two records. Submit validation rejects a due date before the effective date, so
			// yearNum is normally zero or more.
			int yearNum = yearDue - yearAf; // 跨年数量

			// 跨越的每个年份都需要生成

			List<DynamicObject> personReimBillCollection = Lists.newArrayListWithExpectedSize(yearNum + 1);
			List<DynamicObject> personReimBillCollectionAddNew = Lists.newArrayListWithExpectedSize(yearNum + 1);

			for (int y = 0; y <= yearNum; y++) {
				int currYear = yearAf + y;

				QFilter qf = new QFilter("employee", "=", applier.getPkValue());
				qf.and(new QFilter("company", "=", company.getPkValue()));
				qf.and(new QFilter("expenseitem", "=", headexpenseitem.getPkValue()));
				qf.and(new QFilter("currency", "=", currency.getPkValue()));
				// Unlike the submit check, this lookup ignores auditstatus. Any existing record
				// for the year is updated in place instead of a second one being added.
				qf.and(new QFilter("dateyear", "=", String.valueOf(currYear)));
				DynamicObject dB_PersonReimDym_id = QueryServiceHelper.queryOne("er_reimburseamount", "id",
						qf.toArray());

				// 已存在则加载后更新，否则新建
				if (dB_PersonReimDym_id != null) {
					// queryOne returned only the id, so the full record is loaded before its
					// fields can be changed and saved.
					DynamicObject dB_PersonReimDym = BusinessDataServiceHelper.loadSingle(
							Long.valueOf(dB_PersonReimDym_id.getLong("id")), "er_reimburseamount");
					// y and yearNum tell the helper which slice of months belongs to this year of
					// the range.
					setPersonReimBillValue(bill, dB_PersonReimDym, y, yearNum, currYear);
					personReimBillCollection.add(dB_PersonReimDym);

				} else {
					DynamicObject personReimBill = BusinessDataServiceHelper.newDynamicObject("er_reimburseamount");
					setPersonReimBillValue(bill, personReimBill, y, yearNum, currYear);
					personReimBillCollectionAddNew.add(personReimBill);
				}
			}
			// Records that were updated and records that were newly created are saved in separate
			// calls.
			if (personReimBillCollection != null && personReimBillCollection.size() > 0) {
				logger.info("额度申请单,生成个人额度表,更新的数据:" + SerializationUtils.toJsonString(personReimBillCollection));
				SaveServiceHelper.save(personReimBillCollection.toArray(new DynamicObject[personReimBillCollection.size()]));
			}
			if (personReimBillCollectionAddNew != null && personReimBillCollectionAddNew.size() > 0) {
				logger.info("额度申请单,生成个人额度表,追加的数据:" + SerializationUtils.toJsonString(personReimBillCollectionAddNew));
				SaveServiceHelper.save(personReimBillCollectionAddNew.toArray(new DynamicObject[personReimBillCollectionAddNew.size()]));
			}
			logger.info("额度申请单,生成个人额度表,结束");
			// The status is set only after both record saves, and then the bill itself is saved
			// within the same transaction.
			bill.set("billstatus", 'I');
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}
	}

	/**
	 * Fills one yearly record from the bill. Callers pass the year's offset y, the total span
	 * yearNum and the calendar year, and this method narrows the months to that year's part of the
	 * range.
	 */
	private void setPersonReimBillValue(DynamicObject bill, DynamicObject personReimBill, int y, int yearNum,
			int currYear) {
		DynamicObject applier = (DynamicObject) bill.get("employee");
		DynamicObject headexpenseitem = (DynamicObject) bill.get("headexpenseitem");
		DynamicObject org = (DynamicObject) bill.get("org");
		Date effectiveDate = (Date) bill.get("effectivedate");
		Date dueDate = (Date) bill.get("duedate");
		BigDecimal approveamount = (BigDecimal) bill.get("approveamount");
		String controlmethod = (String) headexpenseitem.get("reimburseamountctlmethod");
		DynamicObject company = (DynamicObject) bill.get("reimbursecontrolcomany");

		int monthAf = ErApplyReimburseAmountUtil.getMonth(effectiveDate);
		int monthDue = ErApplyReimburseAmountUtil.getMonth(dueDate);

		// The first year starts at the effective month, the last year ends at the due month, and
		// any middle year covers months 1 to 12. Example: November to March gives months 11 to 12,
		// then months 1 to 3.
		if (y != 0) {// 第一年按照现有的值，其他年从1开始
			monthAf = 1;
		}
		if (y != yearNum) {// 最后一年之外都到12月为止
			monthDue = 12;
		}

		// 额度申请单与个人额度表的同名字段直接复制
		DataEntityPropertyCollection applyCtlProps = bill.getDynamicObjectType().getProperties();// 获取额度申请单所有的字段属性
		DataEntityPropertyCollection personReimProps = personReimBill.getDynamicObjectType().getProperties(); // 获取个人额度表所有的字段属性
		// Copies every bill field whose name matches a record field, ignoring case. Names starting
		// with month or quarter, totalamount, and any name containing "id" are left out. The
		// period amounts and the total are computed below instead.
		applyCtlProps.forEach(applyCtlProp -> {
			String applyCtlPropName = applyCtlProp.getName();
			personReimProps.forEach(personReimProp -> {
				String personReimPropName = personReimProp.getName();
				if (personReimPropName.equalsIgnoreCase(applyCtlPropName)
						&& !applyCtlPropName.equalsIgnoreCase("id") && !applyCtlPropName.startsWith("month")
						&& !applyCtlPropName.startsWith("quarter") && !applyCtlPropName.equalsIgnoreCase("totalamount")
						&& !applyCtlPropName.contains("id") && !personReimPropName.contains("id")
						&& !personReimPropName.equalsIgnoreCase("id")) {
					personReimBill.set(personReimPropName, bill.get(applyCtlPropName));
				}
			});
		});

		// 下面的值，需要额外进行设置
		if (controlmethod.equalsIgnoreCase(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())
				|| controlmethod.equalsIgnoreCase(ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue())) {
			// currYear is passed as both start and end year, so the util makes a single pass over
			// the already narrowed months. The sum then sets the total. Example: 100 in months 11
			// and 12 gives 200.
			ErApplyReimburseAmountUtil.calculateMonthAmount(monthAf, monthDue, currYear, currYear, approveamount,
					personReimBill);
			ErApplyReimburseAmountUtil.sumMonthAmount(personReimBill);
		}

		// Quarterly records get their total from the filled quarters. Two quarters at 100 give
		// 200.
		if (controlmethod.equalsIgnoreCase(ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue())) {
			ErApplyReimburseAmountUtil.calculateQuarterAmount(monthAf, monthDue, currYear, currYear, approveamount,
					personReimBill);
			ErApplyReimburseAmountUtil.sumQuarterAmount(personReimBill);
		}

		// Yearly control sets only the total. The month and quarter fields of a new record keep
		// their defaults, and those of a loaded record keep what they already hold.
		if (controlmethod.equalsIgnoreCase(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue())) {
			ErApplyReimburseAmountUtil.calculateTotalAmount(approveamount, personReimBill);
		}

		// These assignments come after the field copy, so they override any value copied under the
		// same names. The company comes from the bill's control company, and the department from
		// its org.
		personReimBill.set("company", company); // 公司
		personReimBill.set("dateyear", String.valueOf(currYear)); // 年度
		personReimBill.set("employee", applier); // 申请人
		personReimBill.set("dept", org); // 部门
		personReimBill.set("expenseitem", headexpenseitem); // 费用项目
		// Both change flags are reset to false every time a record is written from a bill.
		personReimBill.set("amountchangeflag", false);
		personReimBill.set("quarterchangeflag", false);

		personReimBill.set("wbsrcbilltype", "er_reimctlapplybill"); // 来源单据类型
		// Links the record back to the bill that produced it.
		personReimBill.set("wbsrcbillid", bill.getPkValue()); // 来源单据id
		// Status '1' is the value the submit validator's duplicate query looks for.
		personReimBill.set("auditstatus", '1');
	}
}
