/*
 * Runs expense-bill operations end to end and checks what each one leaves behind. Each test loads
 * a JSON fixture into the in-memory Store and runs a named operation such as submit, audit,
 * unaudit, manualpay or manualrepay on chosen ids through OperationServiceHelper. It then compares
 * the collected error messages, the ids that succeeded and the stored rows. Messages are compared
 * as ordered lists, so a change in the order the validators report in breaks these tests even when
 * the same messages appear. The Store is cleared before each test and again inside a test before a
 * second fixture is loaded, so no rows carry over between scenarios.
 */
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.Scenarios;

/** Repayment, payment and the checks shared by many bills, run through the operation engine. */
class RepaymentPaymentTest {

    /**
     * Two receipt bills: 201 in status D, and 202 in status B, which the linking checks report as
     * not received. This is a bare JSON member, not an object, so callers wrap it in braces and
     * join it to other members with a comma.
     */
    private static final String RECEIPTS = "\"cas_recbill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"REC-201\", \"billstatus\": \"D\", \"entry\": [{\"id\": 2011}]},"
            + " {\"id\": 202, \"creator\": {\"id\": 1}, \"billno\": \"REC-202\", \"billstatus\": \"B\", \"entry\": [{\"id\": 2021}]}]";

    /**
     * Fixtures reuse fixed ids such as 301 and 401, so rows left from an earlier test would change
     * what Store.load and Store.find return.
     */
    @BeforeEach
    void setUp() {
        Store.clear();
    }

    /**
     * Stores the whole fixture first and only then runs the operation, so validators can look up
     * any related bill in it. The data argument must be a complete JSON object. Callers pass ids
     * with an L suffix so they arrive as Long values.
     */
    private static OperationResult run(String key, String entity, String data, Object... ids) {
        JsonData.store(JSON.parseObject(data));
        return OperationServiceHelper.executeOperate(key, entity, ids, OperateOption.create());
    }

    /**
     * Flattens every error the operation collected into its message text, in the order reported.
     * An empty list means no validator refused any bill.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Builds a repayment bill with creator 1, company 100 and bill number RP-<id>. For example, id
     * 301 gives "RP-301", which the linking messages quote. A comma is written before rest, so
     * rest must be at least one JSON member, written without a leading comma.
     */
    private static String repayment(long id, String status, String rest) {
        return "{\"id\": " + id + ", \"creator\": {\"id\": 1}, \"billno\": \"RP-" + id + "\", \"billstatus\": \"" + status + "\", \"company\": {\"id\": 100}, " + rest + "}";
    }

    /**
     * The receipt number is derived from the id, so rec(209, …) names REC-209, a receipt that
     * RECEIPTS does not contain. The manual flag becomes ismanualrelated on the link row.
     */
    private static String rec(long recbillid, int amount, boolean manual) {
        return "{\"recbillno\": \"REC-" + recbillid + "\", \"recbillid\": " + recbillid + ", \"actrecamt\": " + amount
                + ", \"ismanualrelated\": " + manual + "}";
    }

    /**
     * Bill 301 uses enabled bank 7 and links receipt 201 for its full 300. Bill 302 uses disabled
     * bank 8 and has no links. Only the bank message comes back, so 302 is refused for the bank
     * alone. Bill 301 moves from A to B, and 302 stays in A.
     */
    @Test
    void submitLinksReceiptsAndRefusesADisabledPayerBank() {
        OperationResult result = run("submit", "er_repaymentbill", "{" + RECEIPTS + ", \"bd_bebank\": [{\"id\": 7, \"enable\": true}, {\"id\": 8, \"enable\": false}],"
                + " \"er_repaymentbill\": [" + repayment(301, "A", "\"approveamount\": 300, \"payerbank\": {\"id\": 7}, \"recentry\": [" + rec(201, 300, true) + "]") + ","
                + repayment(302, "A", "\"approveamount\": 0, \"payerbank\": {\"id\": 8}, \"recentry\": []") + "]}", 301L, 302L);
        assertEquals(Arrays.asList("付款银行已禁用。"), messages(result));
        assertEquals("B", Store.load("er_repaymentbill", 301).getString("billstatus"));
        // A successful submit writes a back-reference onto the receipt's first entry, holding the
        // repayment's id and its bill number.
        DynamicObject entry = Store.load("cas_recbill", 201).getDynamicObjectCollection("entry").get(0);
        assertEquals(301L, entry.getLong("e_sourcebillid"));
        assertEquals("RP-301", entry.getString("e_corebillno"));
        assertEquals("A", Store.load("er_repaymentbill", 302).getString("billstatus"));
    }

    /**
     * Only 301 is submitted, but 302, already in status B, holds receipt 201. That is why 201 is
     * reported as linked by RP-302. Receipt 202 fails the received-status check and 209 does not
     * exist. The linked total is 300 + 10 + 10 = 320 against 300 approved, so the equal-totals
     * message comes last.
     */
    @Test
    void submitChecksEachReceiptAndTheReceivedTotal() {
        String bills = "\"er_repaymentbill\": [" + repayment(301, "A", "\"approveamount\": 300, \"recentry\": [" + rec(201, 300, true) + ","
                + rec(202, 10, true) + "," + rec(209, 10, true) + "]") + "," + repayment(302, "B", "\"recentry\": [" + rec(201, 1, true) + "]") + "]";
        OperationResult result = run("submit", "er_repaymentbill", "{" + RECEIPTS + ", " + bills + "}", 301L);
        assertEquals(Arrays.asList("关联收款单（REC-201）已被还款单（RP-302）关联，请重新关联收款单。", "关联收款单（REC-202）不是已收款状态，请重新关联收款单。",
                "关联收款单（REC-209）不存在，请重新关联收款单。", "收款总金额（本位币）须等于还款总金额（本位币）。"), messages(result));

        // With RepaymentAmountControl set to 2, the totals rule becomes "received must be at least
        // the repayment". Receipt 201 gives 300, which is below 400 approved, so the first bill is
        // refused with the greater-or-equal message.
        Store.clear();
        String under = "\"er_repaymentbill\": [" + repayment(301, "A", "\"approveamount\": 400, \"recentry\": [" + rec(201, 300, true) + "]") + "]";
        String control = "\"er_stdconfig\": [{\"key\": \"RepaymentAmountControl\", \"value\": \"2\"}]";
        assertEquals(Arrays.asList("收款总金额（本位币）须大于或等于还款总金额（本位币）。"),
                messages(run("submit", "er_repaymentbill", "{" + RECEIPTS + ", " + under + ", " + control + "}", 301L)));
        // With the same setting, 300 received against 250 approved passes, because an excess is
        // allowed.
        String over = "\"er_repaymentbill\": [" + repayment(301, "A", "\"approveamount\": 250, \"recentry\": [" + rec(201, 300, true) + "]") + "]";
        assertTrue(run("submit", "er_repaymentbill", "{" + RECEIPTS + ", " + over + ", " + control + "}", 301L).isSuccess());
    }

    /**
     * Save works on objects built from JSON rather than on stored ids, so each case is a new,
     * unsaved bill numbered "N".
     */
    @Test
    void saveRefusesAReceiptLinkedElsewhereMissingOrNotReceived() {
        // Stored bill 301 already links receipt 201, so the first case is reported as linked by
        // RP-301.
        JsonData.store(JSON.parseObject("{" + RECEIPTS + ", \"er_repaymentbill\": [" + repayment(301, "B", "\"recentry\": [" + rec(201, 1, true) + "]") + "]}"));
        String[] cases = {rec(201, 1, true), rec(202, 1, true), rec(209, 1, true)};
        String[] expected = {"关联收款单（REC-201）已被还款单（RP-301）关联，请重新关联收款单。", "关联收款单（REC-202）不是已收款状态，请重新关联收款单。",
                "关联收款单（REC-209）不存在，请重新关联收款单。"};
        // Each case links a single receipt and must produce exactly its own message.
        for (int i = 0; i < cases.length; i++) {
            String objects = "[{\"billno\": \"N\", \"recentry\": [" + cases[i] + "]}]";
            assertEquals(Arrays.asList(expected[i]), messages(OperationServiceHelper.executeOperate("save", "er_repaymentbill",
                    JsonData.toObjects("er_repaymentbill", JSON.parseArray(objects)), OperateOption.create())));
        }
        // Only the fixture's bill 301 is stored, so none of the three refused saves wrote a row.
        assertEquals(1, Store.find("er_repaymentbill").size());
    }

    /**
     * The er_parameter row for org 100 turns on repayrelatereceive. The repayment helper sets
     * company 100, so the parameter applies to all three bills. Bills 302 and 303 have no links,
     * and each gets the same "not linked" message.
     */
    @Test
    void auditSettlesManualLinksAndStrictModeNeedsReceipts() {
        // Bill 301 links 300 + 200 = 500, which matches its outstanding 500, so audit can settle
        // it in full.
        OperationResult result = run("audit", "er_repaymentbill", "{" + RECEIPTS + ", \"er_parameter\": [{\"org\": {\"id\": 100}, \"repayrelatereceive\": true}],"
                + " \"er_repaymentbill\": [" + repayment(301, "B", "\"totalnotactrecamt\": 500, \"recentry\": [" + rec(201, 300, true) + "," + rec(202, 200, true)
                + "], \"repaymententry\": [{\"orirepayamount\": 500, \"repayamount\": 500}]") + "," + repayment(302, "B", "\"recentry\": []") + "," + repayment(303, "B", "\"recentry\": []") + "]}", 301L, 302L, 303L);
        assertEquals(Arrays.asList("还款单未关联收款单，请先关联收款单。", "还款单未关联收款单，请先关联收款单。"), messages(result));
        DynamicObject bill = Store.load("er_repaymentbill", 301);
        assertEquals("G", bill.getString("billstatus"));
        // compareTo is used so that a stored scale such as 500.00 still equals 500.
        assertEquals(0, bill.getBigDecimal("totalactrecamt").compareTo(new java.math.BigDecimal(500)));
        assertEquals(0, bill.getBigDecimal("totalnotactrecamt").signum());
        assertEquals(500, bill.getDynamicObjectCollection("repaymententry").get(0).getInt("recamount"));
        // Receipt 202 was refused at submit in another test, yet here audit writes the
        // back-reference onto it.
        assertEquals(301L, Store.load("cas_recbill", 202).getDynamicObjectCollection("entry").get(0).getLong("e_sourcebillid"));
    }

    /**
     * The fixture is an audited bill (G) that has received 300 through two manual links: receipt
     * 201 for 300 and receipt 202 for 0.
     */
    @Test
    void unsubmitUnauditAndUnsaveUndoTheManualLinks() {
        String data = "{" + RECEIPTS + ", \"er_repaymentbill\": [" + repayment(301, "G", "\"amount\": 300, \"totalactrecamt\": 300, \"recentry\": ["
                + rec(201, 300, true) + "," + rec(202, 0, true) + "], \"repaymententry\": [{\"repayamount\": 300, \"recamount\": 300}]") + "]}";
        // Unaudit returns the bill to A, restores the outstanding 300, zeroes the entry's received
        // amount and clears receipt 201's bill-number reference.
        assertTrue(run("unaudit", "er_repaymentbill", data, 301L).isSuccess());
        DynamicObject bill = Store.load("er_repaymentbill", 301);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(300, bill.getInt("totalnotactrecamt"));
        assertEquals(0, bill.getDynamicObjectCollection("repaymententry").get(0).getInt("recamount"));
        assertEquals("", Store.load("cas_recbill", 201).getDynamicObjectCollection("entry").get(0).getString("e_corebillno"));
        // The link to 201 survives, but the collection shrinks from two rows to one, so the
        // zero-amount link to 202 is dropped.
        assertEquals(201L, bill.getDynamicObjectCollection("recentry").get(0).getLong("recbillid"));
        assertEquals(1, bill.getDynamicObjectCollection("recentry").size());

        Store.clear();
        // Appends bill 302 in status B with one link that is not manual. The fragment starts with
        // a comma and ends with "]}" so that it closes the array and the object.
        String unlinked = "," + repayment(302, "B", "\"recentry\": [" + rec(203, 100, false) + "]") + "]}";
        // The quoted "G" appears in this fixture only as bill 301's status, so the replace changes
        // that status alone.
        String submitted = data.replace("\"G\"", "\"B\"");
        // Dropping the last two characters removes the closing "]}" of data. Bill 302 is then
        // spliced into the same er_repaymentbill array.
        assertTrue(run("unsubmit", "er_repaymentbill", submitted.substring(0, submitted.length() - 2) + unlinked, 301L, 302L).isSuccess());
        assertEquals("A", Store.load("er_repaymentbill", 301).getString("billstatus"));
        // After unsubmit, bill 301 still holds one link row.
        assertEquals(1, Store.load("er_repaymentbill", 301).getDynamicObjectCollection("recentry").size());

        Store.clear();
        // Unsave of the status-A copy removes every link row and resets receipt 201's source id to
        // 0.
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
        // A log record keeps the status the bill had before the manual repayment, here E.
        assertEquals("E", Store.find("er_manualrepay").get(0).getString("statusbeforerepay"));
    }

    /**
     * Both entries point at prepayments. Only 501 has ispush false, so only 501 gets refundamount
     * 30. Prepayment 502, which is pushed, is left without the property at all.
     */
    @Test
    void refundRecalculatesThePrepaymentsNotPushed() {
        assertTrue(run("refund", "er_repaymentbill", "{\"er_prepaybill\": [{\"id\": 501, \"creator\": {\"id\": 1}, \"billno\": \"YF-501\", \"ispush\": false}, {\"id\": 502, \"creator\": {\"id\": 1}, \"billno\": \"YF-502\", \"ispush\": true}],"
                + " \"er_repaymentbill\": [" + repayment(301, "E", "\"repaymententry\": [{\"srcbilltype\": \"er_prepaybill\", \"sourcebillid\": 501, \"repayamount\": 30},"
                + " {\"srcbilltype\": \"er_prepaybill\", \"sourcebillid\": 502, \"repayamount\": 20}]") + "]}", 301L).isSuccess());
        assertEquals(30, Store.load("er_prepaybill", 501).getInt("refundamount"));
        assertFalse(Store.load("er_prepaybill", 502).containsProperty("refundamount"));
    }

    @Test
    void payByHeadNeedsOneReceiptRowInTheExpenseCurrency() {
        // %d is the id, reused by %<d in the bill number. The first %s is ispaybyhead and the
        // second %s is the receipt rows. The last %d is the currency of the second expense row.
        String bill = "{\"id\": %d, \"creator\": {\"id\": 1}, \"billno\": \"BX-%<d\", \"billstatus\": \"A\", \"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110},"
                + " \"costcompany\": {\"id\": 100}, \"ispaybyhead\": %s, \"accountentry\": [%s],"
                + " \"expenseentryentity\": [{\"entrycurrency\": {\"id\": 1}}, {\"entrycurrency\": {\"id\": %d}}]}";
        String one = "{\"accountcurrency\": {\"id\": 1}}";
        // 401 is pay-by-head with one row in currency 1 and all expenses in currency 1, so it
        // passes. 402 is not pay-by-head, so its two rows and its currency 2 are not checked. 403
        // has a row in currency 1 against an expense in currency 2, so it gets the currency
        // message. 404 has two rows, so it gets the one-row message.
        String data = "{" + Scenarios.ORGS + ", \"er_dailyreimbursebill\": [" + String.format(bill, 401, true, one, 1) + "," + String.format(bill, 402, false, one + "," + one, 2) + ","
                + String.format(bill, 403, true, one, 2) + "," + String.format(bill, 404, true, one + "," + one, 1) + "]}";
        OperationResult result = run("submit", "er_dailyreimbursebill", data, 401L, 402L, 403L, 404L);
        assertEquals(Arrays.asList("ispaybyhead单据收款信息币种必须与费用明细币种一致。", "ispaybyhead单据只允许录入一条收款信息。"), messages(result));
        assertEquals(Arrays.asList(401L, 402L), result.getSuccessPkIds());

        Store.clear();
        // With storagelimits on for org 100, the currency-mismatched bill 403 now passes.
        String limits = Scenarios.ORGS + ", \"er_parameter\": [{\"org\": {\"id\": 100}, \"storagelimits\": true}], ";
        assertTrue(run("submit", "er_dailyreimbursebill", "{" + limits + "\"er_dailyreimbursebill\": [" + String.format(bill, 403, true, one, 2) + "]}", 403L).isSuccess());
    }

    @Test
    void statementsPayOnlyWhenInvoicedAndInvoiceOnlyWhenApproved() {
        // User 1's entry row places them in department 110, whose parent is company 100. Company
        // 100 turns on both "pay after invoice" and "invoice after reimbursement".
        String user = "\"bos_user\": [{\"id\": 1, \"entryentity\": [{\"dpt\": {\"id\": 110}}]}], \"bos_org\": [{\"id\": 100, \"iscompany\": true}, {\"id\": 110, \"parent\": {\"id\": 100}}],"
                + " \"er_parameter\": [{\"org\": {\"id\": 100}, \"enablepayafterinvoice\": 1, \"enableinvoiceafterreimburse\": 1}], ";
        // The operations run as user 1, the user described by the bos_user row above.
        RequestContext.get().setCurrUserId(1L);
        String bills = "\"er_allorderbill\": [{\"id\": 9, \"creator\": {\"id\": 1}, \"billno\": \"AOD-9\", \"isapprove\": true}, {\"id\": 8, \"creator\": {\"id\": 1}, \"billno\": \"AOD-8\", \"isapprove\": false}],"
                + " \"er_allcheckingbill\": [{\"id\": 1, \"creator\": {\"id\": 1}, \"billno\": \"ACK-1\", \"billstatus\": \"C\", \"isbalance\": \"1\", \"invoicestatus\": \"3\", \"allorderbase\": {\"id\": 9}},"
                + " {\"id\": 2, \"creator\": {\"id\": 1}, \"billno\": \"ACK-2\", \"billstatus\": \"C\", \"isbalance\": \"1\", \"invoicestatus\": \"\", \"allorderbase\": {\"id\": 8}},"
                + " {\"id\": 3, \"creator\": {\"id\": 1}, \"billno\": \"ACK-3\", \"billstatus\": \"B\", \"isbalance\": \"3\"}, {\"id\": 4, \"creator\": {\"id\": 1}, \"billno\": \"ACK-4\", \"billstatus\": \"C\", \"isbalance\": \"0\"}]";
        // ACK-1 is balanced and invoiced (invoicestatus 3), so it passes. ACK-2 has an empty
        // invoice status and is refused as not invoiced. ACK-3 (isbalance 3) and ACK-4 (isbalance
        // 0) are refused as unbalanced.
        assertEquals(Arrays.asList("失败原因：未开票，不允许付款。", "失败原因：选中记录未对平，不能完成付款。", "失败原因：选中记录未对平，不能完成付款。"),
                messages(run("completepay", "er_allcheckingbill", "{" + user + bills + "}", 1L, 2L, 3L, 4L)));
        // No new fixture is stored, so completeinvoice reads the rows left by completepay. ACK-2's
        // order 8 is not approved, ACK-3 is only in status B and ACK-4 is unbalanced. ACK-1
        // passes.
        assertEquals(Arrays.asList("失败原因：差旅报销单还未审批通过，不能完成开票申请。", "失败原因：选中记录未审核，不能完成开票。", "失败原因：选中记录未对平，不能完成开票。"),
                messages(OperationServiceHelper.executeOperate("completeinvoice", "er_allcheckingbill", new Object[]{1L, 2L, 3L, 4L}, OperateOption.create())));
    }

    /**
     * The first page is flagged 1 and is expected to be reset by the save. The second page must
     * keep its flag.
     */
    @Test
    void tipsNeedARowAndResetTheFirstLoginOfTheirPages() {
        JsonData.store(JSON.parseObject("{\"bos_devp_firstlogin\": [{\"id\": 71, \"pageid\": \"er_tripreim_grid_mb\", \"isfirstlogin\": \"1\"},"
                + " {\"id\": 72, \"pageid\": \"er_dailyloanbill\", \"isfirstlogin\": \"1\"}]}"));
        // The first tips object has a row with a bill type but no content. The second has no rows
        // at all.
        OperationResult result = OperationServiceHelper.executeOperate("save", "er_reimbursetips", JsonData.toObjects("er_reimbursetips",
                JSON.parseArray("[{\"tipsinfoentry\": [{\"billtype\": \"er_tripreimbill_grid\"}]}, {\"tipsinfoentry\": []}]")), OperateOption.create());
        // Only row 1 of the first object is reported, and exactly one tips record is stored.
        assertEquals(Arrays.asList("请填写“提示信息”第1行:“单据”“提示内容”。"), messages(result));
        assertEquals(1, Store.find("er_reimbursetips").size());
        assertEquals("0", Store.load("bos_devp_firstlogin", 71).getString("isfirstlogin"));
        assertEquals("1", Store.load("bos_devp_firstlogin", 72).getString("isfirstlogin"));
    }

    /**
     * Bill 401 is audited (E) and has no voucher tracker row, so it is sent back to A. Bill 402
     * has a tracker row and is refused. Bill 403 is in status C and is refused.
     */
    @Test
    void cashierRepulsesOnlyAuditedBillsWithoutVoucher() {
        OperationResult result = run("cashierrepulse", "er_dailyreimbursebill", "{\"ai_daptracker\": [{\"sourcebillid\": 402}], \"er_dailyreimbursebill\": ["
                + "{\"id\": 401, \"creator\": {\"id\": 1}, \"billno\": \"D1\", \"billstatus\": \"E\"}, {\"id\": 402, \"creator\": {\"id\": 1}, \"billno\": \"D2\", \"billstatus\": \"E\"},"
                + " {\"id\": 403, \"creator\": {\"id\": 1}, \"billno\": \"D3\", \"billstatus\": \"C\"}]}", 401L, 402L, 403L);
        assertEquals(Arrays.asList("D2该单据已生成凭证，无法打回。", "D3该单据状态非审核通过状态，无法打回。"), messages(result));
        assertEquals("A", Store.load("er_dailyreimbursebill", 401).getString("billstatus"));
    }

    @Test
    void tripLoanManualRepaySettlesAndRollbackRestoresTheBalance() {
        // %d is the id, reused in the bill number. %s is the status. The last %d is the used
        // amount, reused for both entry used-amount fields.
        String bill = "{\"id\": %d, \"creator\": {\"id\": 1}, \"billno\": \"TR-%<d\", \"billstatus\": \"%s\", \"approveamount\": 1000, \"usedamount\": %d, \"returnedamount\": 0,"
                + " \"tripentry\": [{\"triporiaccappamount\": 1000, \"tripaccappamount\": 1000, \"accusedamount\": %<d, \"oriaccusedamount\": %<d}]}";
        // Relation rows link trip request 503 (table 9001) to trip reimbursement 9, which is in
        // status C. That makes 503 the bill with an in-progress downstream bill.
        String data = "{\"botp_tabledefine\": [{\"id\": 9001, \"entitykey\": \"er_tripreqbill\"}, {\"id\": 9002, \"entitykey\": \"er_dailyreimbursebill\"}], \"botp_bfrelation\": [{\"stableid\": 9001, \"sbillid\": 503, \"tentity\": \"er_tripreimbursebill\", \"tbillid\": 9}],"
                + " \"er_tripreimbursebill\": [{\"id\": 9, \"creator\": {\"id\": 1}, \"billno\": \"CL-9\", \"billstatus\": \"C\"}], \"er_tripreqbill\": [" + String.format(bill, 501, "G", 600) + ","
                + String.format(bill, 502, "E", 0) + "," + String.format(bill, 503, "G", 0) + "]}";
        // Loan 502 is in status E and gets the "not paid" message. Loan 503 gets the downstream
        // message. Loan 501 used 600 of 1000, so 1000 − 600 = 400 is repaid.
        OperationResult result = run("manualrepay", "er_tripreqbill", data, 501L, 502L, 503L);
        assertEquals(Arrays.asList("非已付款状态单据，无需手动还款。", "下游存在在途单据，无法手动还款。"), messages(result));
        DynamicObject loan = Store.load("er_tripreqbill", 501);
        assertEquals("I", loan.getString("billstatus"));
        assertEquals(400, loan.getInt("returnedamount"));
        assertEquals(400, loan.getDynamicObjectCollection("tripentry").get(0).getInt("experepayamount"));

        // Loan 503 was never manually repaid, so it is refused. Loan 501 returns to G with its
        // balance 400 restored on the header and on the entry.
        assertEquals(Arrays.asList("非手动还款的单据，无需取消还款。"), messages(OperationServiceHelper.executeOperate("manualrepayrollback", "er_tripreqbill",
                new Object[]{501L, 503L}, OperateOption.create())));
        loan = Store.load("er_tripreqbill", 501);
        assertEquals("G", loan.getString("billstatus"));
        assertEquals(400, loan.getInt("balanceamount"));
        assertEquals(400, loan.getDynamicObjectCollection("tripentry").get(0).getInt("accbalanceamount"));
    }

    @Test
    void tripReimbursementNeedsItsEntriesOnSubmit() {
        // %d is the id, reused in the bill number. Then come the encash amount and the check-loan
        // amount, and %s is the raw trip entry rows.
        String bill = "{\"id\": %d, \"creator\": {\"id\": 1}, \"billno\": \"CL-%<d\", \"billstatus\": \"A\", \"company\": {\"id\": 100}, \"encashamount\": %d, \"checkloanamount\": %d, \"tripentry\": [%s], \"accountentry\": [], \"clearloanentry\": []}";
        // Bill 902 has no trip rows and an empty loan-clearing list, although its encash is 100
        // and its check-loan amount is 50.
        OperationResult result = run("submit", "er_tripreimbursebill", "{\"er_tripreimbursebill\": [" + String.format(bill, 901, 0, 0, "{\"tripamount\": 1, \"entryentity\": [{\"entryamount\": 1}]}")
                + "," + String.format(bill, 902, 100, 50, "") + "]}", 901L, 902L);
        // The submit's other validators ask for the payment rows too.
        assertTrue(messages(result).containsAll(Arrays.asList("submit失败：收款信息为空。", "submit失败：tripentry为空。",
                "submit失败：clearloanentry数据异常，若页面上不为空，请联系管理员。")));
        assertFalse(result.getSuccessPkIds().contains(902L));
    }

    @Test
    void manualPayPaysInFullAndTellsTheApplier() {
        // %d is the id, reused in the bill number. %s is the status, and the last %d is the pay
        // amount, reused for the unpaid amount and for both receipt-row amounts.
        String bill = "{\"id\": %d, \"creator\": {\"id\": 1}, \"billno\": \"D%<d\", \"formid\": \"er_dailyreimbursebill\", \"billstatus\": \"%s\", \"applier\": {\"id\": 11},"
                + " \"payamount\": %d, \"notpayamount\": %<d, \"accountentry\": [{\"orireceiveamount\": %<d, \"receiveamount\": %<d}]}";
        // Bill 401 (E, 300) is paid in full. Bill 402 has nothing to pay and bill 403 is already
        // in G, so they give the two messages in that order.
        OperationResult result = run("manualpay", "er_dailyreimbursebill", "{\"er_dailyreimbursebill\": [" + String.format(bill, 401, "E", 300) + ","
                + String.format(bill, 402, "E", 0) + "," + String.format(bill, 403, "G", 50) + "]}", 401L, 402L, 403L);
        assertEquals(Arrays.asList("付现金额大于0才能手动付款。", "已付款的单据不允许重复手动付款。"), messages(result));
        DynamicObject bill401 = Store.load("er_dailyreimbursebill", 401);
        assertEquals("G", bill401.getString("billstatus"));
        assertEquals(300, bill401.getInt("payedamount"));
        assertEquals(0, bill401.getInt("notpayamount"));
        assertTrue(bill401.get("head_paydate") instanceof java.util.Date);
        assertEquals("G", bill401.getDynamicObjectCollection("accountentry").get(0).getString("billstatusfield"));
        assertEquals("E", Store.find("er_manualpay").get(0).getString("statusbeforepay"));
        // The payment message goes to the applier, id 11, written as a JSON-style array of
        // receivers.
        assertEquals("[11]", Store.find("msg_message").get(0).getString("receivers"));
    }

    @Test
    void manualPayOfATripLoanSetsItsPayAmountAndTripBalances() {
        // The lambda leaves the scenario unchanged, so it runs as defined. Only the resulting trip
        // loan 501 is checked.
        kd.fi.er.Scenarios.run("manualpay-tripreq", s -> { });
        DynamicObject paid = Store.load("er_tripreqbill", 501);
        assertEquals(300, paid.getInt("payamount"));
        assertEquals(300, paid.getInt("balanceamount"));
        assertEquals(300, paid.getDynamicObjectCollection("tripentry").get(0).getInt("accbalanceamount"));
    }

    @Test
    void auditRebuildsTheExpenseReportRows() {
        // The fixture holds a stale report row of 9 for bill 401, and the bill has expense rows of
        // 120 and 80.
        assertTrue(run("audit", "er_dailyreimbursebill", "{\"er_reimburseexpense\": [{\"formid\": \"er_dailyreimbursebill\", \"billid\": 401, \"expenseamount\": 9}],"
                + " \"er_dailyreimbursebill\": [{\"id\": 401, \"creator\": {\"id\": 1}, \"billno\": \"BX-401\", \"billstatus\": \"B\", \"modifytime\": null, \"expenseentryentity\": [{\"expenseamount\": 120},"
                + " {\"expenseamount\": 80}]}]}", 401L).isSuccess());
        // After audit, only rows matching the expense entries remain, in entry order, so the stale
        // 9 is gone.
        assertEquals(Arrays.asList(120, 80), Store.find("er_reimburseexpense").stream().map(r -> r.getInt("expenseamount")).collect(Collectors.toList()));
        assertTrue(Store.load("er_dailyreimbursebill", 401).get("modifytime") instanceof java.util.Date);
    }

    @Test
    void unauditIsRefusedForVouchersDownstreamBillsAndRedOffsets() {
        // %d is the id, reused in the bill number, and %s is isredoffset. Every bill is audited
        // and has hasvoucher false.
        String bill = "{\"id\": %d, \"creator\": {\"id\": 1}, \"billno\": \"BX-%<d\", \"billstatus\": \"E\", \"hasvoucher\": false, \"isredoffset\": %s}";
        // 402 has downstream payment bill 7 and 403 has a voucher tracker row, so both are
        // refused. 404's downstream public reimbursement does not block it. 405 is red-offset and
        // is refused. Only 401 and 404 succeed.
        OperationResult result = run("unaudit", "er_dailyreimbursebill", "{\"ai_daptracker\": [{\"sourcebillid\": 403}], \"botp_tabledefine\": [{\"id\": 9001, \"entitykey\": \"er_tripreqbill\"}, {\"id\": 9002, \"entitykey\": \"er_dailyreimbursebill\"}], \"botp_bfrelation\": ["
                + "{\"stableid\": 9002, \"sbillid\": 402, \"tentity\": \"cas_paybill\", \"tbillid\": 7},"
                + " {\"stableid\": 9002, \"sbillid\": 404, \"tentity\": \"er_publicreimbursebill\", \"tbillid\": 8}],"
                + " \"cas_paybill\": [{\"id\": 7, \"creator\": {\"id\": 1}, \"billno\": \"PAY-7\", \"billstatus\": \"B\"}], \"er_publicreimbursebill\": [{\"id\": 8, \"creator\": {\"id\": 1}, \"billno\": \"DG-8\", \"billstatus\": \"B\"}], \"er_dailyreimbursebill\": ["
                + String.format(bill, 401, false) + "," + String.format(bill, 402, false) + "," + String.format(bill, 403, false) + ","
                + String.format(bill, 404, false) + "," + String.format(bill, 405, true) + "]}", 401L, 402L, 403L, 404L, 405L);
        assertEquals(Arrays.asList("存在下游单据，不能进行unaudit。", "该单据已生成凭证，不允许unaudit。如确定要unaudit，请先删除关联的凭证。", "已红冲的单据不允许反审核。"),
                messages(result));
        assertEquals(Arrays.asList(401L, 404L), result.getSuccessPkIds());
    }

    @Test
    void unauditAsksForAnOpinionAndKeepsItFirst() {
        JsonData.store(JSON.parseObject("{\"bos_user\": [{\"id\": 1, \"name\": \"Wang\"}], \"er_dailyapplybill\": [{\"id\": 601, \"creator\": {\"id\": 1}, \"billno\": \"SQ-601\", \"billstatus\": \"E\","
                + " \"unauditmsg\": \"old\"}]}"));
        RequestContext.get().setCurrUserId(1L);
        // With no confirm result in the options, unaudit stops to ask for an opinion, fails, and
        // leaves the bill in E.
        OperationResult asked = OperationServiceHelper.executeOperate("unaudit", "er_dailyapplybill", new Object[]{601L}, OperateOption.create());
        assertFalse(asked.isSuccess());
        assertEquals("E", Store.load("er_dailyapplybill", 601).getString("billstatus"));

        OperateOption option = OperateOption.create();
        // The value is JSON keyed by the plugin class name, and the entry's value is itself a JSON
        // string. That is why its quotes are escaped twice.
        option.setVariableValue("interactionconfirmresult", "{\"kd.fi.er.opplugin.UnAuditMsgOpPlugin\": \"{\\\"OP\\\": \\\"btnok\\\", \\\"msg\\\": \\\"split\\\"}\"}");
        assertTrue(OperationServiceHelper.executeOperate("unaudit", "er_dailyapplybill", new Object[]{601L}, option).isSuccess());
        String msg = Store.load("er_dailyapplybill", 601).getString("unauditmsg");
        // The new opinion is put before the old text, joined by CRLF. Only the end is checked,
        // because the start of the line is not fixed by this test.
        assertTrue(msg.endsWith(" Wang 反审核意见：split\r\nold"), msg);

        option.setVariableValue("interactionconfirmresult", "{\"kd.fi.er.opplugin.UnAuditMsgOpPlugin\": \"{\\\"OP\\\": \\\"btncancel\\\"}\"}");
        // The option is reused with btncancel, and the operation reports the cancel message rather
        // than running.
        assertEquals("用户取消操作。", OperationServiceHelper.executeOperate("unaudit", "er_dailyapplybill", new Object[]{601L}, option).getMessage());
    }

    @Test
    void billChangeCopiesThePayerUnlessTheSourceIsInProgress() {
        // %d is the change id. The next %d is the source loan id, written as a string and reused
        // in the bill number. The last %d is the changed entry id.
        String change = "{\"id\": %d, \"billstatus\": \"B\", \"originalentry\": [{\"seq\": 1, \"sourcebilltype\": \"er_dailyloanbill\", \"sourcebillid\": \"%d\","
                + " \"sourcebillno\": \"DL-%<d\"}], \"changeentry\": [{\"changebilltype\": \"er_dailyloanbill\", \"changeentryid\": \"%d\", \"changepayeer\": {\"id\": 2},"
                + " \"changepayername\": \"Li\", \"changepayerbank\": {\"id\": 32}}]}";
        // Loan 701 is in status E with buildedamount 0, so its payer can be changed. Loan 703 is
        // in status B with 100 already built, so change 803 is refused on row 1.
        OperationResult result = run("audit", "er_billchange", "{\"er_dailyloanbill\": [{\"id\": 701, \"creator\": {\"id\": 1}, \"billno\": \"JK-701\", \"billstatus\": \"E\", \"accountentry\": [{\"id\": 7011,"
                + " \"payer\": {\"id\": 1}, \"payername\": \"Zhang\", \"buildedamount\": 0}]}, {\"id\": 703, \"creator\": {\"id\": 1}, \"billno\": \"JK-703\", \"billstatus\": \"B\", \"accountentry\": [{\"id\": 7031,"
                + " \"payer\": {\"id\": 1}, \"payername\": \"Zhang\", \"buildedamount\": 100}]}], \"er_billchange\": [" + String.format(change, 801, 701, 7011) + ","
                + String.format(change, 803, 703, 7031) + "]}", 801L, 803L);
        assertEquals(Arrays.asList("审核失败。第1行，单据DL-703，单据类型er_dailyloanbill不符合变更要求，无法变更。"), messages(result));
        DynamicObject row = Store.load("er_dailyloanbill", 701).getDynamicObjectCollection("accountentry").get(0);
        assertEquals("Li", row.getString("payername"));
        assertEquals(2L, row.getLong("payer"));
        assertEquals(32L, row.getLong("payerbank"));
        assertEquals("Zhang", Store.load("er_dailyloanbill", 703).getDynamicObjectCollection("accountentry").get(0).getString("payername"));
    }

    @Test
    void amountChecksRefuseMismatchedTotalsAndAmountsOutOfRange() {
        // %d is the id. The first %s sets reimburseamount and payamount, the second %s sets both
        // expense amounts, %2$s reuses the first %s for receiveamount, and the last %s is
        // invoiceischange.
        String bill = "{\"id\": %d, \"creator\": {\"id\": 1}, \"billno\": \"DG-%<d\", \"billstatus\": \"A\", \"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110},"
                + " \"costcompany\": {\"id\": 100}, \"limitinfo\": \"x\", \"reimburseamount\": %s, \"payamount\": %<s,"
                + " \"expenseentryentity\": [{\"expenseamount\": %s, \"currexpenseamount\": %<s}], \"accountentry\": [{\"receiveamount\": %2$s}], \"invoiceentry\": [{\"invoiceischange\": \"%s\"}]}";
        // Bill 451 has 300 against 300 and passes. Bill 452 has 500 against 450. Bill 453 has
        // 12345678901234.50, which has 14 integer digits against a 13-digit limit, against 0.00.
        OperationResult result = run("submit", "er_publicreimbursebill", "{" + Scenarios.ORGS + ", \"er_publicreimbursebill\": [" + String.format(bill, 451, "300.00", "300.00", "2") + ","
                + String.format(bill, 452, "500.00", "450.00", "1") + "," + String.format(bill, 453, "12345678901234.50", "0.00", "1") + "]}", 451L, 452L, 453L);
        // Bill 453 is reported once for each out-of-range field. The header-versus-detail mismatch
        // appears twice, once each for 452 and 453.
        assertEquals(Arrays.asList("payamount的值12345678901234.50超出范围[-9999999999999.999999999999,9999999999999.999999999999]。",
                "reimburseamount的值12345678901234.50超出范围[-9999999999999.999999999999,9999999999999.999999999999]。",
                "receiveamount的值12345678901234.50超出范围[-9999999999999.999999999999,9999999999999.999999999999]。",
                "费用金额不等于费用明细金额之和。", "费用金额不等于费用明细金额之和。"), messages(result));
        DynamicObject saved = Store.load("er_publicreimbursebill", 451);
        assertEquals("B", saved.getString("billstatus"));
        // Bill 451 has invoiceischange "2", and passing submit marks its invoices modified and
        // clears limitinfo.
        assertTrue(saved.getBoolean("isinvoicemodified"));
        assertEquals("", saved.getString("limitinfo"));
        assertEquals(4, Store.find("er_datalog").size());

        Store.clear();
        // datacheck.expenseAmount false turns off the header-versus-detail check, so 452 with 500
        // against 450 now passes.
        String off = "{" + Scenarios.ORGS + ", \"er_stdconfig\": [{\"key\": \"datacheck.expenseAmount\", \"value\": \"false\"}], \"er_publicreimbursebill\": ["
                + String.format(bill, 452, "500.00", "450.00", "1") + "]}";
        assertTrue(run("submit", "er_publicreimbursebill", off, 452L).isSuccess());
    }

    @Test
    void submitRefusesFrozenOrDisabledOrganisations() {
        // Org 120 is disabled and has no structure row, while 100 and 110 are enabled and not
        // frozen in view 9101.
        String orgs = "\"bos_org\": [{\"id\": 100, \"enable\": true}, {\"id\": 110, \"enable\": true}, {\"id\": 120, \"enable\": false}],"
                + " \"bos_org_viewschema\": [{\"id\": 9101, \"number\": \"01\"}], \"bos_org_structure\": [{\"view\": {\"id\": 9101}, \"org\": {\"id\": 100}, \"isfreeze\": false},"
                + " {\"view\": {\"id\": 9101}, \"org\": {\"id\": 110}, \"isfreeze\": false}], ";
        String bill = "{\"id\": %d, \"creator\": {\"id\": 1}, \"billno\": \"JK-%<d\", \"billstatus\": \"A\", \"company\": {\"id\": 100}, \"org\": {\"id\": %d}, \"costcompany\": {\"id\": 100},"
                + " \"costdept\": {\"id\": %d}, \"expenseentryentity\": [{\"entrycostdept\": {\"id\": %<d}, \"entrycostcompany\": {\"id\": 100}}]}";
        // Bill 702 uses org 120 as its department and gets the sealed-department message. Bill 703
        // uses 120 as its cost department and gets the disabled message. Bill 701 succeeds.
        OperationResult result = run("submit", "er_dailyloanbill", "{" + orgs + "\"er_dailyloanbill\": [" + String.format(bill, 701, 110, 110) + ","
                + String.format(bill, 702, 120, 110) + "," + String.format(bill, 703, 110, 120) + "]}", 701L, 702L, 703L);
        assertEquals(Arrays.asList("单头“部门”已封存，请重新填写后提交。", "单据单头“费用承担部门”已禁用，请重新填写后提交。"), messages(result));
        assertEquals(Arrays.asList(701L), result.getSuccessPkIds());

        Store.clear();
        // With expensesassumeshowtypes 2, both in the parameter and on the bill, the cost
        // department is checked per entry row. The replace inserts the field before billstatus.
        String byEntry = "{" + orgs + "\"er_parameter\": [{\"org\": {\"id\": 100}, \"expensesassumeshowtypes\": \"2\"}], \"er_dailyloanbill\": ["
                + String.format(bill, 703, 110, 120).replace("\"billstatus\"", "\"expensesassumeshowtypes\": \"2\", \"billstatus\"") + "]}";
        assertEquals(Arrays.asList("第1行费用承担部门已禁用，请重新填写后提交。"), messages(run("submit", "er_dailyloanbill", byEntry, 703L)));
    }

    @Test
    void aBillWithoutCompanyDoesNotStopTheOrgChecksOfLaterBills() {
        // Removes the company from the first reimbursement bill in the scenario's data before it
        // runs.
        OperationResult result = Scenarios.run("orgcheck-submit-reim", s -> s.getJSONObject("data").getJSONArray("er_dailyreimbursebill").getJSONObject(0).remove("company"));
        // The later bills' org checks still report row and header problems, and no bill succeeds.
        assertTrue(messages(result).containsAll(Arrays.asList("第2行费用承担部门已禁用，请重新填写后提交。", "单头“部门”已封存，请重新填写后提交。")));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
