package kd.fi.er.business.trip.dailybiz;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商旅订单（er_allorderbill：ordernum 订单号，oabillnum 出差申请单号，isreimburse 已报销）的报销情况
 */
public class TripNotReimbursedOrderUtil {

    /** 差旅明细所引订单已在其他未作废的差旅报销单中报销时的提示，没有时为 null */
    public static String getOrderExistReim(DynamicObject bill) {
        Set<String> orderNums = bill.getDynamicObjectCollection("tripentry").stream()
                .flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream())
                .map(entry -> entry.getString("ordernum")).filter(v -> v != null && !v.isEmpty()).collect(Collectors.toSet());
        if (orderNums.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("tripentry.entryentity.ordernum", "in", orderNums).and("billstatus", "!=", "H");
        if (bill.getPkValue() != null) {
            filter.and("id", "!=", bill.getPkValue());
        }
        DynamicObjectCollection others = QueryServiceHelper.query("er_tripreimbursebill", "billno", new QFilter[]{filter});
        if (others.isEmpty()) {
            return null;
        }
        return String.format("订单已在差旅报销单%s中报销，不能重复报销。",
                others.stream().map(v -> v.getString("billno")).distinct().collect(Collectors.joining("，")));
    }

    /** 出差申请单下尚未报销的商旅订单的提示，没有时为 null */
    public static String getNotUsedOrderWarningStrByReq(List<Long> reqBillIds) {
        Set<String> reqBillNos = QueryServiceHelper.query("er_tripreqbill", "billno", new QFilter[]{new QFilter("id", "in", reqBillIds)})
                .stream().map(v -> v.getString("billno")).collect(Collectors.toSet());
        DynamicObjectCollection orders = QueryServiceHelper.query("er_allorderbill", "ordernum",
                new QFilter[]{new QFilter("oabillnum", "in", reqBillNos), new QFilter("isreimburse", "!=", true)});
        if (orders.isEmpty()) {
            return null;
        }
        return String.format("关联的出差申请单存在未报销的商旅订单：%s。",
                orders.stream().map(v -> v.getString("ordernum")).collect(Collectors.joining("，")));
    }
}
