/*
 * Validates trip request bills against their travel orders for the current operate key, such as
 * unsubmit, unaudit, tripchange, closebill or invalidbtn. An extension registered under
 * FI_ER_TRIP_CHECKREQBILLCLOSE may answer first, and a true answer skips every default check for
 * that bill. The default path blocks on MEIYA orders, then on any order found in er_allorderbill
 * by bill number. For closebill it loads the five order types and lets isCloseable decide, and it
 * may mark the orders reimbursed and approved. It then applies unsubmit status rules that depend
 * on a company parameter. For closebill, the loaded orders are saved at the end.
 */
package kd.fi.er.validator.trip.dailybiz;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.fi.er.extpoint.trip.ITripCheckReqBillCloseService;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅申请单关闭-校验是否存在未使用订单
 *
 */
public class TripReqCheckOrderValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(TripReqCheckOrderValidator.class);
	/**
	 * Only these keys trigger the MEIYA order check below.
	 */
	private static String[] validateOperateKey = {"unsubmit", "tripchange", "unaudit"};//存在商旅订单时不能进行反审核、撤回、变更，需要先取消商旅订单

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			//扩展点：差旅申请单校验
			PluginProxy<ITripCheckReqBillCloseService> tripCheckReqBillCloseService = PluginProxy.create(null, ITripCheckReqBillCloseService.class,
					"FI_ER_TRIP_CHECKREQBILLCLOSE", null);
			// Holds the extension's answer; it stays null when the lambda is not run, and null or
			// false both fall through to the default checks.
			AtomicReference<Boolean>[] callreplace = new AtomicReference[] {null};//新建一个空对象，校验结果
			tripCheckReqBillCloseService.callReplace(service -> {
				//调用扩展服务，获取校验结果
				callreplace[0] = new AtomicReference<>(service.checkReqBillClose(dataEntity.getDataEntity(), this.getOperateKey()));
				return callreplace[0].get();
			});
			//扩展未返回true时，执行默认校验逻辑
			if (null == callreplace[0] || !callreplace[0].get()) {
				String billNo = dataEntity.getBillNo();// 出差申请单号
				Long companyId = ErCommonUtils.getPk(dataEntity.getDataEntity().get("company"));
				// Matches orders whose oabillnum equals this bill number; the same filter is
				// reused for er_allorderbill and all five order loads.
				QFilter[] qFilters = new QFilter[] { new QFilter("oabillnum", "=", billNo) };
				// 如果是美亚供应商的订单，不允许反审核或者变更。
				if (Arrays.asList(validateOperateKey).contains(getOperateKey()) && StringUtils.isNotBlank(billNo)) {
					// Any MEIYA order blocks these keys, even tripchange, which is exempt from the
					// general order check later.
					QFilter filter = new QFilter("oabillnum", "=", billNo).and("server", "=", Supplier.MEIYA.getValue());
					boolean exists = QueryServiceHelper.exists("er_allorderbill", new QFilter[]{filter});
					if (exists) {
						logger.info("存在美亚订单，不允许反审核或者变更。");
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("出差申请发生预订，存在商旅订单，不允许进行处理。", "TripReqCheckOrderValidator_0",
										"fi-er-opplugin", new Object[0]));
						continue;
					}
				}
				//查询是否存在对应的商旅订单
				DynamicObject orderBill = QueryServiceHelper.queryOne("er_allorderbill", "id", qFilters);
				//撤回时，存在订单且为变更单据，跳过后续校验
				if (getOperateKey().equals("unsubmit") && orderBill != null && (boolean) dataEntity.getValue("ischange")) {
					// An unsubmit on a change bill that has orders skips all later checks,
					// including the status rules.
					continue;
				}
				//如果是关闭单据，需要校验各种订单的状态。订单未使用完成的，不允许进行关闭操作

				//商旅订单的(机票, 酒店, 车, 火车, 用餐)
				DynamicObject[][] ordersArray = new DynamicObject[5][0];

				// With no matching order, ordersArray stays as five empty arrays, indexed 0 plane,
				// 1 hotel, 2 vehicle, 3 train, 4 meal.
				if (orderBill != null) {

					if (getOperateKey().equals("closebill")) {
						// isreimburse, isapprove and totalamount are the fields isCloseable reads
						// and may set.
						String sic = "isreimburse,isapprove,totalamount,oabillnum,ordernum";

						//加载订单
						ordersArray[0] = BusinessDataServiceHelper.load("er_planebill", sic, qFilters);
						ordersArray[1] = BusinessDataServiceHelper.load("er_hotelbill", sic, qFilters);
						ordersArray[2] = BusinessDataServiceHelper.load("er_vehiclebill", sic, qFilters);
						ordersArray[3] = BusinessDataServiceHelper.load("er_trainbill", sic, qFilters);
						ordersArray[4] = BusinessDataServiceHelper.load("er_mealbill", sic, qFilters);

						//校验是否可以关闭
						if (!isCloseable(ordersArray, companyId)) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("出差申请发生预订，存在未报销审核通过的商旅订单，不允许进行处理。", "TripReqCheckOrderValidator_3",
											"fi-er-opplugin", new Object[0]));
							continue;
						}
					//除不审批和变更外，存在订单时不允许处理
					}else if (!"noapproval".equals(getOperateKey()) && !"tripchange".equals(getOperateKey())) {
						// With an order present, every other key is blocked here, e.g. unaudit, or
						// unsubmit on a bill that is not a change.
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("出差申请发生预订，存在商旅订单，不允许进行处理。", "TripReqCheckOrderValidator_0",
										"fi-er-opplugin", new Object[0]));
						continue;
					}
				}

				//撤回和撤销情况
				boolean isAuditRevocationBill;
				DynamicObject tripReqData = dataEntity.getDataEntity();
				Long companyID = tripReqData.getLong("company.id");// 申请单所属公司
				// When this parameter is off, only status B may be withdrawn; when it is on, B or
				// C may be withdrawn.
				isAuditRevocationBill = SystemParamterUtil.getIsAuditRevocationBill(companyID);
				if (getOperateKey().equals("invalidbtn") && !isAuditRevocationBill && !Objects.equal("B", tripReqData.get("billstatus"))
						&& !Objects.equal("D", tripReqData.get("billstatus"))) {
					continue;
				}
				if (getOperateKey().equals("unsubmit")) {//撤回
					if (!isAuditRevocationBill && !Objects.equal("B", tripReqData.get("billstatus"))) {
						// For example, status C with the parameter off gets this error.
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("只有提交状态的单据才可以撤销。", "TripReqCheckOrderValidator_1",
										"fi-er-opplugin", new Object[0]));
						continue;
					}
					if (isAuditRevocationBill && !Objects.equal("B", tripReqData.get("billstatus"))
							&& !Objects.equal("C", tripReqData.get("billstatus"))) {
						// For example, status D with the parameter on gets this error.
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("只有“提交”和“审核中”状态的单据才能撤销。", "TripReqCheckOrderValidator_2",
										"fi-er-opplugin", new Object[0]));
						continue;
					}
				}

				//关闭时保存订单的报销审核状态
				if (getOperateKey().equals("closebill")) {
					// Reached only when no error was added for this bill; category slots that
					// isCloseable replaced are saved as empty arrays.
					for (DynamicObject[] orders : ordersArray) {
						SaveServiceHelper.save(orders);
					}
				}
			}

		}
	}

	private boolean isCloseable(DynamicObject[][] ordersArray, Long companyId) {
		//如果差旅参数关闭机票, 酒店, 火车, 那么此类订单不参与计算
		if (SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse") == 0) {
			// Turning off ordertripreimburse drops plane, hotel and train orders. Because the
			// caller's slots are replaced, those orders are also left out of the later save.
			ordersArray[0] = new DynamicObject[0];
			ordersArray[1] = new DynamicObject[0];
			ordersArray[3] = new DynamicObject[0];
		}
		//如果差旅参数关闭车辆订单也不参与
		if (SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse") == 0) {
			ordersArray[2] = new DynamicObject[0];
		}
		//如果差旅参数关闭用餐订单也不参与
		if (SystemParamterUtil.getcheckparamDefaute(companyId, "mealOrderTripReimburse") == 0) {
			ordersArray[4] = new DynamicObject[0];
		}

		//如果全部订单都已报销审核通过. 可以关闭
		if (isAllAudit(ordersArray)) return true;

		//如果未报销订单金额合计为0, 可以关闭
		if (isZeroAllAmount(ordersArray)) {
			//并且设置为都已经报销审核通过
			for (DynamicObject[] orders : ordersArray) {
				for (DynamicObject order : orders) {
					// These flag changes persist only through the save that validate performs for
					// closebill.
					order.set("isreimburse", "1");
					order.set("isapprove", "1");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Sums totalamount per category over orders not yet reimbursed, and any category with a
	 * non-zero sum fails. For example, unreimbursed plane orders of 100 and -100 net to zero and
	 * pass, while a single unreimbursed hotel order of 50 fails.
	 */
	private boolean isZeroAllAmount(DynamicObject[][] ordersArray) {
		for (DynamicObject[] orders : ordersArray) {
			BigDecimal totalamount = BigDecimal.ZERO;
			for (DynamicObject order : orders) {
				if (!order.getBoolean("isreimburse")) {
					totalamount = totalamount.add(order.getBigDecimal("totalamount"));
				}
			}
			if (totalamount.compareTo(BigDecimal.ZERO) != 0) return false;
		}
		return true;
	}

	private boolean isAllAudit(DynamicObject[][] ordersArray) {
		for (DynamicObject[] orders : ordersArray) {
			for (DynamicObject order : orders) {
				// An order passes only when it is both reimbursed and approved.
				if (!order.getBoolean("isreimburse") || !order.getBoolean("isapprove")) return false;
			}
		}
		return true;
	}
}
