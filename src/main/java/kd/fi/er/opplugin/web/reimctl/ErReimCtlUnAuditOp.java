/*
 * Validates and carries out the unaudit of reimbursement quota records, then resets the records
 * they were adjusted from. onPreparePropertys loads the fields that the later steps read. The
 * validator checks the whole batch with one query for downstream adjustments and one parameter
 * lookup per set of companies, then checks each record by year, by downstream adjustment and, for
 * companies with limit control on, by whether any of the quota has been used.
 * beginOperationTransaction marks the records unaudited and stamps the current user and time.
 * endOperationTransaction then loads each er_reimctl_modify source record and sets its auditStatus
 * back.
 */
package kd.fi.er.opplugin.web.reimctl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 额度反审核
 */
public class ErReimCtlUnAuditOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(ErReimCtlUnAuditOp.class);
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> keys = e.getFieldKeys();
		keys.add("amounttype");
		keys.add("company");
		keys.add("dept");
		keys.add("employee");
		keys.add("expenseitem");
		keys.add("employee");
		keys.add("currency");
		keys.add("dateyear");
		keys.add("auditStatus");
		keys.add("auditor");
		keys.add("modifier");
		keys.add("modifytime");

		// The source id and type are read in wbSrcBill after the transaction to find which source
		// records to update.
		keys.add("wbsrcbillid");//来源单据ID
		keys.add("wbsrcbilltype");//来源单据类型

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] extDataEntities = getDataEntities();

				// 获取当前年份
				LocalDate localDate = LocalDate.now();
				// With the current year Y, a record for year Y or Y-1 passes the year check, and
				// one for Y-2 or earlier is rejected.
				int currentYear = localDate.getYear();

				// 单据上存在下游单据id，不允许反审核
				// 获取单据ID集合
				Set<Object> pks = Arrays.stream(extDataEntities).map(d -> d.getDataEntity().getPkValue())
						.collect(Collectors.toSet());
				// A record counts as having a downstream adjustment when an er_reimburseamount row
				// of source type er_reimctl_modify points back at its id. One query covers the
				// whole batch.
				QFilter wbsrcbilltypeFilter = new QFilter("wbsrcbilltype", "=", "er_reimctl_modify");
				Set<Long> existIds = QueryServiceHelper.query("er_reimburseamount", "wbsrcbillid",
								new QFilter[] {new QFilter("wbsrcbillid", "in", pks), wbsrcbilltypeFilter})
						.stream().map(r -> r.getLong("wbsrcbillid")).collect(Collectors.toSet());

				// 组织未启用报销限额的跳过校验
				Set<Long> companyIds = Arrays.stream(extDataEntities)
						.map(d -> (Long) d.getDataEntity().getDynamicObject("company").getPkValue())
						.collect(Collectors.toSet());
				// Keeps the companies whose isreimburselimitcontrol parameter is false. Their
				// records still get the year and downstream checks but skip the quota usage check.
				Set<Long> notCtlReimCompanys = SystemParamterUtil
						.getBoolParamResults(Lists.newArrayList(companyIds), "isreimburselimitcontrol").entrySet()
						.stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
				if (CollectionUtils.isNotEmpty(notCtlReimCompanys)) {
					log.info("当前{}组织没有启用额度控制", notCtlReimCompanys);
				}
				// The same code list "1","2","3" is passed below as both the dept and the employee
				// control-bill list.
				List<String> deptCltList = new ArrayList<>();
				deptCltList.add("1");
				deptCltList.add("2");
				deptCltList.add("3");
				for (ExtendedDataEntity extDataEntity : extDataEntities) {
					DynamicObject obj = extDataEntity.getDataEntity();
					// 只有今年和上一年的额度记录允许反审核
					String dateyear = obj.getString("dateyear");
					// parseInt throws NumberFormatException if dateyear is empty or not numeric.
					int year = Integer.parseInt(dateyear);
					if (year < currentYear - 1) {
						this.addErrorMessage(extDataEntity,
								ResManager.loadKDString("只有今年和上一年的额度记录允许反审核。", "ErReimCtlUnAuditOp_0",
										"fi-er-opplugin", new Object[0]));
						continue;
					}

					// 下游存在调整的额度数据，不允许进行反审核。
					if (existIds.contains((Long) obj.getPkValue())) {
						this.addErrorMessage(extDataEntity,
								ResManager.loadKDString("下游存在调整的额度数据，不允许进行反审核。", "ErReimCtlUnAuditOp_1",
										"fi-er-opplugin", new Object[0]));
						continue;
					}

					// After this point only companies with limit control reach the quota mode
					// lookup and the used-amount query.
					if (notCtlReimCompanys.contains(ErCommonUtils.getPk(obj.getDynamicObject("company")))) {
						continue;
					}

					// 组装参数
					QuotaAmountBO reimAmountBO = new QuotaAmountBO();
					reimAmountBO.setCompanyId(ErCommonUtils.getPk(obj.getDynamicObject("company")));
					reimAmountBO.setDeptCtlBill(deptCltList);
					reimAmountBO.setEmpCtlBill(deptCltList);
					// 组织1月1日到12月31日中已占用的报销金额
					LocalDate startDate = LocalDate.of(year, 1, 1);
					LocalDate endDate = LocalDate.of(year, 12, 31);
					reimAmountBO.setHappenDatePeriod(new LocalDate[] {startDate, endDate});
					// The expense item must be set on the BO before the factory call, because the
					// factory picks the control mode from the BO. A null mode means no rule
					// matches, and the record is rejected.
					QuotaCtrlUtil.genQuotaExpItem(reimAmountBO, ErCommonUtils.getPk(obj.getDynamicObject("expenseitem")));
					QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);

					if (quotaCtrlMode == null) {
						// 反审核时，如果没有对应的额度控制规则，就不允许反审核
						this.addErrorMessage(extDataEntity,
								ResManager.loadKDString("请检查该额度对应费用项目的“额度控制”选项是否匹配额度控制类型。",
										"ErReimCtlUnAuditOp_2", "fi-er-opplugin", new Object[0]));
						continue;
					}

					String amountType = obj.getString("amounttype");
					// An amounttype of "1" scopes the quota to the employee; any other value, null
					// included, scopes it to the department, and each uses its own company
					// currency parameter.
					if (StringUtils.equals(amountType, "1")) {
						// 个人类型
						reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(obj.getDynamicObject("employee")));

						// 额度币别，反审核时按照单据币别获取参数设定：核算币种/本位币
						String personCtlCurrency = SystemParamterUtil
								.getPersonCtlCurrency(ErCommonUtils.getPk(obj.getDynamicObject("company")));
						// The record's own currency id is passed for both currency arguments.
						QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtlCurrency,
								ErCommonUtils.getPk(obj.getDynamicObject("currency")),
								ErCommonUtils.getPk(obj.getDynamicObject("currency")));
					} else {
						reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(obj.getDynamicObject("dept")));

						// 额度币别，反审核时按照单据币别获取参数设定：核算币种/本位币
						String deptCtrlCurrency = SystemParamterUtil
								.getDeptCtlCurrency(ErCommonUtils.getPk(obj.getDynamicObject("company")));
						QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency,
								ErCommonUtils.getPk(obj.getDynamicObject("currency")),
								ErCommonUtils.getPk(obj.getDynamicObject("currency")));
					}
					// 获取报销已使用金额；
					BigDecimal usedResult = quotaCtrlMode.getReimedAmount(reimAmountBO);
					// Only a used amount above zero blocks the unaudit; zero or a negative total
					// lets it through. This is the last check, so no continue follows it.
					if (usedResult.compareTo(BigDecimal.ZERO) > 0) {
						this.addErrorMessage(extDataEntity,
								ResManager.loadKDString("该额度记录已被单据使用，不允许进行反审核。",
										"ErReimCtlUnAuditOp_3", "fi-er-opplugin", new Object[0]));
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 设置审核人/修改人
		DynamicObject[] dataEntities = e.getDataEntities();
		RequestContext requestContext = RequestContext.get();
		for (DynamicObject dataEntity : dataEntities) {
			// Each record in the batch is set unaudited, and the current user is recorded as both
			// auditor and modifier.
			dataEntity.set("auditStatus", "0");
			dataEntity.set("auditor", requestContext.getUserId());
			dataEntity.set("modifier", requestContext.getUserId());
			dataEntity.set("modifytime", new Date());
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// wbSrcBill runs after the base handling, within the end-of-transaction step.
		super.endOperationTransaction(e);
		this.wbSrcBill(e);
	}

	// 处理来源单据
	private void wbSrcBill(EndOperationTransactionArgs e) {
		// 获取数据
		DynamicObject[] dataEntities = e.getDataEntities();
		// 来源单据id集合
		Set<Long> srcBillIds = new HashSet<>();
		// Only records whose source type is er_reimctl_modify add a source id. A null or 0 id is
		// skipped, and the set drops duplicate ids.
		for (DynamicObject bill : dataEntities) {
			// 获取单据类型
			String srcType = (String) bill.get("wbsrcbilltype");
			if ("er_reimctl_modify".equals(srcType)) {
				Long srcId = (Long) bill.get("wbsrcbillid");
				if (srcId == null || srcId == 0) {
					continue;
				}
				srcBillIds.add(srcId);
			}
		}

		// Source records are loaded from the same entity type as the records being unaudited, with
		// only id and auditStatus. Each one gets auditStatus '1' and is saved in a single call.
		if (srcBillIds.size() > 0) {
			// 查询、修改来源单据
			QFilter qf = new QFilter("id", "in", srcBillIds);
			DynamicObject[] bills = BusinessDataServiceHelper.load(this.billEntityType.getName(),
							"id,auditStatus", new QFilter[] {qf});
			for (int i = 0, len = bills.length; i < len; i++) {
				DynamicObject applyBill = bills[i];
				applyBill.set("auditStatus", '1');
			}

			// 保存来源单据
			SaveServiceHelper.save(bills);
		}
	}
}
