/*
 * Loads a fixed list of fields for the trip reimbursement not-passed operation: source bill, loan
 * clearing, itinerary, expense, company, cost bearer and travel order data. It overrides no other
 * hook.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 出差报销单审核不通过，报销单事务处理
 *
 */
@Deprecated
public class TripReimburseNotPassOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are only appended to the list the event supplies, so keys added elsewhere are kept.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");// 来源单据ID
        fieldKeys.add("accsourceentryid");// 核销借款分录
        fieldKeys.add("accloanamount");// 核销借款金额原币
        fieldKeys.add("from");// 报销明细行程信息始发地
        fieldKeys.add("vehicle");// 交通工具
        fieldKeys.add("to");// 目的地
        fieldKeys.add("startdate");// 开始日期
        fieldKeys.add("enddate");// 结束日期
        // The r-prefixed keys are a second set of date, vehicle and place fields beside the
        // unprefixed ones above.
        fieldKeys.add("rstartdate");// 开始日期
        fieldKeys.add("renddate");// 结束日期
        fieldKeys.add("rvehicle");// 交通工具
        fieldKeys.add("rfrom");// 始发地
        fieldKeys.add("rto");// 目的地
        fieldKeys.add("expenseitem");// 费用项目
        fieldKeys.add("entryamount");// 费用项目原币
        fieldKeys.add("srcloanbalamount");// 源借款单可用金额
        fieldKeys.add("clearloanentry");// 核销借款分录
        fieldKeys.add("reqaccountentryid");// 申请单收款行id
        fieldKeys.add("loanclearamount");// 本次冲销金额
        fieldKeys.add("loanclearoriamount");// 本次冲销金额原币
        // The itinerary entry and its close status are loaded together so both are available to
        // the operation.
        fieldKeys.add("tripentrystatus");// 关闭行程状态
        fieldKeys.add("tripentry");// 行程信息
        fieldKeys.add("sourcebillid");// 来源单据ID
        fieldKeys.add("company");// 申请人公司
        fieldKeys.add("costcompany");// 费用承担公司
        fieldKeys.add("costdept");// 费用承担部门
        fieldKeys.add("billno");// 单据编号
        fieldKeys.add("entryentity");// 差旅明细
        fieldKeys.add("orderformid");// 订单号
        fieldKeys.add("ordernum");// 订单号
        fieldKeys.add("provider");// 差旅供应商
    }
}
