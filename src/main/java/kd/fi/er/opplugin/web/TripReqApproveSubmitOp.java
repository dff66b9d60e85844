/*
 * Handles the approval submit of a trip requisition bill. It loads header, itinerary and payee
 * fields and registers TripReqApproveSubmitValidator. At the start of the transaction it sets
 * every itinerary row to status E. For loan bills, it also sets each row's available amounts to
 * its approved amounts. After the transaction, it publishes a sync message for each bill whose
 * company parameter tripreqbillsyncyzj equals "1".
 */
package kd.fi.er.opplugin.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.validator.TripReqApproveSubmitValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 申请单审核提交操作插件
 * 
 */
public class TripReqApproveSubmitOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(TripReqApproveSubmitOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Besides header fields, the list loads the itinerary approved and available amounts
		// written in beginOperationTransaction, and the payee entry fields.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("formid");// 表单类型
		fieldKeys.add("isloan");// 是否借款
		fieldKeys.add("notpayamount");// 未冲销金额
		fieldKeys.add("loanamount");// 累计借款金额
		fieldKeys.add("plandays");// 计划天数
		fieldKeys.add("createtime");// 创建时间
		fieldKeys.add("balanceamount");// 剩余可用（元）
		fieldKeys.add("payamount");// 实付金额
		fieldKeys.add("usedamount");// 冻结金额
		fieldKeys.add("modifytime");// 修改时间
		fieldKeys.add("approveamount");// 审批金额
		fieldKeys.add("sourcebillid");// 来源单据ID
		fieldKeys.add("tel");// 电话
		fieldKeys.add("repaymentdate");// 应还款日期
		fieldKeys.add("triptype");// 差旅类别
		fieldKeys.add("creator");// 创建人
		fieldKeys.add("company");// 申请人公司
		fieldKeys.add("costdept");// 费用承担部门
		fieldKeys.add("costcompany");// 费用承担公司
		fieldKeys.add("rfirstto");// 首段目的地
		fieldKeys.add("rfirstenddate");// 首段结束日期
		fieldKeys.add("encashamount");// 已兑付（金额）
		fieldKeys.add("applier");// 申请人
		fieldKeys.add("bizdate");// 业务日期
		fieldKeys.add("from");// 始发地
		
		fieldKeys.add("vehicle");// 交通工具
		fieldKeys.add("to");// 目的地
		fieldKeys.add("startdate");// 开始日期
		fieldKeys.add("enddate");// 结束日期
		fieldKeys.add("rstartdate");// 开始日期
		fieldKeys.add("renddate");// 结束日期
		fieldKeys.add("rvehicle");// 交通工具
		fieldKeys.add("rfrom");// 始发地
		fieldKeys.add("rto");// 目的地
		fieldKeys.add("amount");// 申请金额

		fieldKeys.add("tripcurrency");// 本位币
		fieldKeys.add("triporiamount");// 原币金额
		fieldKeys.add("tripexchangerate");// 本位币汇率
		fieldKeys.add("tripamount");// 本位币金额
		fieldKeys.add("triporiaccappamount");// 原币核定金额
		fieldKeys.add("tripaccappamount");// 核定金额
		fieldKeys.add("oriaccbalanceamount");// 原币可用金额
		fieldKeys.add("oriaccbalanceamount"); // 原币可用金额
		fieldKeys.add("accbalanceamount");// 可用金额
		fieldKeys.add("accbalanceamount");// 可用金额

		fieldKeys.add("tripentrystatus");// 关闭行程状态
		fieldKeys.add("tripexpenseitem"); // 申请费用项目

		// 费用分录
		fieldKeys.add("entryentity");

		// 收款分录
		fieldKeys.add("accountentry");
		fieldKeys.add("receiveamount"); // 收款金额
		fieldKeys.add("entryrepaydate"); // 应还款日期
		fieldKeys.add("orireceiveamount"); // 原币金额
		fieldKeys.add("accexchangerate"); // 汇率
		fieldKeys.add("payeraccount02"); // 公司银行账号
		fieldKeys.add("accountcurrency"); //账户币种
		fieldKeys.add("payer");
		fieldKeys.add("paymode");
		fieldKeys.add("payerbank"); // 公司开户行
		fieldKeys.add("payeraccount"); //公司银行账号
		fieldKeys.add("payerdeptid");
		fieldKeys.add("payercompid");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		List<AbstractValidator> validators = e.getValidators();
		// The validator is appended to the list the event returns.
		validators.add(new TripReqApproveSubmitValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject tripreqbill : dataEntities) {
			DynamicObjectCollection tripenrtys = tripreqbill.getDynamicObjectCollection("tripentry");// 出差申请行程信息
			boolean isLoan = tripreqbill.getBoolean("isloan");
			for (DynamicObject tripenrty : tripenrtys) {
				// The status is set on every itinerary row, whether or not the bill is a loan.
				tripenrty.set("tripentrystatus", "E");
				// 借款时按核定金额分配可用额度
				if (isLoan) {
					// For loan bills, the available amounts in original and local currency start
					// equal to the approved amounts, e.g. approved 1000 gives available 1000.
					tripenrty.set("oriaccbalanceamount", tripenrty.get("triporiaccappamount"));
					tripenrty.set("accbalanceamount", tripenrty.get("tripaccappamount"));
					tripenrty.set("oriaccbalanceamount", tripenrty.get("triporiaccappamount"));
					tripenrty.set("accbalanceamount", tripenrty.get("tripaccappamount"));
					// Logged after the sets, so each logged available value matches its approved
					// value.
					logger.info(String.format(ResManager.loadKDString("核定金额原币:%1$s, 可用金额原币:%2$s, 核定金额本位币:%3$s, 可用金额本位币:%4$s",
                "TripReqApproveSubmitOp_3", "fi-er-opplugin", new Object[0]), tripenrty.get("triporiaccappamount"), tripenrty.get("oriaccbalanceamount"),
							tripenrty.get("tripaccappamount"), tripenrty.get("accbalanceamount")));
				}
			}

		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		for (DynamicObject dynamicObject : e.getDataEntities()) {
			//按参数 tripreqbillsyncyzj 判断是否发布单据同步消息
			Map<String, Object> sendMsg = new HashMap<>();

			// Looked up per bill by the primary key of the bill's company; the cast requires the
			// stored value to be a String.
			String syncReqbillToYZJParam = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(dynamicObject.getDynamicObject("company")), "tripreqbillsyncyzj");
			// StringUtils.equals is null-safe, so an unset parameter just skips publishing.
			if(StringUtils.equals(syncReqbillToYZJParam, "1")){
				sendMsg.put("billNo",dynamicObject.getString("billno"));
				// Publishes to the fi application under this topic, with billNo as the only entry.
				ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripreqbill.audit.synctoyzj", sendMsg);
			}
		}

	}

}
