/*
 * Checks the invoices on each bill against the billing-pool settings of their accounting org and
 * reports overdue or cross-year reimbursement. validate reads an option flag once, then a
 * caller-supplied function turns each entity into argument records. validateOver looks up the
 * org's pool config per record and hands qualifying records to checkOver. checkOver compares the
 * invoice date with a look-back period and a cross-year cutoff. addTip reports a finding as an
 * error under strict control or a warning under tip control.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import com.google.common.collect.ArrayListMultimap;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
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
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

public class BillingPoolControlValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(BillingPoolControlValidator.class);
	/**
	 * Supplied by the caller; maps one bill entity to the invoice records to check, and every
	 * returned record is examined.
	 */
	private Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> function;

	public BillingPoolControlValidator(
			Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> function) {
		super();
		this.function = function;
	}

	public static class BillingPoolControlValidatorArgs {
		private Long accountOrg;
		private Date invoiceDate;
		private String invoiceNo;
		private Long billingId;
		private boolean ismutilreimburse;
		public BillingPoolControlValidatorArgs(Long accountOrg, Date invoiceDate, String invoiceNo,
				Long billingId, boolean ismutilreimburse) {
			super();
			this.accountOrg = accountOrg;
			this.invoiceDate = invoiceDate;
			this.invoiceNo = invoiceNo;
			this.billingId = billingId;
			this.ismutilreimburse = ismutilreimburse;
		}
		public String getInvoiceNo() {
			return invoiceNo;
		}
		public Date getInvoiceDate() {
			return invoiceDate;
		}
		public Long getAccountOrg() {
			return accountOrg;
		}
		public Long getBillingId() {
			return billingId;
		}
		public boolean isIsmutilreimburse() {
			return ismutilreimburse;
		}
		public void setIsmutilreimburse(boolean ismutilreimburse) {
			this.ismutilreimburse = ismutilreimburse;
		}
		
	}

	/**
	 * @see 已经做过一次校验了，不需要再校验了
	 */
	private boolean hadCheckOverValidator = false;

	@Override
	public void validate() {
		ExtendedDataEntity[] billEntitys = this.getDataEntities();
		// The flag is set only when the option variable is the exact text "true"; an absent
		// variable defaults to the empty string and leaves checking on.
		hadCheckOverValidator = String.valueOf(true)
				.equals(this.getOption().getVariableValue("hadCheckOverValidator", ""));

		for (int i = 0; i < billEntitys.length; i++) {
			ExtendedDataEntity billEntity = billEntitys[i];
			validateOver(billEntity, this.function);
		}

	}

	/**
	 * Lazily built on first use and then kept for the validator's lifetime, so later calls reuse
	 * the first result.
	 */
	private ArrayListMultimap<Long, String> billingRelationMap = null;

	private List<Long> billingIds = null;

	private List<Long> getBillingIds(List<BillingPoolControlValidatorArgs> invoiceDateList) {
		if (billingIds == null) {
			// Keeps only records with a non-null, non-zero billing id that are not marked for
			// multiple reimbursement.
			billingIds = invoiceDateList.stream()
					.filter(v -> v.getBillingId() != null && !v.getBillingId().equals(0L)
							&& !v.ismutilreimburse)
					.map(v -> v.getBillingId()).collect(Collectors.toList());
		}
		return billingIds;
	}

	private ArrayListMultimap<Long, String> queryBillingRelation(List<Long> billingIds) {
		if (billingRelationMap == null) {
			billingRelationMap = ArrayListMultimap.create();
			if (!billingIds.isEmpty()) {
				// One query over all ids; each voucher entry row comes back separately, so an id
				// can map to several relbills values, which the multimap keeps in order.
				DynamicObjectCollection query = QueryServiceHelper.query("er_billingpool",
						"id,voucherentity.relbills,voucherentity.relbillid",
						new QFilter[] { new QFilter("id", "in", billingIds) });
				if (!query.isEmpty()) {
					for (DynamicObject billingpool : query) {
						billingRelationMap.put(billingpool.getLong("id"),
								billingpool.getString("voucherentity.relbills"));
					}
				}
			}
		}
		return billingRelationMap;
	}

	private void validateOver(ExtendedDataEntity billEntity,
			Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> function) {

		List<BillingPoolControlValidatorArgs> invoiceDateList = function.apply(billEntity);
		for (int i = 0; i < invoiceDateList.size(); i++) {
			// The config is fetched per record by its accounting org, and only the first config
			// returned is used.
			List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils
					.queryPoolConfigs(invoiceDateList.get(i).getAccountOrg());
			if (!billingPoolConfigModels.isEmpty()) {
				BillingPoolConfigModel config = billingPoolConfigModels.get(0);
				// The overdue and cross-year checks apply only when the pool allows manual add or
				// import, and are skipped once the option flag says they already ran.
				if (config.canManualAdd() || config.canImport()) {
					if (!hadCheckOverValidator) {
						checkOver(billEntity, invoiceDateList, i, config);
					}
				}
			}
		}
	}

	private void checkOver(ExtendedDataEntity billEntity,
			List<BillingPoolControlValidatorArgs> invoiceDateList, int i,
			BillingPoolConfigModel config) {
		Date invoiceDate = invoiceDateList.get(i).getInvoiceDate();
		// Records without an invoice date are not checked at all.
		if (invoiceDate == null) {
			return;
		}
		// 获取控制级别
		String ctltype = config.getCtlType();
		int periodDay = config.getPeriod();

		LocalDateTime now = LocalDateTime.now();
		// With a period of 30 the cutoff is 30 days before now; toLocalDate drops the time, so the
		// cutoff is midnight of that day.
		LocalDateTime start = now.minusDays(periodDay);
		// Any other control type reports nothing.
		if ("STRICT_CONTROL".equals(ctltype) || "TIP_CONTROL".equals(ctltype)) {
			// 当前时间减去配置的期间天数,
			// 发票日期早于这个时间需要进行提示; LocalDate 转 Date
			Date startDate = ErCommonUtils.getDateFromLocalDate(start.toLocalDate());
			if (invoiceDate.compareTo(startDate) < 0) {
				addTip(billEntity, invoiceDateList.get(i).getInvoiceNo(), "overDue",ctltype);
			}
			// 跨年拦截逻辑,发票期间是否是上一年期间
			// 是否有跨年报销设置
			int currentYear = now.getYear();

			Calendar c = DateUtils.toCalendar(invoiceDate);
			int invoiceYear = c.get(Calendar.YEAR);
			// This return only skips the cross-year part; an overdue finding above has already
			// been reported.
			if (invoiceYear >= currentYear) {
				// 当前年的发票,不用跨年校验
				return;
			}
			// 允许跨年
			if (config.isCrossYear()) {
				int month = config.getUpToMonth();
				// The cutoff is the first day of the month after upToMonth: for 3 it is 1 April of
				// the current year, and for 12 month becomes 0 and the year advances, giving 1
				// January of next year.
				if (month == 12) {
					// 如果是截止月份为12月, 当前时间 需要加一年
					month = 0;
					currentYear = currentYear + 1;
				}
				LocalDateTime end = LocalDateTime.of(currentYear, month + 1, 1, 0, 0);
				if (now.isAfter(end)) {
					addTip(billEntity, invoiceDateList.get(i).getInvoiceNo(), "overMonth", ctltype);
				}

			} else {
				// 不允许属于跨年,则一定会拦截跨年的发票;
				addTip(billEntity, invoiceDateList.get(i).getInvoiceNo(), "overYear", ctltype);
			}
		}
	}

	/**
	 * Adds an error under STRICT_CONTROL or a warning under TIP_CONTROL; any other level adds
	 * nothing.
	 */
	private void addTip(ExtendedDataEntity billEntity, String ctltype, String message) {
		if ("STRICT_CONTROL".equals(ctltype)) {
			this.addErrorMessage(billEntity, message);
		}
		if ("TIP_CONTROL".equals(ctltype)) {
			this.addWarningMessage(billEntity, message);
		}
	}
	
	/**
	 * The type picks a localized template formatted with the invoice number, and the level decides
	 * between error and warning.
	 */
	private void addTip(ExtendedDataEntity billEntity, String invoiceNo, String type , String level) {
		String tip = "";
		switch(type) {
		case "overDue" :
			tip = ResManager.loadKDString("发票(%s)超期报销。", "BillingPoolSubmitValidator_3", "fi-er-opplugin");
			tip = String.format(tip, invoiceNo);
			break;
		case "overYear" :
			tip = ResManager.loadKDString("发票(%s)跨年报销。", "BillingPoolSubmitValidator_4", "fi-er-opplugin");
			tip = String.format(tip, invoiceNo);
			break;
		case "overMonth" :
			tip = ResManager.loadKDString("发票(%s)超截止月份报销。", "BillingPoolSubmitValidator_5", "fi-er-opplugin");
			tip = String.format(tip, invoiceNo);
			break;
		}
		// An unknown type leaves tip empty, so nothing is reported.
		if(StringUtils.isNotBlank(tip)) {
			if ("STRICT_CONTROL".equals(level)) {
				this.addErrorMessage(billEntity, tip);
			}
			if ("TIP_CONTROL".equals(level)) {
				// For warnings only, trailing full-width or ASCII full stops are removed before
				// the message is added.
				tip = tip.replaceAll("[。.]+$", "");
				this.addWarningMessage(billEntity, tip);
			}
		}
		
	}
}
