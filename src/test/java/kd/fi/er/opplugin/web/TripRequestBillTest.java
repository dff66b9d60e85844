/*
 * Runs er_tripreqbill operations against an in-memory store, from save and submit through audit,
 * unaudit, change and revoke, along with the stakeholder change bill that writes into requests.
 * setUp clears the store and sets user 1 as the current user, whom many bills name as applier or
 * creator. Tests use run to act on stored bills by id, or runNew to turn a JSON array into new
 * unsaved bills. They then compare the error messages in order and read back the stored bills,
 * sync rows and messages.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

class TripRequestBillTest {

    private static final String BILL = "er_tripreqbill";

    /** The orgs of a request that its submit checks. */
    private static final String ORGS = "company:{id:100},org:{id:110},costcompany:{id:100},costdept:{id:110}";

    @BeforeEach
    void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(1);
    }

    private static void store(String json) {
        JsonData.store(JSON.parseObject(json));
    }

    private static OperationResult run(String key, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(key, entity, ids, OperateOption.create());
    }

    /**
     * The bills go to the operation without being stored first, so a bill that fails is never
     * saved.
     */
    private static OperationResult runNew(String key, String bills) {
        return OperationServiceHelper.executeOperate(key, BILL, JsonData.toObjects(BILL, JSON.parseArray(bills)), OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    @Test
    void saveDefaultsTheApplierAsTravelerAndFillsTheHeader() {
        // Bill 11 (origin 3) has a first trip with no travelers, which is filled with applier 1.
        // Its second trip lists user 2, so multitravelers holds 2, and rto takes the last trip's
        // destination, 503. Bill 12, with origin 1, keeps its empty traveler list.
        OperationResult result = runNew("save", "[{id:11,origin:'3',applier:{id:1},tripentry:["
                + "{from:{id:501},to:{id:502},startdate:'2026-12-01',enddate:'2026-12-03',travelers:[]},"
                + "{from:{id:502},to:{id:503},startdate:'2026-12-03',enddate:'2026-12-05',travelers:[{fbasedataid:{id:2}}]}]},"
                + "{id:12,origin:'1',applier:{id:2},tripentry:[{to:{id:504},travelers:[]}]}]");
        assertTrue(result.isSuccess());
        DynamicObject first = load(BILL, 11);
        assertEquals("A", first.getString("billstatus"));
        assertEquals(1L, ((DynamicObject) first.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("travelers").get(0)
                .get("fbasedataid")).getPkValue());
        assertEquals(2, first.getDynamicObjectCollection("multitravelers").size());
        assertEquals(503L, first.getLong("rto"));
        assertTrue(load(BILL, 12).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("travelers").isEmpty());
    }

    @Test
    void saveOfAChangedRequestRewritesItsOwnWriteOffRowsDownstream() {
        // Request 11 is changed and its trip now goes to 509. Reimbursement 21's write-off row 211
        // is sourced from 11 and becomes 509. Row 212 is sourced from 13 and keeps 505.
        store("{er_tripreqbill:[{id:11,creator:{id:1},billno:'TR-11',billstatus:'A',ischange:true,tripentry:[{id:111,from:{id:501},to:{id:509},startdate:'2026-12-02',enddate:'2026-12-06'}]}],"
                + "er_tripreimbursebill:[{id:21,creator:{id:1},billno:'CL-21',writeoffapply:[{id:211,sourceapplybillid:'11',applytocity:{id:502}},{id:212,sourceapplybillid:'13',applytocity:{id:505}}]}],"
                + "botp_tabledefine:[{id:900,entitykey:'er_tripreqbill'}],botp_bfrelation:[{id:1,sbillid:11,stableid:900,tentity:'er_tripreimbursebill',tbillid:21}]}");
        assertTrue(run("save", BILL, 11L).isSuccess());
        DynamicObject reim = load("er_tripreimbursebill", 21);
        assertEquals(509L, reim.getDynamicObjectCollection("writeoffapply").get(0).getLong("applytocity"));
        assertEquals(505L, reim.getDynamicObjectCollection("writeoffapply").get(1).getLong("applytocity"));
    }

    @Test
    void submitSetsStakeholdersTravelersAndTheLoanPayer() {
        // Payer 61 is enabled, so loan bill 12, whose receiving row uses that payer, can be
        // submitted even from status D. It gets payerdeptid 110.
        store("{er_payeer:[{id:61,payeraccount:'6222',enable:true}]," + Scenarios.ORGS + "}");
        OperationResult result = runNew("submit", "[{id:11,billno:'TR-11',billstatus:'A',origin:'3',applier:{id:1}," + ORGS + ",projectower:[{fbasedataid:{id:3}}],"
                + "tripentry:[{id:111,startdate:'2026-12-01',enddate:'2026-12-03',travelers:[{fbasedataid:{id:2}}]}]},"
                + "{id:12,billno:'TR-12',billstatus:'D',isloan:true,applier:{id:2}," + ORGS + ",bizdate:'2026-11-20',repaymentdate:'2026-12-31',"
                + "approveamount:800,encashamount:800,accountentry:[{payertype:'er_payeer',payer:{id:61},payeraccount:'6222',accountcurrency:{id:1},receiveamount:800}],"
                + "tripentry:[{id:121,tripexpenseitem:{id:71},travelers:[]}]}]");
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("B", load(BILL, 11).getString("billstatus"));
        // The request was given one project owner, user 3, and ends with two, so submit adds a
        // stakeholder.
        assertEquals(2, load(BILL, 11).getDynamicObjectCollection("projectower").size());
        assertEquals(110L, load(BILL, 12).getLong("payerdeptid"));
    }

    @Test
    void submitRefusesStatusLoanAndEntryFaults() {
        // The seeds are payer 62 (disabled), bank 81 (disabled) and approved loan 91 of applier 3
        // with a balance of 50. Together they make the unpaid-loan, disabled-bank and
        // disabled-account checks fire.
        store("{er_payeer:[{id:62,payeraccount:'6333',enable:false}],bd_bebank:[{id:80,enable:true},{id:81,enable:false}],"
                + "er_tripreqbill:[{id:91,creator:{id:1},billno:'LN91',billstatus:'G',isloan:true,company:{id:100},applier:{id:3},notpayamount:0,balanceamount:50,tripentry:[{tripexpenseitem:{id:71}}]}],"
                + Scenarios.ORGS + "}");
        String loan = "isloan:true,billstatus:'A'," + ORGS + ",bizdate:'2026-11-20',repaymentdate:'2026-12-31',approveamount:100,encashamount:100,tripentry:[{tripexpenseitem:{id:71}}]";
        // Each bill breaks one set of rules. Bill 1 is in status E, 2 has no receiving rows, 3
        // receives 60 against 100, and 4 belongs to applier 3. Bill 7 uses disabled bank 81, 5
        // uses disabled payer 62, 8 pays by head across currencies 1 and 2, and 6 gives currency 1
        // rates 1 and 2 and starts trip 2 inside trip 1.
        OperationResult result = runNew("submit", "[{id:1,billstatus:'E',applier:{id:1}," + ORGS + "},"
                + "{id:2,applier:{id:1}," + loan + ",accountentry:[]},"
                + "{id:3,applier:{id:1}," + loan + ",accountentry:[{accountcurrency:{id:1},receiveamount:60}]},"
                + "{id:4,applier:{id:3}," + loan + ",accountentry:[{accountcurrency:{id:1},receiveamount:100}]},"
                + "{id:7,applier:{id:1}," + loan + ",accountentry:[{accountcurrency:{id:1},receiveamount:100,payerbank:{id:80}},{payerbank:{id:81}}]},"
                + "{id:5,applier:{id:1}," + loan + ",accountentry:[{accountcurrency:{id:1},receiveamount:100,payertype:'er_payeer',payer:{id:62},payeraccount:'6333'}]},"
                + "{id:8,billstatus:'A',isloan:true,ispaybyhead:true,applier:{id:1}," + ORGS + ",bizdate:'2026-11-20',repaymentdate:'2026-12-31',approveamount:100,encashamount:100,"
                + "tripentry:[{tripexpenseitem:{id:71},tripcurrency:{id:1}}],accountentry:[{accountcurrency:{id:2},receiveamount:100}]},"
                + "{id:6,billstatus:'A',applier:{id:1}," + ORGS + ",tripentry:[{startdate:'2026-12-01',enddate:'2026-12-05',tripcurrency:{id:1},tripexchangerate:1},"
                + "{startdate:'2026-12-04',enddate:'2026-12-06',tripcurrency:{id:1},tripexchangerate:2}]}]");
        assertEquals(JSON.parseArray("['收款信息的收款金额之和不等于付款金额。','出差申请单需先暂存后才能提交。','请填写收款信息。','付现金额和收款金额合计不相等，请核对申请金额、收款金额。',"
                + "'申请人存在未还清的借款：LN91，请先还款。','收款信息第2行中的开户银行已被禁用。','同一种币种请录入相同汇率。','第2程行程期间不能早于第1程行程期间。','收款信息第1行收款银行账号不可用，请修改后再提交。',"
                + "'ispaybyhead单据行程的币种和收款信息的币种必须相同。','submit失败：tripentry为空。','submit失败：收款信息为空。']"),
                messages(result));
        // The only stored request is the seeded loan 91, so none of the eight submitted bills was
        // saved.
        assertEquals(1, Store.find(BILL).size());
    }

    @Test
    void unsubmitReopensTheEntriesUnlessTheRequestHasOrders() {
        store("{er_tripreqbill:[{id:11,creator:{id:1},billno:'TR11',billstatus:'B',tripentry:[{tripentrystatus:'B'}]},{id:12,creator:{id:1},billno:'TR12',billstatus:'B',ischange:false,tripentry:[]}],"
                + "er_allorderbill:[{id:91,creator:{id:1},billno:'AOD-91',oabillnum:'TR12'}]}");
        // Request 12 has order AOD-91 through oabillnum TR12, so it is refused twice and stays in
        // B. Request 11 has no order, and its entry goes back to A.
        OperationResult result = run("unsubmit", BILL, 11L, 12L);
        assertEquals(Arrays.asList("出差申请发生预订，存在商旅订单，不允许进行处理。", "只能撤销不存在商旅订单的出差申请单。"), messages(result));
        assertEquals("A", load(BILL, 11).getDynamicObjectCollection("tripentry").get(0).getString("tripentrystatus"));
        assertEquals("B", load(BILL, 12).getString("billstatus"));
    }

    @Test
    void deleteAndInvalidKeepRequestsWithOrders() {
        store("{er_tripreqbill:[{id:11,creator:{id:1},billno:'TR11',billstatus:'A'},{id:12,creator:{id:1},billno:'TR12',billstatus:'A'},{id:13,creator:{id:1},billno:'TR13',billstatus:'A'}],"
                + "er_allorderbill:[{id:91,creator:{id:1},billno:'AOD-91',oabillnum:'TR12'}]}");
        // Invalid sets 11, which has no order, to H and refuses 12. Delete refuses 12 and removes
        // 13, leaving two of the three requests.
        assertEquals("出差申请单已存在商旅订单不允许废弃。", messages(run("invalid", BILL, 11L, 12L)).get(0));
        assertEquals("H", load(BILL, 11).getString("billstatus"));
        assertEquals("出差申请单已存在商旅订单不允许删除。", messages(run("delete", BILL, 12L, 13L)).get(0));
        assertEquals(2, Store.find(BILL).size());
    }

    @Test
    void closeWaitsForOpenReimbursements() {
        // Reimbursements are linked through sourcebillid: 21 (status G, encashamount 5) to 11, 22
        // (status E, encashamount 0) to 12, and 23 (status E, encashamount 5) to 13.
        store("{er_tripreqbill:[{id:11,creator:{id:1},billno:'TR-11',formid:'er_tripreqbill',billstatus:'E'},{id:12,creator:{id:1},billno:'TR-12',formid:'er_tripreqbill',billstatus:'E'},{id:13,creator:{id:1},billno:'TR-13',formid:'er_tripreqbill',billstatus:'E'}],"
                + "er_tripreimbursebill:[{id:21,creator:{id:1},billno:'CL-21',sourcebillid:'11',billstatus:'G',encashamount:5},{id:22,creator:{id:1},billno:'CL-22',sourcebillid:'12',billstatus:'E',encashamount:0},"
                + "{id:23,creator:{id:1},billno:'CL-23',sourcebillid:'13',billstatus:'E',encashamount:5}]}");
        // Only one refusal is expected. Request 12 closes to I, and request 13 stays in E.
        OperationResult result = run("closebill", BILL, 11L, 12L, 13L);
        assertEquals(Arrays.asList("关闭失败。已存在下游单据。"), messages(result));
        assertEquals("I", load(BILL, 12).getString("billstatus"));
        assertEquals("E", load(BILL, 13).getString("billstatus"));
    }

    @Test
    void auditFreesTheApprovedAmountAndPublishesWhenTheCompanyAsks() {
        // The parameter for org 100 sets tripreqbillsyncyzj, and user 2 is on the whitelist. Loan
        // 11 (company 100) has its entry set to E with an accbalanceamount of 800 taken from
        // tripaccappamount. Request 12 (company 200) keeps accbalanceamount null.
        store("{er_parameter:[{id:1,org:{id:100},tripreqbillsyncyzj:'1'}],er_noapprovawhitelist:[{id:5,user:{id:2},type:'1',enable:true}],er_tripreqbill:["
                + "{id:11,creator:{id:1},billno:'TR11',billstatus:'B',isloan:true,company:{id:100},bizdate:'2026-11-20',repaymentdate:'2026-12-31',encashamount:800,"
                + "accountentry:[{payer:{id:61},receiveamount:800}],tripentry:[{triporiaccappamount:800,tripaccappamount:800}]},"
                + "{id:12,creator:{id:1},billno:'TR12',billstatus:'B',applier:{id:1},company:{id:200},tripentry:[{tripaccappamount:300}]},"
                + "{id:13,creator:{id:1},billno:'TR13',billstatus:'B',applier:{id:2},company:{id:200},tripentry:[]}]}");
        assertTrue(run("audit", BILL, 11L, 12L, 13L).isSuccess());
        DynamicObject trip = load(BILL, 11).getDynamicObjectCollection("tripentry").get(0);
        assertEquals("E", trip.getString("tripentrystatus"));
        assertEquals(800L, trip.getLong("accbalanceamount"));
        assertNull(load(BILL, 12).getDynamicObjectCollection("tripentry").get(0).get("accbalanceamount"));
        List<DynamicObject> sent = Store.find("mq_message");
        // Two messages are expected: one holding TR11's billNo and one naming billId 12. Request
        // 13, whose applier 2 is on the whitelist, sends none.
        assertEquals(2, sent.size());
        assertEquals("{\"billNo\":\"TR11\"}", sent.get(0).getString("message"));
        assertTrue(sent.get(1).getString("message").contains("\"billId\":12"), "a loan and an applier without approval are not synced");
    }

    @Test
    void auditChecksEachLoanBill() {
        String loan = "billstatus:'B',isloan:true,bizdate:'2026-11-20',encashamount:100,tripentry:[]";
        // Loan 1 receives 90 against 100. Loan 2 is repaid before its bizdate and has no receiving
        // rows. Loan 3 has no payer. Five messages are expected across the three bills, so each
        // bill is checked on its own.
        store("{er_tripreqbill:[{id:1,creator:{id:1},billno:'TR-1'," + loan + ",repaymentdate:'2026-12-31',accountentry:[{payer:{id:61},receiveamount:90}]},"
                + "{id:2,creator:{id:1},billno:'TR-2'," + loan + ",repaymentdate:'2026-11-01',accountentry:[]},"
                + "{id:3,creator:{id:1},billno:'TR-3'," + loan + ",repaymentdate:'2026-12-31',accountentry:[{receiveamount:100}]}]}");
        assertEquals(Arrays.asList("收款金额本位币之和应等于付现金额。", "预计还款日期必须晚于申请日期。", "请填写收款人。", "收款金额本位币之和应等于付现金额。", "请填写收款人。"),
                messages(run("audit", BILL, 1L, 2L, 3L)));
    }

    @Test
    void auditSyncReplacesTheLatestBatchAndUnauditWithdrawsIt() {
        store("{sch_schedule:[{id:'3IGQX4KNN==G',status:true}],bos_user:[{id:1,number:'U1',useropenid:'o1'},{id:2,number:'',useropenid:'o2'}],"
                + "bd_admindivision:[{id:502,number:'SZ'},{id:503,number:'GZ'}],"
                + "er_syntripreq:[{id:81,billno:'TR11',datano:'TR11-U1',travelerid:'o1',optype:'PASS',createtime:'2026-11-01',entryid:'7'}]}");
        // Status B is stored through save, and audit then loads the bill by id. User 1 travels on
        // both trips (defaulted on trip 1, listed on trip 2), and user 2 only on trip 2.
        runNew("save", "[{id:11,billno:'TR11',billstatus:'B',origin:'3',applier:{id:1},tripentry:["
                + "{startdate:'2026-12-01',enddate:'2026-12-03',to:{id:502},travelers:[]},"
                + "{startdate:'2026-12-03',enddate:'2026-12-05',to:{id:503},travelers:[{fbasedataid:{id:1}},{fbasedataid:{id:2}}]}]}]");
        run("audit", BILL, 11L);
        List<DynamicObject> rows = Store.find("er_syntripreq");
        // The earlier PASS row for TR11-U1 is kept, then a DELETE is written, then a new PASS.
        // User 1's rows are keyed TR11-U1 and user 2's TR11-o2.
        assertEquals(Arrays.asList("PASS:TR11-U1", "DELETE:TR11-U1", "PASS:TR11-U1", "PASS:TR11-o2"),
                rows.stream().map(r -> r.getString("optype") + ":" + r.getString("datano")).collect(Collectors.toList()));
        // User 1's PASS row lists both of that user's trip entry ids, separated by a comma.
        assertEquals(2, rows.get(2).getString("entryid").split(",").length);
        // The synced end time is the last millisecond of the trip's end day, and citynumber comes
        // from destination 502.
        assertEquals("2026-12-03 23:59:59.999", Store.find("er_syntripentry").get(0).get("enddate").toString());
        assertEquals("SZ", Store.find("er_syntripentry").get(0).get("citynumber"));
        run("unaudit", BILL, 11L);
        // Unaudit adds rows, taking the count from four to six, and the last row is a DELETE.
        assertEquals(6, Store.find("er_syntripreq").size());
        assertEquals("DELETE", Store.find("er_syntripreq").get(5).getString("optype"));
    }

    @Test
    void changeKeepsAHistoryOfAnApprovedUnreimbursedRequest() {
        // Only request 11 is approved (E), not a loan and not yet reimbursed (reimbursetime 0).
        // Requests 12, 13 and 14 each fail one of those tests.
        store("{er_tripreqbill:[{id:11,creator:{id:1},billno:'TR-11',billstatus:'E',reimbursetime:0,tripentry:[{id:111,seq:1,to:{id:502},tripamount:600,"
                + "travelers:[{fbasedataid:{id:1}}]}],tripchangehistoryentry:[]},"
                + "{id:12,creator:{id:1},billno:'TR-12',billstatus:'E',isloan:true},{id:13,creator:{id:1},billno:'TR-13',billstatus:'B'},{id:14,creator:{id:1},billno:'TR-14',billstatus:'E',reimbursetime:1}]}");
        OperationResult result = run("tripentrychange", BILL, 11L, 12L, 13L, 14L);
        assertEquals(Arrays.asList("出差借款单不能变更。", "只有审核通过的出差申请单才能变更。", "出差申请单已经报销，不能变更。"), messages(result));
        DynamicObject bill = load(BILL, 11);
        assertTrue(bill.getBoolean("ischange"));
        DynamicObject history = bill.getDynamicObjectCollection("tripchangehistoryentry").get(0);
        // The history row points back to entry 111 and copies its destination and travelers.
        assertEquals(111L, history.getLong("srcentryid"));
        assertEquals(502L, history.getLong("histo"));
        assertEquals(1L, history.getDynamicObjectCollection("histravelers").get(0).getLong("fbasedataid"));
    }

    @Test
    void revokeRestoresTheLatestChangeAndAuditsAgain() {
        // Entry 111 has history at two change times. The later one goes to 502 with amount 600 and
        // traveler 1. Entry 112 has one history row at the same later time (503, 400), and entry
        // 113 has none.
        store("{er_tripreqbill:[{id:11,creator:{id:1},billno:'TR-11',billstatus:'A',applier:{id:1},ischange:true,tripentry:["
                + "{id:111,seq:1,to:{id:509},tripamount:800,tripaccappamount:800,travelers:[]},{id:113,seq:2,to:{id:505},tripamount:1,tripaccappamount:1,travelers:[]}],"
                + "tripchangehistoryentry:[{id:1,srcentryid:111,changetime:'2026-11-20',histo:{id:501},histripamount:5,histripaccappamount:5,histravelers:[]},"
                + "{id:2,srcentryid:111,changetime:'2026-12-10',histo:{id:502},histripamount:600,histripaccappamount:600,histravelers:[{fbasedataid_id:1}]},"
                + "{id:3,srcentryid:112,changetime:'2026-12-10',histo:{id:503},histripamount:400,histripaccappamount:400,histravelers:[]}]},"
                + "{id:12,creator:{id:1},billno:'TR-12',billstatus:'E',ischange:true}]}");
        OperationResult result = run("tripentryrevoke", BILL, 11L, 12L);
        // Request 12, in status E, is refused. Request 11, in status A, is revoked and audited
        // again.
        assertEquals(Arrays.asList("只有单据状态为“暂存”或“审核不通过”的单据才允许撤销变更。"), messages(result));
        DynamicObject bill = load(BILL, 11);
        assertEquals("E", bill.getString("billstatus"));
        // Revoke rebuilds the entries from the latest history rows, 111 from row 2 and 112 from
        // row 3, and drops 113. The amount becomes 600 + 400 = 1000, the older row 1 remains, and
        // ischange stays set.
        assertEquals(1000L, bill.getLong("amount"));
        assertEquals(Arrays.asList(502L, 503L), bill.getDynamicObjectCollection("tripentry").stream().map(e -> e.getLong("to")).collect(Collectors.toList()));
        assertEquals(1L, bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("travelers").get(0).getLong("fbasedataid"));
        assertEquals(1, bill.getDynamicObjectCollection("tripchangehistoryentry").size());
        assertTrue(bill.getBoolean("ischange"));
    }

    @Test
    void stakeholderChangeWritesBackUnlessAlreadyTracked() {
        // A relation through table 900 already links request 12 to change bill 42. Change 41, in
        // status A, moves TR11 to applier 3 with stakeholders 4 and 5. Change 42 is in status E.
        store("{er_tripreqbill:[{id:11,creator:{id:1},billno:'TR11',applier:{id:1},projectower:[{fbasedataid:{id:1}}]},{id:12,creator:{id:1},billno:'TR12',applier:{id:2},projectower:[]}],"
                + "botp_tabledefine:[{id:900,entitykey:'er_tripreqbill'}],botp_bfrelation:[{id:1,sbillid:12,stableid:900,tentity:'er_stakeholderchangebill',tbillid:42}],"
                + "er_stakeholderchangebill:[{id:41,creator:{id:1},billno:'SC-41',billstatus:'A',changeentryentity:[{oribilltype:'er_tripreqbill',oribillno:'TR11',applierafter:{id:3},"
                + "stakeholderafter:[{fbasedataid:{id:4}},{fbasedataid:{id:5}}]}]},"
                + "{id:42,creator:{id:1},billno:'SC-42',billstatus:'E',changeentryentity:[{oribilltype:'er_tripreqbill',oribillno:'TR12',applierafter:{id:7},stakeholderafter:[]}]}]}");
        // Submit refuses change 42 because it is not in draft or rejected status.
        assertEquals(Arrays.asList("只有暂存或审核未通过的数据才允许提交。"), messages(run("submit", "er_stakeholderchangebill", 41L, 42L)));
        run("audit", "er_stakeholderchangebill", 41L, 42L);
        assertEquals(3L, load(BILL, 11).getLong("applier"));
        assertEquals(Arrays.asList(4L, 5L), load(BILL, 11).getDynamicObjectCollection("projectower").stream()
                .map(r -> r.getLong("fbasedataid")).collect(Collectors.toList()));
        // TR12 keeps applier 2, although change 42 names 7.
        assertEquals(2L, load(BILL, 12).getLong("applier"));
    }

    @Test
    void aRowWithoutStartIsNotComparedWithThePreviousTrip() {
        // Removes startdate from the second trip of the scenario's third bill, and all three bills
        // are still expected to succeed.
        OperationResult result = Scenarios.run("tripreq-submit", s -> s.getJSONObject("operation").getJSONArray("objects").getJSONObject(2)
                .getJSONArray("tripentry").getJSONObject(1).remove("startdate"));
        assertEquals(Arrays.asList(11L, 12L, 13L), result.getSuccessPkIds());
    }
}
