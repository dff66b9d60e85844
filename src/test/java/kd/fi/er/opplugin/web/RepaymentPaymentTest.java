package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Repayment, payment and the checks shared by many bills, run through the operation engine. */
class RepaymentPaymentTest {

    private static final String RECEIPTS = "\"cas_recbill\": [{\"id\": 201, \"billno\": \"REC-201\", \"billstatus\": \"D\", \"entry\": [{\"id\": 2011}]},"
            + " {\"id\": 202, \"billno\": \"REC-202\", \"billstatus\": \"B\", \"entry\": [{\"id\": 2021}]}]";

    @BeforeEach
    void setUp() {
        Store.clear();
    }

    private static OperationResult run(String key, String entity, String data, Object... ids) {
        JsonData.store(JSON.parseObject(data));
        return OperationServiceHelper.executeOperate(key, entity, ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static String repayment(long id, String status, String rest) {
        return "{\"id\": " + id + ", \"billno\": \"RP-" + id + "\", \"billstatus\": \"" + status + "\", \"company\": {\"id\": 100}, " + rest + "}";
    }

    private static String rec(long recbillid, int amount, boolean manual) {
        return "{\"recbillno\": \"REC-" + recbillid + "\", \"recbillid\": " + recbillid + ", \"actrecamt\": " + amount
                + ", \"ismanualrelated\": " + manual + "}";
    }

    @Test
    void submitLinksReceiptsAndRefusesADisabledPayerBank() {
        OperationResult result = run("submit", "er_repaymentbill", "{" + RECEIPTS + ", \"er_repaymentbill\": ["
                + repayment(301, "A", "\"approveamount\": 300, \"recentry\": [" + rec(201, 300, true) + "]") + ","
                + repayment(302, "A", "\"approveamount\": 0, \"payerbank\": {\"id\": 8, \"enable\": false}, \"recentry\": []") + "]}", 301L, 302L);
        assertEquals(Arrays.asList("付款银行已禁用。"), messages(result));
        assertEquals("B", Store.load("er_repaymentbill", 301).getString("billstatus"));
        DynamicObject entry = Store.load("cas_recbill", 201).getDynamicObjectCollection("entry").get(0);
        assertEquals(301L, entry.getLong("e_sourcebillid"));
        assertEquals("RP-301", entry.getString("e_corebillno"));
        assertEquals("A", Store.load("er_repaymentbill", 302).getString("billstatus"));
    }

    @Test
    void submitChecksEachReceiptAndTheReceivedTotal() {
        String bills = "\"er_repaymentbill\": [" + repayment(301, "A", "\"approveamount\": 300, \"recentry\": [" + rec(201, 300, true) + ","
                + rec(202, 10, true) + "," + rec(209, 10, true) + "]") + "," + repayment(302, "B", "\"recentry\": [" + rec(201, 1, true) + "]") + "]";
        OperationResult result = run("submit", "er_repaymentbill", "{" + RECEIPTS + ", " + bills + "}", 301L);
        assertEquals(Arrays.asList("关联收款单（REC-201）已被还款单（RP-302）关联，请重新关联收款单。", "关联收款单（REC-202）不是已收款状态，请重新关联收款单。",
                "关联收款单（REC-209）不存在，请重新关联收款单。", "收款总金额（本位币）须等于还款总金额（本位币）。"), messages(result));

        Store.clear();
        String under = "\"er_repaymentbill\": [" + repayment(301, "A", "\"approveamount\": 400, \"recentry\": [" + rec(201, 300, true) + "]") + "]";
        String control = "\"er_stdconfig\": [{\"key\": \"RepaymentAmountControl\", \"value\": \"2\"}]";
        assertEquals(Arrays.asList("收款总金额（本位币）须大于或等于还款总金额（本位币）。"),
                messages(run("submit", "er_repaymentbill", "{" + RECEIPTS + ", " + under + ", " + control + "}", 301L)));
        String over = "\"er_repaymentbill\": [" + repayment(301, "A", "\"approveamount\": 250, \"recentry\": [" + rec(201, 300, true) + "]") + "]";
        assertTrue(run("submit", "er_repaymentbill", "{" + RECEIPTS + ", " + over + ", " + control + "}", 301L).isSuccess());
    }

    @Test
    void saveRefusesAReceiptLinkedElsewhereMissingOrNotReceived() {
        JsonData.store(JSON.parseObject("{" + RECEIPTS + ", \"er_repaymentbill\": [" + repayment(301, "B", "\"recentry\": [" + rec(201, 1, true) + "]") + "]}"));
        String[] cases = {rec(201, 1, true), rec(202, 1, true), rec(209, 1, true)};
        String[] expected = {"关联收款单（REC-201）已被还款单（RP-301）关联，请重新关联收款单。", "关联收款单（REC-202）不是已收款状态，请重新关联收款单。",
                "关联收款单（REC-209）不存在，请重新关联收款单。"};
        for (int i = 0; i < cases.length; i++) {
            String objects = "[{\"billno\": \"N\", \"recentry\": [" + cases[i] + "]}]";
            assertEquals(Arrays.asList(expected[i]), messages(OperationServiceHelper.executeOperate("save", "er_repaymentbill",
                    JsonData.toObjects("er_repaymentbill", JSON.parseArray(objects)), OperateOption.create())));
        }
        assertEquals(1, Store.find("er_repaymentbill").size());
    }

    @Test
    void auditSettlesManualLinksAndStrictModeNeedsReceipts() {
        OperationResult result = run("audit", "er_repaymentbill", "{" + RECEIPTS + ", \"er_parameter\": [{\"org\": {\"id\": 100}, \"repayrelatereceive\": true}],"
                + " \"er_repaymentbill\": [" + repayment(301, "B", "\"totalnotactrecamt\": 500, \"recentry\": [" + rec(201, 300, true) + "," + rec(202, 200, true)
                + "], \"repaymententry\": [{\"orirepayamount\": 500, \"repayamount\": 500}]") + "," + repayment(302, "B", "\"recentry\": []") + "]}", 301L, 302L);
        assertEquals(Arrays.asList("还款单未关联收款单，请先关联收款单。"), messages(result));
        DynamicObject bill = Store.load("er_repaymentbill", 301);
        assertEquals("G", bill.getString("billstatus"));
        assertEquals(0, bill.getBigDecimal("totalactrecamt").compareTo(new java.math.BigDecimal(500)));
        assertEquals(0, bill.getBigDecimal("totalnotactrecamt").signum());
        assertEquals(500, bill.getDynamicObjectCollection("repaymententry").get(0).getInt("recamount"));
        assertEquals(301L, Store.load("cas_recbill", 202).getDynamicObjectCollection("entry").get(0).getLong("e_sourcebillid"));
    }

    @Test
    void unsubmitUnauditAndUnsaveUndoTheManualLinks() {
        String data = "{" + RECEIPTS + ", \"er_repaymentbill\": [" + repayment(301, "G", "\"amount\": 300, \"totalactrecamt\": 300, \"recentry\": ["
                + rec(201, 300, true) + "], \"repaymententry\": [{\"repayamount\": 300, \"recamount\": 300}]") + "]}";
        assertTrue(run("unaudit", "er_repaymentbill", data, 301L).isSuccess());
        DynamicObject bill = Store.load("er_repaymentbill", 301);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(300, bill.getInt("totalnotactrecamt"));
        assertEquals(0, bill.getDynamicObjectCollection("repaymententry").get(0).getInt("recamount"));
        assertEquals("", Store.load("cas_recbill", 201).getDynamicObjectCollection("entry").get(0).getString("e_corebillno"));

        Store.clear();
        assertTrue(run("unsubmit", "er_repaymentbill", data.replace("\"G\"", "\"B\""), 301L).isSuccess());
        assertEquals("A", Store.load("er_repaymentbill", 301).getString("billstatus"));
        assertEquals(1, Store.load("er_repaymentbill", 301).getDynamicObjectCollection("recentry").size());

        Store.clear();
        assertTrue(run("unsave", "er_repaymentbill", data.replace("\"G\"", "\"A\""), 301L).isSuccess());
        assertTrue(Store.load("er_repaymentbill", 301).getDynamicObjectCollection("recentry").isEmpty());
        assertEquals(0L, Store.load("cas_recbill", 201).getDynamicObjectCollection("entry").get(0).getLong("e_sourcebillid"));
    }

    @Test
    void manualRepayReceivesTheWholeAmountOnce() {
        OperationResult result = run("manualrepay", "er_repaymentbill", "{\"er_repaymentbill\": ["
                + repayment(301, "E", "\"amount\": 300, \"totalnotactrecamt\": 300, \"repaymententry\": [{\"orirepayamount\": 300, \"repayamount\": 300}]") + ","
                + repayment(302, "G", "\"amount\": 50, \"totalnotactrecamt\": 0") + "]}", 301L, 302L);
        assertEquals(Arrays.asList("待收款金额大于0才能手动收款。", "已收款的单据不允许重复手动收款。"), messages(result));
        DynamicObject bill = Store.load("er_repaymentbill", 301);
        assertEquals("G", bill.getString("billstatus"));
        assertEquals(300, bill.getInt("totalactrecamt"));
        assertEquals(300, bill.getDynamicObjectCollection("repaymententry").get(0).getInt("recamount"));
        assertEquals("E", Store.find("er_manualrepay").get(0).getString("statusbeforerepay"));
    }

    @Test
    void refundRecalculatesThePrepaymentsNotPushed() {
        assertTrue(run("refund", "er_repaymentbill", "{\"er_prepaybill\": [{\"id\": 501, \"ispush\": false}, {\"id\": 502, \"ispush\": true}],"
                + " \"er_repaymentbill\": [" + repayment(301, "E", "\"repaymententry\": [{\"srcbilltype\": \"er_prepaybill\", \"sourcebillid\": 501, \"repayamount\": 30},"
                + " {\"srcbilltype\": \"er_prepaybill\", \"sourcebillid\": 502, \"repayamount\": 20}]") + "]}", 301L).isSuccess());
        assertEquals(30, Store.load("er_prepaybill", 501).getInt("refundamount"));
        assertFalse(Store.load("er_prepaybill", 502).containsProperty("refundamount"));
    }
}
