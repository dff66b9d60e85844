/*
 * On submit, reports payment-entry rows whose account number belongs to an abnormal bank account
 * or a disabled payee. needVerify decides which bills are checked. For those bills, validate
 * groups the referenced settlement-org or payer keys by payer type and loads the related records
 * once per type. It then collects the account numbers whose status fails and reports the 1-based
 * row numbers whose payeraccount matches.
 */
package kd.fi.er.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.PayerTypeEnum;

/**
 * 
 * <p>提交时候校验 是否存在禁用的收款账号</p>
 *
 */
public class PayeraccountSubmitValidator extends AbstractValidator {
	
	/**
	 * Only these two payer types are collected. Rows of any other type are only entered into the
	 * row-to-account map.
	 */
	public static final Set<PayerTypeEnum> validaRange;
	
	static {
		validaRange = new HashSet<>(2);
		validaRange.add( PayerTypeEnum.PAYER);
		validaRange.add( PayerTypeEnum.CASORG);
	}
	
	/**
	 * 
	 * <p>判断本单据是否需要进行校验(是否有付款账号)</p>
	 */
	private boolean needVerify(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();
		// A bill type without an accountentry property has no payment rows, so it is not checked.
		IDataEntityProperty dtp = ( (IDataEntityProperty) bill.getDataEntityType().getProperties().get("accountentry"));
		if (dtp == null) {
			// 本单据没有分录信息
			return false;
		}
		String entityId = bill.getDataEntityType().getName();
		// Repayment and checking-pay bills are never checked. A trip request bill is checked only
		// when its isloan flag is true. Every other bill with payment rows is checked.
		if ((ErEntityTypeUtils.isRepaymentBill(entityId)) || (ErEntityTypeUtils.isCheckingpayBill(entityId))) {
			return false;
		}else if(ErEntityTypeUtils.isTripReqBill(entityId)){
			return bill.getBoolean("isloan");
		}
		return true;
	}
	
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject bill = dataEntity.getDataEntity();
			if (!needVerify(dataEntity)) {
				continue;
			}
			
			DynamicObjectCollection accountEntry = bill.getDynamicObjectCollection("accountentry");
			// 为了后面批量查询, 先记录每种类型的唯一信息
			Map<PayerTypeEnum, Set<Long>> record = new HashMap<>(accountEntry.size());
			// 单子分录与付款账号的关系 key是分录行号, value是付款账号
			Map<Integer, String> indexAndPayAcc = new HashMap<>(accountEntry.size());
			
			for (int i = 0 ; i < accountEntry.size() ; i ++) {
				DynamicObject row = accountEntry.get(i);
				// 对于单据的每一行的付款账号,都需要根据付款类型去获取付款类型的标识,然后去判断状态
				PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(row.getString("payertype"));
				if (payerTypeEnum != null && validaRange.contains(payerTypeEnum)) {
					Set<Long> pks = record.get(payerTypeEnum);
					// The set is created on the first row of a type and stored by the put below.
					// Later rows of that type add to the same set.
					if (pks == null) {
						pks = new HashSet<>();
					}
					// Stays 0 only if neither branch matches, which the validaRange filter above
					// rules out.
					Long pk = 0L;
					if (payerTypeEnum.compareTo(PayerTypeEnum.CASORG) == 0) {
						pk = ErCommonUtils.getPk(row.getDynamicObject("casorg"));
					} else if (payerTypeEnum.compareTo(PayerTypeEnum.PAYER) == 0) {
						pk = ErCommonUtils.getPk(row.getDynamicObject("payer"));
					}
					pks.add(pk);
					record.put(payerTypeEnum, pks);
				}
				
				// 记录下行号与付款账号对应关系
				indexAndPayAcc.put(i + 1, row.getString("payeraccount"));
			}
			
			if (!record.isEmpty()) {
				for (PayerTypeEnum payerTypeEnum : validaRange) {
					Set<Long> pks = record.get(payerTypeEnum);
					if (pks != null && !pks.isEmpty()) {
						// 此集合存放的是 关联的基础资料状态异常的付款账号
						Set<String> uncorrectNumbers = null;
						if (payerTypeEnum.compareTo(PayerTypeEnum.CASORG) == 0) {
							// For settlement orgs, loads the bank accounts of the referenced
							// companies. It keeps the account numbers whose acctstatus is anything
							// other than "normal".
							DynamicObject[] load = BusinessDataServiceHelper.load("am_accountbank", "bankaccountnumber,acctstatus", new QFilter[] {new QFilter("company", "in", pks)});
							uncorrectNumbers = Arrays.stream(load).filter(e->!"normal".equals(e.getString("acctstatus"))).map(e->e.getString("bankaccountnumber")).collect(Collectors.toSet());
						}
						if (payerTypeEnum.compareTo(PayerTypeEnum.PAYER) == 0) {
							// For payers, loads the payee records by id and keeps the accounts
							// whose enable flag is false.
							DynamicObject[] load = BusinessDataServiceHelper.load("er_payeer", "payeraccount,enable", new QFilter[] {new QFilter("id", "in", pks)});
							uncorrectNumbers = Arrays.stream(load).filter(e->!e.getBoolean("enable")).map(e->e.getString("payeraccount")).collect(Collectors.toSet());
						}
						if (uncorrectNumbers != null && !uncorrectNumbers.isEmpty()) {
							Set<String> finalUncorrectNumbers = uncorrectNumbers;
							// Row numbers whose payeraccount is in the failing set. For example,
							// rows 2 and 5 with a failing number give [2, 5].
							List<Integer> indexs = indexAndPayAcc.entrySet().stream().filter(
									entrySet -> finalUncorrectNumbers.contains(entrySet.getValue())
							).map(Map.Entry::getKey).collect(Collectors.toList());
							if (!indexs.isEmpty()) {
								String msg = null;
								// A single row prints as "3". Several rows print through
								// List.toString as "[2, 5]". Each payer type can add its own
								// message, so a bill can get up to two.
								if (indexs.size() == 1) {
									msg = String.format(ResManager.loadKDString("收款信息第%1$s行收款银行账号不可用，请修改后再提交。", "PayeraccountSubmitValidator_0", "fi-er-opplugin", new Object[0]), indexs.get(0));
								}else {
									msg = String.format(ResManager.loadKDString("收款信息第%1$s行收款银行账号不可用，请修改后再提交。", "PayeraccountSubmitValidator_0", "fi-er-opplugin", new Object[0]), indexs);
								}
								addErrorMessage(dataEntity, msg);
							}
						}
					}
				}
			}
		}
	}
}
