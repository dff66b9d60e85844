/*
 * Submit-time validator for quota application bills. For each bill it first clears the cost
 * department and cost company. It rejects the bill when the due date is before the effective date.
 * It also rejects the bill when an audited er_reimburseamount record already exists for the same
 * employee, control company, expense item, currency and effective-date year. onPreparePropertys
 * lists the bill fields that the validator reads or clears.
 */
package kd.fi.er.opplugin.web.reimctl.apply;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * desc: 额度申请单，提交校验
 * 
 */
@Deprecated
public class ErApplyReimburseSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("effectivedate");
		fieldKeys.add("duedate");
		fieldKeys.add("costdept");
		fieldKeys.add("costcompany");
		fieldKeys.add("employee");
		fieldKeys.add("reimbursecontrolcomany");
		fieldKeys.add("headexpenseitem");
		fieldKeys.add("currency");
		fieldKeys.add("company");
		fieldKeys.add("expenseitem");
		fieldKeys.add("dateyear");
		fieldKeys.add("auditstatus");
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

					// 每次提交数据后，清空成本部门、成本公司
					bill.set("costdept", null);
					bill.set("costcompany", null);

					Date effectiveDate = (Date) bill.get("effectivedate");
					Date dueDate = (Date) bill.get("duedate");
					// A bill whose due date is before its effective date skips its remaining
					// checks; later bills in the batch are still checked.
					if (dueDate.before(effectiveDate)) {
						addErrorMessage(billEntity, ResManager.loadKDString("截止日期不能小于生效日期。",
								"ErApplyReimburseSubmitOp_0", "fi-er-opplugin", new Object[0]));
						continue;
					}

					DynamicObject applier = (DynamicObject) bill.get("employee");
					DynamicObject company = (DynamicObject) bill.get("reimbursecontrolcomany");
					DynamicObject headexpenseitem = (DynamicObject) bill.get("headexpenseitem");
					DynamicObject currency = (DynamicObject) bill.get("currency");
					int yearAf = ErApplyReimburseAmountUtil.getYear(effectiveDate);
					// 是否已经存在重复的个人额度数据
					if (applier != null && company != null && headexpenseitem != null && currency != null) {
						QFilter qf = new QFilter("employee", "=", applier.getPkValue());
						qf.and(new QFilter("company", "=", company.getPkValue()));
						qf.and(new QFilter("expenseitem", "=", headexpenseitem.getPkValue()));
						qf.and(new QFilter("currency", "=", currency.getPkValue()));
						// dateyear is compared as the year's string form. Only the effective year
						// is checked, even when the bill's date range reaches into later years.
						qf.and(new QFilter("dateyear", "=", String.valueOf(yearAf)));
						// Only records with audit status '1' count as duplicates.
						// ErTransformPersonReimOp writes that status into every record it creates
						// or updates.
						qf.and(new QFilter("auditstatus", "=", Character.valueOf('1')));
						DynamicObject dB_PersonReimDym_id = QueryServiceHelper.queryOne("er_reimburseamount", "id",
								qf.toArray());
						if (dB_PersonReimDym_id != null) {
							addErrorMessage(billEntity,
									ResManager.loadKDString("当前申请人额度已存在。",
											"ErApplyReimburseSubmitOp_1", "fi-er-opplugin", new Object[0]));
							continue;
						}
					}
				}
			}
		});
	}
}
