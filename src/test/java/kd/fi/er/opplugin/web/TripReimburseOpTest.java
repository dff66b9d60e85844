/*
 * Runs er_tripreimbursebill operations (submit, unsubmit, audit, approveandsubmit and
 * auditnotpass) against an in-memory store. setUp seeds the orgs, two currencies and three expense
 * items. Most tests copy a passing bill template, change one field to break one rule, store the
 * bills through run, execute the operation by id, and compare the error messages in order and the
 * stored billstatus. Parameters set through param build up in record 9001 during a test, so every
 * bill run after a param call sees that setting. Two tests hand their setup to named Scenarios and
 * only read the budget_release rows.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.Scenarios;

class TripReimburseOpTest {

    /**
     * Every upper-case ID is replaced by the bill id, and the keys are lower case, so only the
     * placeholders change. For example, bill(601) gives billno CL-601, trip entry 6011, expense
     * row 60111 and account row 6015. All amounts agree at 300 (tripamount, entryamount,
     * receiveamount, amount, encashamount and approveamount), so the untouched template passes
     * submit.
     */
    private static final String BILL = "{'id':ID,'creator':{'id':1},'billno':'CL-ID','billstatus':'A','billkind':'0','company':{'id':100},"
            + "'org':{'id':110},'costcompany':{'id':100},'costdept':{'id':110},'amount':300,'encashamount':300,'approveamount':300,'monthsettleamount':0,"
            + "'tripentry':[{'id':ID1,'tripentryarea':{'id':9},'startdate':'2026-11-02','enddate':'2026-11-04','tripamount':300,"
            + "'entryentity':[{'id':ID11,'expenseitem':{'id':31},'entrycurrency':{'id':1},'exchangerate':1,"
            + "'orientryamount':300,'entryamount':300,'mulseatgrade':'2','triparea':{'id':9}}]}],"
            + "'accountentry':[{'id':ID5,'accountcurrency':{'id':1},'accexchangerate':1,'receiveamount':300}],'clearloanentry':[]}";

    @BeforeEach
    void setUp() {
        Store.clear();
        // The template row uses expense item 31. Item 32 is swapped in for the over-standard
        // amount case and item 33 for the tax cases.
        JsonData.store(JSON.parseObject("{" + Scenarios.ORGS + ",'bd_currency':[{'id':1,'name':'人民币'},{'id':2,'name':'美元'}],"
                + "'er_expenseitemedit':[{'id':31,'number':'T01','attribute':'4'},{'id':32,'number':'T02','attribute':'5'},{'id':33,'number':'002','attribute':'3'}]}"));
    }

    private static JSONObject bill(long id) {
        // String.replace changes every occurrence, so the derived entry ids and the billno all
        // follow the id passed in.
        return JSON.parseObject(BILL.replace("ID", String.valueOf(id)));
    }

    private static JSONObject row(JSONObject bill) {
        // Returns the first expense row of the first trip. Tests edit this object in place, and
        // the change shows up in the bill they then run.
        return bill.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
    }

    /**
     * Wraps records of a single entity under its key so that one call can store several of them.
     */
    private static void store(String entity, Object... records) {
        JSONObject data = new JSONObject();
        data.put(entity, new JSONArray(Arrays.asList(records)));
        JsonData.store(data);
    }

    private static void param(String key, String value) {
        // The record is loaded before the new one-key record is stored. If a record already
        // existed, the loaded copy, which still holds the earlier keys, gets the new key and is
        // saved after it, so parameters set earlier in the test remain.
        DynamicObject param = Store.load("er_parameter", 9001L);
        store("er_parameter", JSON.parseObject("{'id':9001,'org':100,'" + key + "':'" + value + "'}"));
        if (param != null) {
            param.set(key, value);
            Store.save(param);
        }
    }

    private static OperationResult run(String key, JSONObject... bills) {
        // Bills are stored first and only their ids are passed to the operation, so it loads them
        // from the store. The status assertions then read what the operation wrote back.
        store("er_tripreimbursebill", (Object[]) bills);
        return OperationServiceHelper.executeOperate(key, "er_tripreimbursebill",
                Arrays.stream(bills).map(b -> b.getLong("id")).toArray(), OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static String status(long id) {
        // A bill missing from the store makes getString fail on null rather than return a status.
        return Store.load("er_tripreimbursebill", id).getString("billstatus");
    }

    @Test
    void submitStoresGoodBillsAndWritesBackToTheRequest() {
        // Request 501 has one trip entry, 5011, in status E. The good bill links to it through
        // tripentrysourceid, and submit is expected to set that entry to B.
        store("er_tripreqbill", JSON.parseObject("{'id':501,'creator':{'id':1},'billno':'CC-501','tripentry':[{'id':5011,'tripentrystatus':'E'}]}"));
        JSONObject good = bill(601);
        good.getJSONArray("tripentry").getJSONObject(0).put("tripentrysourceid", 5011);
        // Adds a second expense row with amount 0. The trip still sums to 300 + 0 = 300, and the
        // stored bill ends with one row, so submit drops rows that have no amount.
        good.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity")
                .add(JSON.parseObject("{'id':60112,'entrycurrency':{'id':1},'exchangerate':1,'entryamount':0}"));
        JSONObject bad = bill(602);
        // A tripamount of 250 against row totals of 300 fails only bill 602. Bill 601 still moves
        // to B, so one failing bill does not block the others in the batch.
        bad.getJSONArray("tripentry").getJSONObject(0).put("tripamount", 250);
        OperationResult result = run("submit", good, bad);
        assertEquals(Arrays.asList("行程金额应等于明细金额之和。"), messages(result));
        assertEquals("B", status(601));
        assertEquals("A", status(602));
        assertEquals(1, Store.load("er_tripreimbursebill", 601).getDynamicObjectCollection("tripentry").get(0)
                .getDynamicObjectCollection("entryentity").size());
        assertEquals("B", Store.load("er_tripreqbill", 501).getDynamicObjectCollection("tripentry").get(0).getString("tripentrystatus"));
    }

    @Test
    void submitKeepsOnlyClearingRowsWithAnAmountAndSnapshotsThem() {
        // With this er_stdconfig entry set to 1, row 1 (amount 0) is dropped. Row 2 (no amount,
        // but sourced from er_tripreqbill) and row 3 (amount 100) are kept. Checkloanamount
        // becomes 100, and the kept row 3, at index 1, gets a snaploanclearamount of 100.
        store("er_stdconfig", JSON.parseObject("{'key':'clearloanentry_of_tripreimbill','value':'1'}"));
        JSONObject bill = bill(605);
        bill.put("clearloanentry", JSON.parseArray("[{'id':1,'loanclearoriamount':0},{'id':2,'srcbilltype':'er_tripreqbill'},"
                + "{'id':3,'loanclearoriamount':100,'loanclearamount':100,'loanoribalanceamount':100}]"));
        assertTrue(run("submit", bill).isSuccess());
        DynamicObject stored = Store.load("er_tripreimbursebill", 605);
        assertEquals(Arrays.asList(2L, 3L), stored.getDynamicObjectCollection("clearloanentry").stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertEquals(0, stored.getBigDecimal("checkloanamount").compareTo(BigDecimal.valueOf(100)));
        assertEquals(0, stored.getDynamicObjectCollection("clearloanentry").get(1).getBigDecimal("snaploanclearamount")
                .compareTo(BigDecimal.valueOf(100)));
    }

    @Test
    void submitStopsWhenTheTaxExceedsTheLinkedInvoiceItems() {
        JSONObject bill = bill(606);
        // The tax of 30 on row 60611 is compared with the 18 of the invoice item that points to it
        // through itementryid. This failure is read from result.getMessage rather than from the
        // error list, and the bill stays in A.
        row(bill).put("taxamount", 30);
        bill.put("invoiceitementry", JSON.parseArray("[{'itementryid':60611,'invoiceitemtaxamout':18}]"));
        OperationResult result = run("submit", bill);
        assertFalse(result.isSuccess());
        assertEquals("第1行费用明细的税额大于关联发票的税额。", result.getMessage());
        assertEquals("A", status(606));
    }

    @Test
    void submitChecksAmounts() {
        JSONObject receive = bill(611);
        // Receiving 200 against an amount and encashamount of 300 breaks two rules at once, and
        // both messages are expected.
        receive.getJSONArray("accountentry").getJSONObject(0).put("receiveamount", 200);
        assertEquals(Arrays.asList("收款信息的收款金额之和不等于付款金额。", "收款金额本位币之和应等于付现金额。"), messages(run("submit", receive)));
        JSONObject tax = bill(612);
        // Item 33 with a tax of 400 on a 300 row breaks the rule that the amount must exceed the
        // tax.
        row(tax).put("expenseitem", JSON.parseObject("{'id':33}"));
        row(tax).put("taxamount", 400);
        assertEquals(Arrays.asList("报销金额必须大于税额。"), messages(run("submit", tax)));
        // This parameter is set only after the tax bill has run, so only bill 613, with
        // approveamount 0, is checked against the greater-than-zero rule.
        param("reimburseamountlargerzero", "true");
        JSONObject zero = bill(613);
        zero.put("approveamount", 0);
        assertEquals(Arrays.asList("报销金额必须大于0，请修改。"), messages(run("submit", zero)));
    }

    @Test
    void submitAppliesTripStandards() {
        // Turns on trip standards with control 2 and vehicle control 1. Each of the four bills
        // breaks one standard rule. The expected list starts with the missing-area message of the
        // last bill, so the order follows the checks rather than the bills.
        param("enabletripstandard", "true");
        param("tripstandardcontrol", "2");
        param("vehiclestdcontrol", "1");
        JSONObject hotel = bill(621);
        // Item 32 marked isover gives the amount-over-standard refusal. Item 31 marked isover
        // (bill 622) instead asks for an explanation of the seat grade.
        row(hotel).put("expenseitem", JSON.parseObject("{'id':32}"));
        row(hotel).put("isover", "1");
        JSONObject train = bill(622);
        row(train).put("isover", "1");
        JSONObject seat = bill(623);
        row(seat).put("mulseatgrade", "");
        JSONObject noArea = bill(624);
        noArea.getJSONArray("tripentry").getJSONObject(0).remove("tripentryarea");
        OperationResult result = run("submit", hotel, train, seat, noArea);
        assertEquals(Arrays.asList("行程卡片分录第1行出差地域不能为空，请修改。",
                "第1段行程，第1行明细报销金额已超标，不允许提交。",
                "第1段行程，第1行明细座位等级已超标，请填写超标说明。",
                "第1段行程，第1行明细mulseatgrade不能为空。"), messages(result));
        assertEquals("A", status(621));
    }

    @Test
    void submitChecksTheTripRowsOrgsAndThePayByHeadCurrency() {
        // The parameter and each bill both carry expensesassumeshowtypes 2. Bill 671 charges dept
        // 120, which is stored as disabled. Bill 672 pays by head with a row in currency 2 while
        // its receiving row stays in currency 1.
        param("expensesassumeshowtypes", "2");
        store("bos_org", JSON.parseObject("{'id':120,'enable':false}"));
        JSONObject disabled = bill(671);
        JSONObject byHead = bill(672);
        byHead.put("ispaybyhead", true);
        row(byHead).put("entrycurrency", JSON.parseObject("{'id':2}"));
        for (JSONObject bill : new JSONObject[]{disabled, byHead}) {
            bill.put("expensesassumeshowtypes", "2");
            // putAll merges the trip-level currency, company and dept into the existing trip entry
            // without touching its other fields.
            bill.getJSONArray("tripentry").getJSONObject(0).putAll(JSON.parseObject("{'tripcurrency':{'id':1},'entrycostcompany':{'id':100},"
                    + "'entrycostdept':{'id':" + (bill == disabled ? 120 : 110) + "}}"));
        }
        assertEquals(Arrays.asList("ispaybyhead单据行程明细中的币种和收款信息的币种必须相同。", "第1行费用承担部门已禁用，请重新填写后提交。"),
                messages(run("submit", disabled, byHead)));
    }

    @Test
    void submitRefusesOverlappingTrips() {
        param("tripdatecontrol", "true");
        param("enabletripstandard", "true");
        JSONObject bill = bill(631);
        // Copies the first trip, and replacing 6311 with 6312 renumbers both the entry (6312) and
        // its row (63111 becomes 63121). The copy then starts on the first trip's middle day, so
        // the two trips overlap.
        JSONObject second = JSON.parseObject(bill.getJSONArray("tripentry").getJSONObject(0).toJSONString().replace("6311", "6312"));
        second.put("startdate", "2026-11-03");
        bill.getJSONArray("tripentry").add(second);
        // The totals are doubled to 600 to match the two trips, so the overlap is the only message
        // left.
        bill.put("amount", 600);
        bill.put("encashamount", 600);
        bill.getJSONArray("accountentry").getJSONObject(0).put("receiveamount", 600);
        assertEquals(Arrays.asList("“Org 1”已开启“行程期间控制”系统参数。第2行与之前的行程日期有冲突，请重新调整行程的行程日期。"),
                messages(run("submit", bill)));
    }

    @Test
    void submitChecksLoanClearing() {
        JSONObject over = bill(641);
        // Clearing 500 is above both the loan balance of 400 and the reimbursed 300, so two
        // messages are expected.
        over.put("clearloanentry", JSON.parseArray("[{'id':6417,'loancurrency':{'id':1},'loanclearoriamount':500,"
                + "'loanclearamount':500,'loanoribalanceamount':400}]"));
        assertEquals(Arrays.asList("冲销金额不得超过借款余额。", "冲销金额不能大于报销金额。"), messages(run("submit", over)));
        JSONObject byCurrency = bill(642);
        // With loanchecktype 1, a loan in currency 2 cannot be cleared because every trip row is
        // in currency 1. The message names currency 2 by its bd_currency name.
        byCurrency.put("loanchecktype", "1");
        byCurrency.put("clearloanentry", JSON.parseArray("[{'id':6427,'loancurrency':{'id':2},'loanclearoriamount':50,"
                + "'loanclearamount':350,'loanoribalanceamount':100}]"));
        assertEquals(Arrays.asList("差旅明细中未报销“美元”，无法冲销。"), messages(run("submit", byCurrency)));
    }

    @Test
    void submitChecksCurrencies() {
        JSONObject rates = bill(651);
        // Currency 1 appears at rate 1 on the row and at 1.1 on the receiving row, which breaks
        // the one-rate-per-currency rule.
        rates.getJSONArray("accountentry").getJSONObject(0).put("accexchangerate", 1.1);
        assertEquals(Arrays.asList("同一种币种请录入相同汇率。"), messages(run("submit", rates)));
        // With isiscxk set to 1, a loan in currency 2 against receipts in currency 1 is refused.
        param("isiscxk", "1");
        JSONObject loan = bill(652);
        loan.put("clearloanentry", JSON.parseArray("[{'id':6527,'loancurrency':{'id':2},'loanclearoriamount':10,"
                + "'loanclearamount':10,'loanoribalanceamount':100}]"));
        assertEquals(Arrays.asList("与星空集成，收款币种与冲销借款币种需一致，请修改后再提交。"), messages(run("submit", loan)));
    }

    @Test
    void submitChecksOrdersAndTheRequests() {
        // Table 7 stands for er_tripreqbill. The relations link request 501 to reimbursements 661
        // and 669, and request 502 to 662. An unreimbursed order on CC-501 blocks 661, and 502 in
        // status C with ischange set blocks 662.
        store("botp_tabledefine", JSON.parseObject("{'id':7,'entitykey':'er_tripreqbill'}"));
        store("er_tripreqbill", JSON.parseObject("{'id':501,'creator':{'id':1},'billno':'CC-501','billstatus':'E'}"),
                JSON.parseObject("{'id':502,'creator':{'id':1},'billno':'CC-502','billstatus':'C','ischange':true}"));
        store("er_allorderbill", JSON.parseObject("{'creator':{'id':1},'billno':'AOD-1','ordernum':'ORD-1','oabillnum':'CC-501','isreimburse':false}"));
        store("botp_bfrelation", JSON.parseObject("{'sbillid':501,'stableid':7,'tentity':'er_tripreimbursebill','tbillid':661}"),
                JSON.parseObject("{'sbillid':502,'stableid':7,'tentity':'er_tripreimbursebill','tbillid':662}"),
                JSON.parseObject("{'sbillid':501,'stableid':7,'tentity':'er_tripreimbursebill','tbillid':669}"));
        // Bill 669 is already in status B and holds order ORD-9, so bill 663 claiming the same
        // order is refused.
        store("er_tripreimbursebill", JSON.parseObject("{'id':669,'creator':{'id':1},'billno':'CL-669','billstatus':'B',"
                + "'tripentry':[{'entryentity':[{'ordernum':'ORD-9'}]}]}"));
        JSONObject openOrders = bill(661);
        OperationResult result = run("submit", openOrders);
        assertEquals("A", status(661));
        assertEquals(Arrays.asList("关联的出差申请单存在未报销的商旅订单：ORD-1。"), messages(result));
        JSONObject changed = bill(662);
        assertEquals(Arrays.asList("关联出差申请单 CC-502 不为审核通过状态，请重新选择。"), messages(run("submit", changed)));
        JSONObject ordered = bill(663);
        row(ordered).put("ordernum", "ORD-9");
        assertEquals(Arrays.asList("订单已在差旅报销单CL-669中报销，不能重复报销。"), messages(run("submit", ordered)));
        JSONObject applied = bill(664);
        // A write-off row naming CC-501 is refused because 501 already has downstream
        // reimbursements through the relations above.
        applied.put("writeoffapply", JSON.parseArray("[{'applybillno':'CC-501'}]"));
        assertEquals(Arrays.asList("冲申请分录关联单据已存在下游单据，请清理后操作。"), messages(run("submit", applied)));
    }

    @Test
    void unsubmitWritesBackUnlessRejectedOrAlreadyHandled() {
        // Request 501 has three entries in status B. Bills 701 to 703 point at entries 5011 to
        // 5013 in turn, and a bos_appcache entry is keyed with 703's id.
        store("er_tripreqbill", JSON.parseObject("{'id':501,'creator':{'id':1},'billno':'CC-501','tripentry':[{'id':5011,'tripentrystatus':'B'},"
                + "{'id':5012,'tripentrystatus':'B'},{'id':5013,'tripentrystatus':'B'}]}"));
        store("bos_appcache", JSON.parseObject("{'id':'er:trip_reimburse_unsubmit_703','value':703}"));
        JSONObject[] bills = new JSONObject[3];
        String[] before = {"B", "D", "B"};
        for (int i = 0; i < 3; i++) {
            // Builds bills 701 to 703 with statuses B, D and B. Isloan is true only for 703.
            bills[i] = JSON.parseObject("{'id':70" + (i + 1) + ",'creator':{'id':1},'billno':'CL-70" + (i + 1) + "','billstatus':'" + before[i] + "','isloan':" + (i == 2)
                    + ",'tripentry':[{'tripentrysourceid':501" + (i + 1) + ",'tripentrystatus':'B'}]}");
        }
        // Only entry 5011 goes to E. Bill 702, in status D, leaves 5012 at B but has its own entry
        // set to A. Bill 703 leaves 5013 at B, and its cache entry is removed.
        assertTrue(run("unsubmit", bills).isSuccess());
        List<String> reqRows = Store.load("er_tripreqbill", 501).getDynamicObjectCollection("tripentry").stream()
                .map(r -> r.getString("tripentrystatus")).collect(Collectors.toList());
        assertEquals(Arrays.asList("E", "B", "B"), reqRows);
        assertEquals("A", Store.load("er_tripreimbursebill", 702).getDynamicObjectCollection("tripentry").get(0).getString("tripentrystatus"));
        assertEquals(null, Store.load("bos_appcache", "er:trip_reimburse_unsubmit_703"));
    }

    @Test
    void auditNeedsEndDatesAndGeneratesTheShareBill() {
        // Bill 801 is marked isbeforeshare and has a share detail, so audit is expected to create
        // one er_expensesharebill and set autogenshare. Bill 802's second trip has no enddate, so
        // only 801 succeeds.
        JSONObject shared = JSON.parseObject("{'id':801,'creator':{'id':1},'billno':'CL-801','billstatus':'B','billkind':'0','isbeforeshare':true,"
                + "'tripentry':[{'enddate':'2026-11-04'}],'sharedetailentry':[{'shareamount':300}]}");
        JSONObject noEnd = JSON.parseObject("{'id':802,'creator':{'id':1},'billno':'CL-802','billstatus':'B','billkind':'0','tripentry':[{'enddate':'2026-11-04'},{}]}");
        OperationResult result = run("audit", shared, noEnd);
        assertEquals(Arrays.asList("第2行，行程信息“结束日期”不能为空。"), messages(result));
        assertEquals(Arrays.asList(801L), result.getSuccessPkIds());
        assertEquals(1, Store.find("er_expensesharebill").size());
        assertTrue(Store.load("er_tripreimbursebill", 801).getBoolean("autogenshare"));
    }

    @Test
    void approveSubmitChecksPaidAmountsAndDeductibleTax() {
        // A template with placeholders ID, NOTPAY, TAX and RECEIVE. Encashamount is fixed at 100
        // and taxamount at 6.
        String bill = "{'id':ID,'creator':{'id':1},'billno':'CL-ID','encashamount':100,'notpayamount':NOTPAY,'tripentry':[{'entryentity':[{'deductibletax':TAX,'taxamount':6}]}],"
                + "'accountentry':[{'receiveamount':RECEIVE}]}";
        // Bill 901 receives 90 against 100, and bill 902 has notpayamount 80 against 100, so each
        // breaks a different rule.
        OperationResult receiveAndNotPaid = run("approveandsubmit", JSON.parseObject(bill.replace("ID", "901").replace("NOTPAY", "100")
                .replace("TAX", "0").replace("RECEIVE", "90")), JSON.parseObject(bill.replace("ID", "902").replace("NOTPAY", "80")
                .replace("TAX", "0").replace("RECEIVE", "100")));
        assertEquals(Arrays.asList("收款金额本位币之和应等于付现金额。", "未付金额必须等于付现金额。"), messages(receiveAndNotPaid));
        // Bill 903's deductibletax of 8 is above its taxamount of 6.
        OperationResult tax = run("approveandsubmit", JSON.parseObject(bill.replace("ID", "903").replace("NOTPAY", "100")
                .replace("TAX", "8").replace("RECEIVE", "100")));
        assertEquals(Arrays.asList("第1行费用明细的抵扣税额不能大于税额。"), messages(tax));
    }

    @Test
    void auditReleasesTheBudgetOfClosedRequestsWithNoOtherBillInProgress() {
        // The customizer does nothing, so the named scenario runs as stored. Only the
        // budget_release rows it leaves are checked.
        Scenarios.run("closeupstream-audit", s -> { });
        assertEquals(Arrays.asList("er_tripreqbill 501 TQ-501"), Store.find("budget_release").stream()
                .map(r -> r.getString("entity") + " " + r.get("billid") + " " + r.getString("billno")).collect(Collectors.toList()));
    }

    @Test
    void auditReleasesTheBudgetOfAClosedDailyLoanItClears() {
        Scenarios.run("tripreim-audit-releaseloan", s -> { });
        assertEquals(Arrays.asList("er_dailyloanbill 541"), Store.find("budget_release").stream()
                .map(r -> r.getString("entity") + " " + r.get("billid")).collect(Collectors.toList()));
    }

    @Test
    void notPassRejectsTheBillAndRecordsItsLinksAgain() {
        // The stored relation names source 300, while the bill's billhead_lk names 301. After
        // auditnotpass only 301 remains, so the links are rebuilt from billhead_lk.
        store("botp_bfrelation", JSON.parseObject("{'sbillid':300,'stableid':7,'tentity':'er_tripreimbursebill','tbillid':901}"));
        assertTrue(run("auditnotpass", JSON.parseObject("{'id':901,'creator':{'id':1},'billno':'CL-901','billhead_lk':[{'billhead_lk_sbillid':301,'billhead_lk_stableid':7}]}"))
                .isSuccess());
        assertEquals(Arrays.asList(301L), Store.find("botp_bfrelation").stream().map(r -> r.getLong("sbillid")).collect(Collectors.toList()));
        assertEquals("D", status(901));
    }

    @Test
    void everyBillOfABatchIsChecked() {
        JSONObject receive = bill(631);
        receive.getJSONArray("accountentry").getJSONObject(0).put("receiveamount", 200);
        JSONObject tax = bill(632);
        row(tax).put("expenseitem", JSON.parseObject("{'id':33}"));
        row(tax).put("taxamount", 400);
        // Each bill has its own fault. The tax message of the second bill still appears and no id
        // succeeds, so checking continues past a failed bill.
        OperationResult result = run("submit", receive, tax);
        assertTrue(messages(result).contains("报销金额必须大于税额。"));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void aTripWithoutStartIsReportedNotComparedWithThePreviousOne() {
        param("tripdatecontrol", "true");
        param("enabletripstandard", "true");
        JSONObject noStart = bill(652);
        // The added trip has an enddate but no startdate. The missing-time message is expected
        // instead of an overlap comparison with trip 1.
        noStart.getJSONArray("tripentry").add(JSON.parseObject("{'id':6522,'tripentryarea':{'id':9},'enddate':'2026-11-05','tripamount':0,'entryentity':[]}"));
        assertTrue(messages(run("submit", noStart)).contains("第2段行程开始时间，结束时间不能为空。"));
    }
}
