/*
 * Runs the trip order, checking, expense-list and trip-sync operations end to end against an
 * in-memory store and checks their effects. Each test seeds entities from single-quoted JSON
 * through store, then runs an operation through OperationServiceHelper. run works on stored ids
 * and runNew works on new objects built from JSON. Each test then asserts on the result's error
 * messages, on reloaded rows and on the rows queued in mq_message. Store is shared by every test
 * and is cleared before each one, so ids such as 60, 300 and 900 can be reused and queue indexes
 * start at zero. reimBill and REIM_DATA build reimbursements that pass every submit check but the
 * one under test.
 */
package kd.fi.er.opplugin.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.Scenarios;
import kd.fi.er.opplugin.trip.dailybiz.ErCheckingExpListWriteBackOp;

class TripOrderCheckingTest {

    @BeforeEach
    void setUp() {
        // Clearing here keeps rows and queued messages from one test out of the next;
        // queues().get(0) and the size checks assume the queue starts empty.
        Store.clear();
    }

    /** What the other submit checks of a trip reimbursement read: the orgs, the currency and the expense item used below. */
    private static final String REIM_DATA = Scenarios.ORGS + ", 'bd_currency': [{'id': 1, 'number': 'CNY'}], 'er_expenseitemedit': [{'id': 31, 'number': 'T01', 'attribute': '4'}],";

    /** A trip reimbursement that the other submit checks pass: one trip with one ticket ending on the date, paid in full. */
    private static String reimBill(long id, long company, String endDate, String entry, String more) {
        // The JSON is built by concatenation, so entry and more must each be empty or start with a
        // comma. entry is spliced into the single detail line and more into the bill itself. Every
        // amount is 100 and every rate is 1, so the header, payment and detail totals agree. The
        // trip starts and ends on endDate, which is also the detail's trip2enddate.
        return "{'id': " + id + ", 'creator': {'id': 1}, 'billno': 'CL-" + id + "', 'billstatus': 'A', 'billkind': '0', 'company': {'id': " + company + "}, 'org': {'id': 110},"
                + " 'costcompany': {'id': 100}, 'costdept': {'id': 110},"
                + " 'amount': 100, 'encashamount': 100, 'approveamount': 100, 'accountentry': [{'accountcurrency': {'id': 1}, 'accexchangerate': 1, 'receiveamount': 100}],"
                + " 'tripentry': [{'startdate': '" + endDate + "', 'enddate': '" + endDate + "', 'tripamount': 100, 'entryentity': [{'expenseitem':"
                + " {'id': 31}, 'entrycurrency': {'id': 1}, 'exchangerate': 1, 'trip2enddate': '" + endDate + "',"
                + " 'orientryamount': 100, 'entryamount': 100" + entry + "}]}]" + more + "}";
    }

    private static void store(String json) {
        // fastjson accepts the single-quoted keys used throughout. Each top-level key is an entity
        // name and its array holds that entity's rows. Calls add to what is already stored, which
        // is why one test stores twice.
        JsonData.store(JSON.parseObject(json));
    }

    private static OperationResult run(String key, String entity, Object... ids) {
        // Each call gets a fresh OperateOption with no variables set; the daily-apply test builds
        // its own option when it needs one.
        return OperationServiceHelper.executeOperate(key, entity, ids, OperateOption.create());
    }

    private static OperationResult runNew(String key, String entity, String objects) {
        // Objects without an 'id' are new bills, and save gives them keys that the tests read back
        // through getSuccessPkIds.
        return OperationServiceHelper.executeOperate(key, entity, JsonData.toObjects(entity, JSON.parseArray(objects)), OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        // Messages keep the order the result reports them in, and several tests index into this
        // list, so that order matters.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static List<String> queues() {
        // Each entry is "queue message", so startsWith tests the queue name while contains tests
        // fields of the JSON body.
        return Store.find("mq_message").stream().map(m -> m.getString("queue") + " " + m.getString("message")).collect(Collectors.toList());
    }

    @Test
    void orderSaveCopiesSharedFieldsIntoAllOrdersMatchingByOrderNumber() {
        // Summary row 900 already points at plane order 50 with order number P-1.
        store("{'er_allorderbill': [{'id': 900, 'creator': {'id': 1}, 'billno': 'AOD-900', 'orderformid': 'er_planebill', 'orderid': 50, 'ordernum': 'P-1'}]}");
        // The first object updates order 50 and reaches row 900 through P-1. The second has no id
        // and no matching row, so a new summary row is made for it.
        OperationResult result = runNew("save", "er_planebill",
                "[{'id': 50, 'ordernum': 'P-1', 'oabillnum': 'TR-1', 'flightno': 'MU1'}, {'ordernum': 'P-2', 'server': 'meiya', 'totalamount': 820}]");
        assertTrue(result.isSuccess());
        List<DynamicObject> all = Store.find("er_allorderbill");
        // The two rows are the updated row 900 and the one created for P-2.
        assertEquals(2, all.size());
        assertEquals("TR-1", all.get(0).get("oabillnum"));
        // flightno is set on the order but is not copied, so only shared fields reach the summary
        // row.
        assertFalse(all.get(0).containsProperty("flightno"));
        // The new summary row points at the key that save gave the second order.
        assertEquals(result.getSuccessPkIds().get(1), all.get(1).get("orderid"));
        assertEquals("meiya", all.get(1).get("server"));
        assertEquals(820, all.get(1).getInt("totalamount"));
    }

    @Test
    void hotelOrderSaveWritesItsSummaryRow() {
        OperationResult result = runNew("save", "er_hotelbill", "[{'ordernum': 'H-1', 'oabillnum': 'TR-1', 'totalamount': 450}]");
        DynamicObject row = Store.find("er_allorderbill").get(0);
        assertEquals("er_hotelbill", row.getString("orderformid"));
        assertEquals(result.getSuccessPkIds().get(0), row.get("orderid"));
    }

    @Test
    void orderDeleteRemovesOnlyTheRowsOfItsForm() {
        // Both summary rows have orderid 50, but only row 900 names er_planebill as its form.
        store("{'er_planebill': [{'id': 50, 'creator': {'id': 1}, 'billno': 'PO-50', 'ordernum': 'P-1'}], 'er_allorderbill': [{'id': 900, 'creator': {'id': 1}, 'billno': 'AOD-900', 'orderformid': 'er_planebill', 'orderid': 50},"
                + " {'id': 901, 'creator': {'id': 1}, 'billno': 'AOD-901', 'orderformid': 'er_hotelbill', 'orderid': 50}]}");
        assertTrue(run("delete", "er_planebill", 50L).isSuccess());
        // Row 901 survives because deletion matches on the form as well as the id.
        assertEquals(901L, Store.find("er_allorderbill").get(0).getPkValue());
        assertEquals(1, Store.find("er_allorderbill").size());
    }

    @Test
    void checkingSaveAddsSummaryRowWithTheRequestCompany() {
        // Only TR-1 exists as a trip request; TR-9 has no row, so the second checking bill cannot
        // find a company.
        store("{'er_tripreqbill': [{'id': 300, 'creator': {'id': 1}, 'billno': 'TR-1', 'company': {'id': 100}}]}");
        runNew("save", "er_planecheckingbill", "[{'ordernum': 'P-1', 'oabillnum': 'TR-1', 'checkingbillnum': 'CK-1'}, {'ordernum': 'P-2', 'oabillnum': 'TR-9'}]");
        List<DynamicObject> rows = Store.find("er_allcheckingbill");
        assertEquals("er_planecheckingbill", rows.get(0).getString("checkingformid"));
        assertEquals("CK-1", rows.get(0).getString("checkingbillnum"));
        assertEquals(100L, rows.get(0).get("company"));
        assertNull(rows.get(1).get("company"));
    }

    @Test
    void checkingAuditMarksSummaryRowsAndAHeaderWhoseBillsAreAllAudited() {
        // Checking header CK-1 owns only summary row 800, while CK-2 also owns row 802, whose
        // checkingid 70 is not part of this audit and stays at 'B'.
        store("{'er_checkingbill': [{'id': 700, 'creator': {'id': 1}, 'billno': 'CK-1', 'billstatus': 'A'}, {'id': 701, 'creator': {'id': 1}, 'billno': 'CK-2', 'billstatus': 'A'}],"
                + " 'er_planecheckingbill': [{'id': 60, 'creator': {'id': 1}, 'billno': 'PCK-60', 'checkingbillnum': 'CK-1', 'billstatus': 'B'}, {'id': 61, 'creator': {'id': 1}, 'billno': 'PCK-61', 'checkingbillnum': 'CK-2', 'billstatus': 'B'}],"
                + " 'er_allcheckingbill': [{'id': 800, 'creator': {'id': 1}, 'billno': 'ACK-800', 'checkingid': 60, 'checkingbillnum': 'CK-1', 'billstatus': 'B'},"
                + " {'id': 801, 'creator': {'id': 1}, 'billno': 'ACK-801', 'checkingid': 61, 'checkingbillnum': 'CK-2', 'billstatus': 'B'}, {'id': 802, 'creator': {'id': 1}, 'billno': 'ACK-802', 'checkingid': 70, 'checkingbillnum': 'CK-2', 'billstatus': 'B'}]}");
        run("audit", "er_planecheckingbill", 60L, 61L);
        assertEquals("C", Store.load("er_planecheckingbill", 60L).getString("billstatus"));
        assertEquals("C", Store.load("er_allcheckingbill", 801L).getString("billstatus"));
        // All of CK-1's summary rows are now 'C', so header 700 is audited.
        assertEquals("C", Store.load("er_checkingbill", 700L).getString("billstatus"));
        // Row 802 is still 'B', so header 701 stays at 'A'.
        assertEquals("A", Store.load("er_checkingbill", 701L).getString("billstatus"));
    }

    @Test
    void checkingUnauditDropsUnpushedInvoicesAndRefusesABillWithAnIssuedOne() {
        // Bills 60 and 63 share invoice 500, whose status is '5'. Bill 62 is tied to invoice 501,
        // whose status is '3'. Bill 64 has status 'A', not 'C'.
        store("{'er_planecheckingbill': [{'id': 60, 'creator': {'id': 1}, 'billno': 'PCK-60', 'billstatus': 'C', 'hasinvoice': '1', 'totaltax': 9},"
                + " {'id': 62, 'creator': {'id': 1}, 'billno': 'PCK-62', 'billstatus': 'C', 'hasinvoice': '1'}, {'id': 63, 'creator': {'id': 1}, 'billno': 'PCK-63', 'billstatus': 'C', 'hasinvoice': '1', 'totaltax': 3},"
                + " {'id': 64, 'creator': {'id': 1}, 'billno': 'PCK-64', 'billstatus': 'A'}],"
                + " 'er_allcheckingbill': [{'id': 800, 'creator': {'id': 1}, 'billno': 'ACK-800', 'checkingid': 60, 'billstatus': 'C'}],"
                + " 'er_invoiceorderbill': [{'id': 500, 'creator': {'id': 1}, 'billno': 'IO-500', 'invoicestatus': '5'}, {'id': 501, 'creator': {'id': 1}, 'billno': 'IO-501', 'invoicestatus': '3'}],"
                + " 'er_invoicesettle_rel': [{'id': 510, 'settleid': 60, 'invoiceid': 500}, {'id': 511, 'settleid': 63, 'invoiceid': 500},"
                + " {'id': 512, 'settleid': 62, 'invoiceid': 501}]}");
        OperationResult result = run("unaudit", "er_planecheckingbill", 60L, 62L, 64L);
        // The two errors are for bill 62, refused by its status-'3' invoice, and bill 64, refused
        // by its status. Bill 60 goes through.
        assertEquals(2, messages(result).size());
        assertEquals("A", Store.load("er_allcheckingbill", 800L).getString("billstatus"));
        // Removing invoice 500 clears the invoice flag on bill 63 too, although 63 was not in the
        // unaudit.
        assertEquals("0", Store.load("er_planecheckingbill", 63L).getString("hasinvoice"));
        assertNull(Store.load("er_invoiceorderbill", 500L));
        // Both links to invoice 500, 510 and 511, are removed, leaving only 512 for bill 62.
        assertEquals(1, Store.find("er_invoicesettle_rel").size());
        assertEquals("C", Store.load("er_planecheckingbill", 62L).getString("billstatus"));
    }

    @Test
    void mealCheckingUnauditSkipsTheStatusAndInvoiceCheck() {
        // The meal checking bill is at 'A', which the plane checking unaudit refuses, yet here the
        // operation succeeds.
        store("{'er_mealcheckingbill': [{'id': 60, 'creator': {'id': 1}, 'billno': 'MCK-60', 'billstatus': 'A'}], 'er_allcheckingbill': [{'id': 800, 'creator': {'id': 1}, 'billno': 'ACK-800', 'checkingid': 60, 'billstatus': 'C'}]}");
        assertTrue(run("unaudit", "er_mealcheckingbill", 60L).isSuccess());
        assertEquals("A", Store.load("er_allcheckingbill", 800L).getString("billstatus"));
    }

    @Test
    void checkingDeleteRemovesItsSummaryRowButNotAnAuditedBill() {
        // Bill 60 is at 'A' and bill 62 is at 'C'; each has its own summary row.
        store("{'er_planecheckingbill': [{'id': 60, 'creator': {'id': 1}, 'billno': 'PCK-60', 'billstatus': 'A'}, {'id': 62, 'creator': {'id': 1}, 'billno': 'PCK-62', 'billstatus': 'C'}],"
                + " 'er_allcheckingbill': [{'id': 800, 'creator': {'id': 1}, 'billno': 'ACK-800', 'checkingformid': 'er_planecheckingbill', 'checkingid': 60},"
                + " {'id': 802, 'creator': {'id': 1}, 'billno': 'ACK-802', 'checkingformid': 'er_planecheckingbill', 'checkingid': 62}]}");
        OperationResult result = run("delete", "er_planecheckingbill", 60L, 62L);
        assertEquals("数据已审核，不能删除。", messages(result).get(0));
        // Bill 60 is deleted along with summary row 800, while row 802 stays with the refused bill
        // 62.
        assertNull(Store.load("er_allcheckingbill", 800L));
        assertEquals(1, Store.find("er_allcheckingbill").size());
    }

    @Test
    void summarySaveWritesReconciliationBackToTheSourceBill() {
        // The summary rows point at their source bill by form id and bill id. The first row gives
        // the id as the string '60'. The second row's link is empty, so it has no source bill to
        // write to.
        store("{'er_planecheckingbill': [{'id': 60, 'creator': {'id': 1}, 'billno': 'PCK-60', 'isreconciliation': '0', 'vouchernum': ''}]}");
        runNew("save", "er_allcheckingbill", "[{'checkingformid': 'er_planecheckingbill', 'checkingid': '60', 'isreconciliation': '1',"
                + " 'vouchernum': 'V-1'}, {'checkingformid': '', 'checkingid': '', 'isreconciliation': '1', 'vouchernum': 'V-2'}]");
        assertEquals("V-1", Store.load("er_planecheckingbill", 60L).getString("vouchernum"));
        assertEquals("1", Store.load("er_planecheckingbill", 60L).getString("isreconciliation"));
    }

    @Test
    void expenseListAuditConfirmsOrdersAndRelinksVehicleBills() {
        // List 400 confirms V-1 (100) but not V-2 (80), and list 401 confirms V-3 (60). All three
        // order numbers have summary rows. Vehicle checking bills 600, 601 and 602 tie each order
        // number to its summary row, while vehicle orders 50 and 51 start with no allorderbase.
        store("{'er_checking_exp_list': [{'id': 400, 'creator': {'id': 1}, 'billno': 'EL-1', 'billstatus': 'B', 'confirmamount': 0, 'entryentity': ["
                + "{'ordernum': 'V-1', 'isconfirm': true, 'totalamount': 100}, {'ordernum': 'V-2', 'isconfirm': false, 'totalamount': 80}]},"
                + " {'id': 401, 'creator': {'id': 1}, 'billno': 'EL-2', 'billstatus': 'B', 'confirmamount': 0, 'entryentity': [{'ordernum': 'V-3', 'isconfirm': true, 'totalamount': 60}]}],"
                + " 'er_allorderbill': [{'id': 900, 'creator': {'id': 1}, 'billno': 'AOD-900', 'ordernum': 'V-1'}, {'id': 901, 'creator': {'id': 1}, 'billno': 'AOD-901', 'ordernum': 'V-2'}, {'id': 902, 'creator': {'id': 1}, 'billno': 'AOD-902', 'ordernum': 'V-3'}],"
                + " 'er_vehiclecheckingbill': [{'id': 600, 'creator': {'id': 1}, 'billno': 'VCK-600', 'ordernum': 'V-1', 'allorderbase': {'id': 900}}, {'id': 601, 'creator': {'id': 1}, 'billno': 'VCK-601', 'ordernum': 'V-2', 'allorderbase': {'id': 901}},"
                + " {'id': 602, 'creator': {'id': 1}, 'billno': 'VCK-602', 'ordernum': 'V-3', 'allorderbase': {'id': 902}}],"
                + " 'er_vehiclebill': [{'id': 50, 'creator': {'id': 1}, 'billno': 'VO-50', 'ordernum': 'V-1', 'allorderbase': null}, {'id': 51, 'creator': {'id': 1}, 'billno': 'VO-51', 'ordernum': 'V-3', 'allorderbase': null}]}");
        run("audit", "er_checking_exp_list", 400L, 401L);
        // The confirmed amount is the sum over confirmed lines only: 100 for list 400, since the
        // unconfirmed 80 is left out, and 60 for list 401.
        assertEquals(BigDecimal.valueOf(100), Store.load("er_checking_exp_list", 400L).get("confirmamount"));
        assertEquals(BigDecimal.valueOf(60), Store.load("er_checking_exp_list", 401L).get("confirmamount"));
        assertEquals("1", Store.load("er_allorderbill", 900L).getString("deptconfirm"));
        // deptconfirm follows the line's isconfirm, so V-2's summary row gets '0', not a blank.
        assertEquals("0", Store.load("er_allorderbill", 901L).getString("deptconfirm"));
        assertEquals("1", Store.load("er_allorderbill", 902L).getString("deptconfirm"));
        // Vehicle order 50 (V-1) is linked through checking bill 600 to row 900, and order 51
        // (V-3) through 602 to row 902.
        assertEquals(900L, Store.load("er_vehiclebill", 50L).getLong("allorderbase"));
        assertEquals(902L, Store.load("er_vehiclebill", 51L).getLong("allorderbase"));
        // bos_formmeta names er_checking_exp_list as the parent of er_checking_exp_list_ext. List
        // 402 confirms V-2 for 80.
        store("{'bos_formmeta': [{'id': 1, 'number': 'er_checking_exp_list_ext', 'parentid': {'id': 2, 'number': 'er_checking_exp_list'}}],"
                + " 'er_checking_exp_list': [{'id': 402, 'creator': {'id': 1}, 'billno': 'EL-3', 'billstatus': 'B', 'entryentity': [{'ordernum': 'V-2', 'isconfirm': true, 'totalamount': 80}]}]}");
        ErCheckingExpListWriteBackOp derived = new ErCheckingExpListWriteBackOp();
        // The plugin is driven directly with the extension entity type and an "audit" key.
        // setContext comes first so the op has its entity and operation before
        // afterExecuteOperationTransaction runs.
        derived.setContext(new BillEntityType("er_checking_exp_list_ext"), Collections.singletonMap("key", "audit"), OperateOption.create(), new OperationResult());
        // The passed object carries only bill number EL-3, with no id and no lines.
        derived.afterExecuteOperationTransaction(new AfterOperationArgs("audit", JsonData.toObjects("er_checking_exp_list_ext", JSON.parseArray("[{'billno': 'EL-3'}]"))));
        // The assertions show the write-back landed on stored list 402 of the parent entity, found
        // from that bill number.
        assertEquals(BigDecimal.valueOf(80), Store.load("er_checking_exp_list", 402L).get("confirmamount"));
        assertEquals("1", Store.load("er_allorderbill", 901L).getString("deptconfirm"));
    }

    @Test
    void expenseListDeleteMarksItsOrdersNotPushed() {
        // formid tells the delete which order entity to reset. The list's lines name V-1 and V-9,
        // and only V-1 has a vehicle order.
        store("{'er_checking_exp_list': [{'id': 400, 'creator': {'id': 1}, 'billno': 'EL-400', 'formid': 'er_vehiclebill', 'entryentity': [{'ordernum': 'V-1'}, {'ordernum': 'V-9'}]}],"
                + " 'er_vehiclebill': [{'id': 50, 'creator': {'id': 1}, 'billno': 'VO-50', 'ordernum': 'V-1', 'pushcheckingexplist': '1'}, {'id': 51, 'creator': {'id': 1}, 'billno': 'VO-51', 'ordernum': 'V-2', 'pushcheckingexplist': '1'}]}");
        run("delete", "er_checking_exp_list", 400L);
        assertEquals("0", Store.load("er_vehiclebill", 50L).getString("pushcheckingexplist"));
        // Order 51 (V-2) is not on the list, so its flag stays '1'; V-9 matches no order.
        assertEquals("1", Store.load("er_vehiclebill", 51L).getString("pushcheckingexplist"));
    }

    @Test
    void dailyVehicleAuditSetsItsOrdersStatusAndLeavesTripRequestNumbers() {
        // Daily vehicle bill 202 has billno TR-1, which is also the number of trip request 300.
        // Summary row 902 points at that number.
        store("{'er_dailyvehiclebill': [{'id': 200, 'creator': {'id': 1}, 'billno': 'DV-1', 'billstatus': 'C'}, {'id': 202, 'creator': {'id': 1}, 'billno': 'TR-1', 'billstatus': 'C'}],"
                + " 'er_tripreqbill': [{'id': 300, 'creator': {'id': 1}, 'billno': 'TR-1'}],"
                + " 'er_allorderbill': [{'id': 900, 'creator': {'id': 1}, 'billno': 'AOD-900', 'oabillnum': 'DV-1', 'billauditstatus': ''}, {'id': 902, 'creator': {'id': 1}, 'billno': 'AOD-902', 'oabillnum': 'TR-1', 'billauditstatus': ''}]}");
        run("unaudit", "er_dailyvehiclebill", 200L, 202L);
        assertEquals("审核未通过", Store.load("er_allorderbill", 900L).getString("billauditstatus"));
        // Row 902 stays blank even though bill 202 was unaudited, because its number belongs to a
        // trip request.
        assertEquals("", Store.load("er_allorderbill", 902L).getString("billauditstatus"));
        run("audit", "er_dailyvehiclebill", 200L);
        assertEquals("审核通过", Store.load("er_allorderbill", 900L).getString("billauditstatus"));
        assertTrue(queues().get(0).contains("\"syncStatus\":\"1\""));
    }

    @Test
    void dailyVehicleNoApprovalSendsAWithdrawal() {
        store("{'er_dailyvehiclebill': [{'id': 200, 'creator': {'id': 1}, 'billno': 'DV-1', 'billstatus': 'B'}]}");
        // Bill 200 is at 'B' when noapproval runs.
        run("noapproval", "er_dailyvehiclebill", 200L);
        assertEquals(1, queues().size());
        // syncStatus "2" is the same value sent when an unbooked trip request is invalidated
        // below.
        assertTrue(queues().get(0).startsWith("fi.er.tripsync.dailyvehiclebill") && queues().get(0).contains("\"syncStatus\":\"2\""));
    }

    @Test
    void reimburseAuditPublishesAfterAndDeleteBeforeTheTransactionAndUnauditWithdraws() {
        // Bill 330 is at 'B' for the audit, and bill 331 is at 'A' for the delete.
        store("{'er_tripreimbursebill': [{'id': 330, 'creator': {'id': 1}, 'billno': 'CL-330', 'billstatus': 'B'}, {'id': 331, 'creator': {'id': 1}, 'billno': 'CL-331', 'billstatus': 'A'}]}");
        run("audit", "er_tripreimbursebill", 330L);
        run("delete", "er_tripreimbursebill", 331L);
        run("unaudit", "er_tripreimbursebill", 330L);
        List<String> sent = queues();
        assertTrue(sent.get(0).contains("\"isReimburse\":true") && sent.get(0).contains("\"isAudit\":true"));
        assertTrue(sent.get(1).contains("\"isReimburse\":false") && sent.get(1).contains("\"operateKey\":\"delete\""));
        // The message at index 2 is not asserted. It was queued by either the delete or the
        // unaudit, which puts the unaudit's message at index 3.
        assertTrue(sent.get(3).contains("\"isReimburse\":false") && sent.get(3).contains("\"operateKey\":\"unaudit\""));
    }

    @Test
    void requestInvalidIsRefusedWithOrdersAndALoanRequestIsNotSynced() {
        // TR-1 has no orders, TR-2 has summary row 900, and TR-3 is a loan request.
        store("{'er_tripreqbill': [{'id': 300, 'creator': {'id': 1}, 'billno': 'TR-1', 'billstatus': 'B', 'isloan': false, 'company': {'id': 100}},"
                + " {'id': 301, 'creator': {'id': 1}, 'billno': 'TR-2', 'billstatus': 'B', 'isloan': false, 'company': {'id': 100}},"
                + " {'id': 302, 'creator': {'id': 1}, 'billno': 'TR-3', 'billstatus': 'B', 'isloan': true, 'company': {'id': 100}}],"
                + " 'er_allorderbill': [{'id': 900, 'creator': {'id': 1}, 'billno': 'AOD-900', 'oabillnum': 'TR-2', 'server': 'meiya'}]}");
        OperationResult result = run("invalidbtn", "er_tripreqbill", 300L, 301L, 302L);
        assertEquals("出差申请发生预订，存在商旅订单，不允许进行处理。", messages(result).get(0));
        // Only TR-2 is refused, for its order.
        assertEquals(1, messages(result).size());
        // TR-3 is invalidated without a queued message, so the single message belongs to TR-1
        // (bill 300).
        assertEquals(1, queues().size());
        assertTrue(queues().get(0).contains("\"billId\":300") && queues().get(0).contains("\"syncStatus\":\"2\""));
    }

    @Test
    void requestChangeIsRefusedOnlyWhenTheOrdersAreWithMeiyaAndUnauditWithAnyOrder() {
        // Both requests have one order each, but the supplier values on rows 900 and 901 differ.
        store("{'er_tripreqbill': [{'id': 300, 'creator': {'id': 1}, 'billno': 'TR-1', 'billstatus': 'C', 'company': {'id': 100}},"
                + " {'id': 301, 'creator': {'id': 1}, 'billno': 'TR-2', 'billstatus': 'C', 'company': {'id': 100}}],"
                + " 'er_allorderbill': [{'id': 900, 'creator': {'id': 1}, 'billno': 'AOD-900', 'oabillnum': 'TR-1', 'server': 'meiya'}, {'id': 901, 'creator': {'id': 1}, 'billno': 'AOD-901', 'oabillnum': 'TR-2', 'server': 'chailvyihao'}]}");
        OperationResult result = run("tripchange", "er_tripreqbill", 300L, 301L);
        assertEquals(1, messages(result).size());
        // Only request 300, whose order has row 900's supplier value, is refused for the change.
        assertEquals(300L, result.getAllErrorInfo().get(0).getPkValue());
        assertTrue(queues().get(0).contains("\"billId\":301"));
        // Unaudit refuses both requests, because each has an order whatever its supplier.
        assertEquals(2, messages(run("unaudit", "er_tripreqbill", 300L, 301L)).size());
    }

    @Test
    void requestClosesOnlyWhenItsCountedOrdersAreReimbursedOrSumToZero() {
        // For org 100, ordertripreimburse is '1' and carordertripreimburse is '0', so plane orders
        // count and vehicle orders do not. TR-1 has plane order 50 at 0, not reimbursed, and
        // vehicle order 60 at 45. TR-2 has plane order 51 at 820 with no reimbursement flag.
        store("{'er_parameter': [{'id': 1, 'org': {'id': 100}, 'ordertripreimburse': '1', 'carordertripreimburse': '0', 'mealOrderTripReimburse': '1'}],"
                + " 'er_tripreqbill': [{'id': 300, 'creator': {'id': 1}, 'billno': 'TR-1', 'billstatus': 'C', 'company': {'id': 100}},"
                + " {'id': 301, 'creator': {'id': 1}, 'billno': 'TR-2', 'billstatus': 'C', 'company': {'id': 100}}],"
                + " 'er_allorderbill': [{'id': 900, 'creator': {'id': 1}, 'billno': 'AOD-900', 'oabillnum': 'TR-1'}, {'id': 901, 'creator': {'id': 1}, 'billno': 'AOD-901', 'oabillnum': 'TR-2'}],"
                + " 'er_planebill': [{'id': 50, 'creator': {'id': 1}, 'billno': 'PO-50', 'oabillnum': 'TR-1', 'totalamount': 0, 'isreimburse': false}, {'id': 51, 'creator': {'id': 1}, 'billno': 'PO-51', 'oabillnum': 'TR-2', 'totalamount': 820}],"
                + " 'er_vehiclebill': [{'id': 60, 'creator': {'id': 1}, 'billno': 'VO-60', 'oabillnum': 'TR-1', 'totalamount': 45}]}");
        OperationResult result = run("closebill", "er_tripreqbill", 300L, 301L);
        // TR-2 is refused for its 820 order. TR-1 closes because its only counted order sums to 0,
        // and its 45 vehicle order is ignored.
        assertEquals(1, messages(result).size());
        assertEquals("出差申请发生预订，存在未报销审核通过的商旅订单，不允许进行处理。", messages(result).get(0));
        assertEquals("1", Store.load("er_planebill", 50L).getString("isapprove"));
        // The uncounted vehicle order is left untouched, while plane order 50 gets isapprove '1'.
        assertNull(Store.load("er_vehiclebill", 60L).get("isapprove"));
    }

    @Test
    void dailyApplyUnauditAsksTheSupplierWhichRefusesABookedBill() {
        // The supplier is enabled, and meettingtotrip is on for company 100. DA-1 has a supplier
        // bill but no supplier order, while DA-2 has supplier order M-1.
        store("{'er_bizinfo': [{'id': 10, 'servers': 'chailvyihao', 'enable': true}],"
                + " 'er_parameter': [{'id': 1, 'org': {'id': 100}, 'meettingtotrip': true}],"
                + " 'er_dailyapplybill': [{'id': 210, 'creator': {'id': 1}, 'billno': 'DA-1', 'billstatus': 'C', 'reimbursetype': 'meetting', 'company': {'id': 100}},"
                + " {'id': 211, 'creator': {'id': 1}, 'billno': 'DA-2', 'billstatus': 'C', 'reimbursetype': 'entertainment', 'company': {'id': 100}}],"
                + " 'tripsupplier_bill': [{'id': 20, 'supplier': 'chailvyihao', 'billno': 'DA-1'}],"
                + " 'tripsupplier_order': [{'id': 30, 'supplier': 'chailvyihao', 'billno': 'DA-2', 'ordernum': 'M-1'}]}");
        OperateOption option = OperateOption.create();
        // interactionconfirmresult gives, under the UnAuditMsgOpPlugin class name, an answer with
        // OP 'btnok' to that plugin's prompt, so the unaudit is not stopped waiting for it.
        option.setVariableValue("interactionconfirmresult", "{\"kd.fi.er.opplugin.UnAuditMsgOpPlugin\": \"{\\\"OP\\\": \\\"btnok\\\", \\\"msg\\\": \\\"budget\\\"}\"}");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "er_dailyapplybill", new Object[]{210L, 211L}, option);
        assertEquals("已在差旅壹号预订，存在商旅订单，无法反审核。", messages(result).get(0));
        // Only DA-2 is refused, for its supplier order.
        assertEquals(1, messages(result).size());
        // DA-1's supplier bill is removed as it returns to 'A', and its message is the single one
        // queued.
        assertTrue(Store.find("tripsupplier_bill").isEmpty());
        assertEquals("A", Store.load("er_dailyapplybill", 210L).getString("billstatus"));
        assertEquals(2, Store.find("er_trip_log").size());
        assertEquals(1, queues().size());
        assertTrue(queues().get(0).startsWith("fi.er.tripsync.dailyapplybill") && queues().get(0).contains("\"billId\":210"));
    }

    @Test
    void reimburseSubmitIsRefusedWhileTheSameRequestHasUnusedOrders() {
        // All three summary rows belong to TR-1. P-1 is on the bill's own detail line and T-1 is
        // already reimbursed, which leaves only H-1.
        store("{" + REIM_DATA + " 'er_allorderbill': [{'id': 900, 'creator': {'id': 1}, 'billno': 'AOD-900', 'ordernum': 'P-1', 'oabillnum': 'TR-1'}, {'id': 901, 'creator': {'id': 1}, 'billno': 'AOD-901', 'ordernum': 'H-1', 'oabillnum': 'TR-1'},"
                + " {'id': 902, 'creator': {'id': 1}, 'billno': 'AOD-902', 'ordernum': 'T-1', 'oabillnum': 'TR-1', 'isreimburse': true}],"
                + " 'er_tripreimbursebill': [" + reimBill(330, 100, "2026-03-02", ", 'ordernum': 'P-1'", ", 'writeoffapply': [], 'clearloanentry': []") + "]}");
        // The bill has no direct link to TR-1; the request is reached through the order number P-1
        // on its detail line.
        OperationResult result = run("submit", "er_tripreimbursebill", 330L);
        assertEquals("同一出差申请下还有未报销的商旅订单：H-1。", messages(result).get(0));
        assertEquals("A", Store.load("er_tripreimbursebill", 330L).getString("billstatus"));
    }

    @Test
    void reimburseSubmitChecksTripEndDatesAndTheRequestLink() {
        store("{'bos_org_structure': [{'id': 9113, 'view': {'id': 9101}, 'org': {'id': 101}, 'isfreeze': false}]}");
        // Bills 330 and 331 belong to company 100, whose tripreimdateselectrange is '0' and
        // needtripreq is '1'. Bill 332 belongs to company 101, whose value is '1'. Bills 330 and
        // 332 end on a far-future date.
        store("{" + REIM_DATA + " 'er_parameter': [{'id': 1, 'org': {'id': 100}, 'tripreimdateselectrange': '0', 'needtripreq': '1'},"
                + " {'id': 2, 'org': {'id': 101}, 'tripreimdateselectrange': '1'}], 'er_tripreimbursebill': ["
                + reimBill(330, 100, "2099-01-01", "", ", 'writeoffapply': [{'id': 1}], 'clearloanentry': []") + ", "
                + reimBill(331, 100, "2026-03-02", "", ", 'writeoffapply': [], 'clearloanentry': [{'srcbilltype': 'er_dailyloanbill'}]") + ", "
                + reimBill(332, 101, "2099-01-01", "", ", 'writeoffapply': [], 'clearloanentry': []") + "]}");
        OperationResult result = run("submit", "er_tripreimbursebill", 330L, 331L, 332L);
        // Bill 330 is refused for its future end date. It has a writeoffapply line, so it is not
        // also refused for the request link.
        assertEquals("第1个行程，差旅明细第1行程结束日期超过当前日期。", messages(result).get(0));
        // Bill 331 has a past date, but its only link is a daily loan clearing line, which does
        // not count as a trip request link.
        assertEquals("请关联出差申请后再提交。", messages(result).get(1));
        assertEquals(2, messages(result).size());
        // Under org 101's '1' setting, the same future date passes and bill 332 is submitted.
        assertEquals("B", Store.load("er_tripreimbursebill", 332L).getString("billstatus"));
    }

    @Test
    void applySyncPushesAllowedBillsAndReportsEachOutcome() {
        // The supplier allows er_tripreqbill for org 100 only. Only user number U1 is registered
        // with the supplier. User 1 has number U1 and user 2 has number U2.
        store("{'er_bizinfo': [{'id': 10, 'servers': 'chailvyihao', 'enable': true, 'entryentity': [{'org': {'id': 100}, 'billtype': 'er_tripreqbill'}]}],"
                + " 'tripsupplier_user': [{'id': 20, 'supplier': 'chailvyihao', 'userno': 'U1'}],"
                + " 'bos_user': [{'id': 1, 'number': 'U1'}, {'id': 2, 'number': 'U2'}],"
                + " 'er_tripreqbill': [{'id': 300, 'creator': {'id': 1}, 'billno': 'TR-1', 'company': {'id': 100}, 'org': {'id': 100}, 'applier': {'id': 1}},"
                + " {'id': 301, 'creator': {'id': 1}, 'billno': 'TR-2', 'company': {'id': 100}, 'org': {'id': 100}, 'applier': {'id': 2}},"
                + " {'id': 302, 'creator': {'id': 1}, 'billno': 'TR-3', 'company': {'id': 101}, 'org': {'id': 101}, 'applier': {'id': 1}}],"
                + " 'er_dailyvehiclebill': [{'id': 200, 'creator': {'id': 1}, 'billno': 'DV-1', 'company': {'id': 100}, 'org': {'id': 100}, 'applier': {'id': 1}}]}");
        OperationResult result = runNew("syncapplybill", "er_tripsyncapplybill", "[{'serverfield': 'chailvyihao', 'reqbillentryentity': ["
                + "{'reqcheckbox': true, 'reqbillno': 'TR-1'}, {'reqcheckbox': true, 'reqbillno': 'TR-2'}, {'reqcheckbox': true, 'reqbillno': 'TR-3'}],"
                + " 'vehiclebillentryentity': [{'vehiclecheckbox': true, 'vehiclebillno': 'DV-1'}]}]");
        List<String> messages = messages(result);
        // DV-1 is in org 100, but its bill type is not among the allowed entries.
        assertTrue(messages.contains("DV-1:该组织不允许同步当前类型审批单至对应服务商。\n"));
        // TR-3 is refused because org 101 has no entry.
        assertTrue(messages.contains("TR-3:该组织不允许同步当前类型审批单至对应服务商。\n"));
        assertTrue(messages.contains("TR-1:同步成功。\n"));
        // TR-2 is allowed, but its applier's number U2 has no supplier user, so the push fails.
        // TR-1's applier has U1, so it succeeds and gets a supplier bill row.
        assertTrue(messages.contains("TR-2:同步失败。\n"));
        assertEquals("TR-1", Store.find("tripsupplier_bill").get(0).getString("billno"));
    }

    @Test
    void mealApplicationSubmitNeedsASavedOrRejectedBillAndAuditIsSynced() {
        // Bills 250, 251 and 252 are at 'A', 'D' and 'C'.
        store("{'er_mealapplication_bill': [{'id': 250, 'creator': {'id': 1}, 'billno': 'MA-250', 'billstatus': 'A'}, {'id': 251, 'creator': {'id': 1}, 'billno': 'MA-251', 'billstatus': 'D'}, {'id': 252, 'creator': {'id': 1}, 'billno': 'MA-252', 'billstatus': 'C'}]}");
        OperationResult submit = run("submit", "er_mealapplication_bill", 250L, 251L, 252L);
        assertEquals(1, messages(submit).size());
        // Only bill 252, at 'C', is refused; bills at 'A' and 'D' are accepted for submit.
        assertEquals("只有暂存或审核未通过的数据才允许提交。", messages(submit).get(0));
        assertEquals("B", Store.load("er_mealapplication_bill", 251L).getString("billstatus"));
        run("audit", "er_mealapplication_bill", 250L);
        assertEquals(1, queues().size());
        assertTrue(queues().get(0).startsWith("fi.er.tripsync.mealapplicationbill"));
    }
}
