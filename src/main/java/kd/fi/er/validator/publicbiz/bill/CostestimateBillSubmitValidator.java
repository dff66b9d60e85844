/*
 * Checks, on submit of cost estimate bills, that the amounts drawn from each linked
 * project-approval bill stay within that bill's available amount. The check runs only when the
 * bill has expense rows, its entity type is a cost estimate bill, and the apply-project-bill
 * relation setting equals "2". The first expense row's source fields decide whether the bill is
 * linked to er_applyprojectbill. The approved amounts of all rows pointing at one source bill are
 * summed, and one error per source bill whose sum exceeds its queried availableamount is added.
 */
package kd.fi.er.validator.publicbiz.bill;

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

public class CostestimateBillSubmitValidator extends AbstractValidator {

	private final static Log logger = LogFactory.getLog(CostestimateBillSubmitValidator.class);
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {

				DynamicObject bill = dataEntity.getDataEntity();
				// 费用承担分录
				DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentryentity");

				// The entity-type name check keeps this validator from acting on other bill types
				// that have an expenseentryentity.
				if(expenseEntrys != null && !expenseEntrys.isEmpty() && ErEntityTypeUtils.isCostEstimateBill(bill.getDataEntityType().getName()))
				{
					String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
					if(expenseEntrys != null && !expenseEntrys.isEmpty() && "2".equals(applyprojectbillRelated))
					{
						// 来源立项单
						Long wbsrcbillid = expenseEntrys.get(0).getLong("wbsrcbillid");
						String wbsrcbilltype = expenseEntrys.get(0).getString("wbsrcbilltype");
						if (wbsrcbillid != 0 && "er_applyprojectbill".equals(wbsrcbilltype)) {

							BigDecimal payAmount = BigDecimal.ZERO;
							BigDecimal availableamount = BigDecimal.ZERO;
							// The set removes duplicate source ids, so each project bill is
							// queried and reported at most once.
							Set<Long> idList = expenseEntrys.stream().map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
							if (idList != null && idList.size() > 0) {
								DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill",
										"id,nonpayamount,notpayamount,billno,availableamount",
										new QFilter[] {
												new QFilter("id", "in", idList)
										});
								for (DynamicObject applyproject : applyprojectList) {
									availableamount = applyproject.getBigDecimal("availableamount");
									// Rows are grouped by source id; rows of 300 and 500 against a
									// project with availableamount 700 sum to 800, which exceeds
									// 700 and adds an error naming that project's billno.
									payAmount = expenseEntrys.stream().filter(m -> m.getLong("wbsrcbillid") == applyproject.getLong("id"))
											.map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add);

									logger.info("---availableamount---"+availableamount+"---payAmount---"+payAmount);
									if (payAmount.compareTo(availableamount) > 0) {
										this.addErrorMessage(dataEntity, String.format(
												ResManager.loadKDString("立项单“%1$s”关联的申请金额合计不允许超出该立项单可用金额。",
														"RelationContractAmountValidator_2", "fi-er-opplugin"),
												applyproject.get("billno")));
									}
								}
							}
						}
					}
				}
		}
	}
}
