/*
 * Checks change bills raised against project applications so that the changed amount in local
 * currency never pushes a project bill's available amount below zero. Each bill in the batch is
 * handled on its own, and only apply-project entity types whose detail type is the change type are
 * examined. When the expense entries point to more than one distinct source bill number, every
 * referenced apply-project bill is queried and checked against the sum of its own entries.
 * Otherwise the bill's own available amount is checked against the total of all entries, unless
 * some entry's changed amount is already negative.
 */
package kd.fi.er.validator.publicbiz.bill.project;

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
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 立项提单校验
 */
public class ProjectBillValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(ProjectBillValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities != null && dataEntities.length > 0) {
			// The label lets the entry loop further down abandon the current bill and move
			// straight to the next one.
			nextBill: for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject bill = dataEntity.getDataEntity();
				if (ErEntityTypeUtils.isApplyProjectBill(bill.getDataEntityType().getName())) {
					String detailType = bill.getString("detailtype");// 业务类型
					if ("biztype_changebill".equals(detailType)) {
						DynamicObjectCollection expenseentry = bill.getDynamicObjectCollection("expenseentryentity");
						if (expenseentry != null && expenseentry.size() > 0) {
							// Counts distinct non-blank source bill numbers. Entries numbered A,
							// A, B and one blank give 2, which takes the per-source branch, while
							// A, A gives 1 and falls to the single-bill check.
							Long relationsize = bill.getDynamicObjectCollection("expenseentryentity").stream()
									.filter(o -> StringUtils.isNotBlank(o.getString("wbsrcbillno")))
									.map(o -> o.getString("wbsrcbillno")).distinct().count();
							// 关联多个来源单时，按来源立项单分别判断可用金额是否不够
							if (relationsize > 1) {
								// 判断是否关联立项单生成
								Long wbsrcbillid = ((DynamicObject) expenseentry.get(0)).getLong("wbsrcbillid");// 源单id
								String wbsrcbilltype = ((DynamicObject) expenseentry.get(0)).getString("wbsrcbilltype");// 源单类型
								// Only the first entry decides whether the entries came from
								// apply-project bills. If its source id is zero or its type
								// differs, a multi-source bill gets no amount check at all.
								if (wbsrcbillid != 0L && "er_applyprojectbill".equals(wbsrcbilltype)) {
									BigDecimal currexpenseamount = BigDecimal.ZERO;
									BigDecimal availableAmount = BigDecimal.ZERO;
									Set<Long> idList = expenseentry.stream()
											.map(exp -> exp.getLong("wbsrcbillid"))
											.collect(Collectors.toSet());
									if (idList != null && idList.size() > 0) {
										DynamicObjectCollection applyprojectList = QueryServiceHelper
												.query("er_applyprojectbill", "id,availableamount,billno",
														new QFilter[] { new QFilter("id", "in", idList) });
										if (applyprojectList != null && applyprojectList.size() > 0) {
											for (DynamicObject applyproject : applyprojectList) {
												availableAmount = applyproject.getBigDecimal("availableamount");
												// Sums currexpenseamount over the entries whose
												// source id matches this project bill. With an
												// available amount of 100 and entries of -60 and
												// -50, the sum is -110, and -110 plus 100 is -10, so
												// an error names that bill.
												currexpenseamount = expenseentry.stream()
														.filter(m -> m.getLong("wbsrcbillid") == applyproject.getLong("id"))
														.map(n -> n.getBigDecimal("currexpenseamount"))
														.reduce(BigDecimal.ZERO, BigDecimal::add);
												logger.info("---availableAmount---" + availableAmount
														+ "---currexpenseamount---" + currexpenseamount);
												if (currexpenseamount.add(availableAmount).compareTo(BigDecimal.ZERO)
														< 0) {
													addErrorMessage(
															dataEntity,
															String.format(ResManager.loadKDString(
																	"变更金额本位币合计不允许超出立项单“%1$s”可用金额。",
																	"RelationContractAmountValidator_5",
																	"fi-er-opplugin", new Object[0]),
																  applyproject.get("billno")));
												}
											}
										}
									}
								}
							} else {//判断可用金额是否不够
								// 如有分录变更后金额为负，直接通过
								for (DynamicObject exp : expenseentry) {
									if (exp.getBigDecimal("expenseamount")
											.add(exp.getBigDecimal("entrychangeableamount"))
											.compareTo(BigDecimal.ZERO) < 0) {
										// Skips only this bill; the rest of the batch is still
										// validated.
										continue nextBill;
									}
								}
								// Takes the entries' currexpenseamount total from AmountUtils and
								// checks it against the change bill's own available amount, not
								// against a queried source bill.
								BigDecimal currexpenseamount = AmountUtils.getEntryAmount(expenseentry,
										"currexpenseamount");
								BigDecimal availableamount = bill.getBigDecimal("availableamount");
								// This branch has at most one distinct non-blank source number, so
								// the first entry's number names the project bill in the message.
								String billno = ((DynamicObject) expenseentry.get(0)).getString("wbsrcbillno");
								// 判断可用金额是否不够
								if (currexpenseamount.add(availableamount).compareTo(BigDecimal.ZERO) < 0) {
									addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
											"变更金额本位币合计不允许超出立项单“%1$s”可用金额。", "RelationContractAmountValidator_5",
											"fi-er-opplugin", new Object[0]), billno));
								}
							}
						}
					}
				}

			}
		}

	}

}
