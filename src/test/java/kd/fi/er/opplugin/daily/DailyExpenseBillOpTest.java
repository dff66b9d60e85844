/*
 * Runs the expense-claim operations end to end through OperationServiceHelper against an in-memory
 * Store that each test seeds with JSON. setUp empties the store and fixes the current user and
 * org. Each test then seeds rows with store() and runs an operation, either on stored ids through
 * run or on new objects built from a JSON array through runNew. It asserts on the
 * OperationResult's success ids and error messages, and on rows read back through field or Store.
 * Several tests use Scenarios.run, whose lambda gets the scenario JSON and can edit its data
 * section. Errors are checked by index, so the order in which validators report bills and rows is
 * part of the contract.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.Scenarios;

/**
 * JUnit 5 test class; JUnit 5 allows the class and its methods to be package-private.
 */
class DailyExpenseBillOpTest {

    /**
     * Entity key of the daily reimbursement bill. It is used both as the operation's entity name
     * and, written out literally, as a top-level key in seed JSON.
     */
    private static final String REIM = "er_dailyreimbursebill";

    /**
     * Runs before every test so that tests do not depend on each other's data or order.
     */
    @BeforeEach
    void setUp() {
        // Without this, rows seeded or generated by an earlier test would change counts such as
        // the single share bill or the single image-map row asserted below.
        Store.clear();
        // User 1 matches the creator id given to most seeded bills. The submit-image test changes
        // it to 7 and back to check who is recorded as creator.
        RequestContext.get().setCurrUserId(1);
        // Org 100 matches the company id used by most seeded and new bills.
        RequestContext.get().setOrgId(100);
    }

    /**
     * The JSON's top-level keys are entity names and each value is an array of rows. The method
     * can be called more than once in a test to add rows after an operation has run, as the
     * closebill and image tests do.
     */
    private static void store(String json) {
        JsonData.store(JSON.parseObject(json));
    }

    /**
     * Runs an operation on rows that already exist, by primary key. The ids are passed as ints,
     * while the success ids are compared against Longs such as 201L. Each call gets a fresh
     * OperateOption with no variables; the write-back test builds its own option instead.
     */
    private static OperationResult run(String key, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(key, entity, ids, OperateOption.create());
    }

    /**
     * Turns a JSON array into unsaved objects of the given entity with JsonData.toObjects. They
     * have no id unless the JSON supplies one, as the merge-rule test does with id 31 to update an
     * existing row.
     */
    private static OperationResult runNew(String key, String entity, String objects) {
        return OperationServiceHelper.executeOperate(key, entity, JsonData.toObjects(entity, JSON.parseArray(objects)),
                OperateOption.create());
    }

    /**
     * Reads one property as a string, so numbers come back as text such as "300" and booleans as
     * "true". An unset property gives null. The row must exist, because Store.load returns null
     * for a missing id.
     */
    private static String field(String entity, Object id, String name) {
        return Store.load(entity, id).getString(name);
    }

    @Test
    void auditGeneratesBeforeShareBillsOnce() {
        // Bill 201 shares before audit and has one share row. Bill 202 does not share before
        // audit. Bill 203 shares before audit but already has autogenshare set.
        store("{\"er_dailyreimbursebill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"BX-201\", \"billstatus\": \"B\", \"isbeforeshare\": true,"
                + " \"sharedetailentry\": [{\"sharerate\": 100}]}, {\"id\": 202, \"creator\": {\"id\": 1}, \"billno\": \"BX-202\", \"billstatus\": \"B\", \"isbeforeshare\": false},"
                + " {\"id\": 203, \"creator\": {\"id\": 1}, \"billno\": \"BX-203\", \"billstatus\": \"B\", \"isbeforeshare\": true, \"autogenshare\": true}]}");
        // All three ids must pass audit, including the two that get no share bill.
        assertTrue(run("audit", REIM, 201, 202, 203).isSuccess());
        assertEquals("E", field(REIM, 202, "billstatus"));
        // Only one share bill exists afterwards. Bill 203 gets none because its autogenshare flag
        // is already true, and bill 202 gets none because it is not before-share.
        assertEquals(1, Store.find("er_expensesharebill").size());
        // The share bill's billhead_lk row points back at its source, and the id comes back as the
        // Long 201.
        assertEquals(201L, Store.find("er_expensesharebill").get(0).getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_sbillid"));
        // The generating bill is marked as having produced its share bill; this flag is what keeps
        // bill 203 from getting a second one.
        assertEquals("true", field(REIM, 201, "autogenshare"));
    }

    @Test
    void saveLeavesDraftsWithoutRowsButNotBillsInApproval() {
        // The scenario runs unchanged, because the lambda edits nothing.
        OperationResult result = Scenarios.run("reimentry-save-reim", s -> { });
        // Only bill 802 is saved. The first error names the empty expenseentryentity of another
        // bill in the same batch.
        assertEquals(java.util.Arrays.asList(802L), result.getSuccessPkIds());
        assertEquals("save失败：expenseentryentity为空。", result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void submitRefusesReceiptsOrRowsThatDoNotAddUpToTheTotals() {
        // The scenario submits a batch in which bill 8101 passes and others fail the amount
        // checks.
        OperationResult result = Scenarios.run("dailyreim-submit-amountcheck", s -> { });
        assertEquals(java.util.Arrays.asList(8101L), result.getSuccessPkIds());
        // Exactly two errors are reported, in this order: receipt rows not summing to the pay
        // amount, then the expense amount not matching the sum of its detail rows.
        assertEquals(java.util.Arrays.asList("收款信息的收款金额之和不等于付款金额。", "费用金额不等于费用明细金额之和。"), result.getAllErrorInfo().stream()
                .map(e -> e.getMessage()).collect(java.util.stream.Collectors.toList()));
        // Bill 8101 still has status B after its submit succeeded.
        assertEquals("B", field(REIM, 8101, "billstatus"));
        // A second scenario runs the same receipt-total check through saveapprove instead of
        // submit.
        result = Scenarios.run("dailyreim-saveapprove-amountcheck", s -> { });
        assertEquals(java.util.Arrays.asList(8101L), result.getSuccessPkIds());
        assertEquals("收款信息的收款金额之和不等于付款金额。", result.getAllErrorInfo().get(0).getMessage());
        // The saveapprove path also sets isinvoicemodified on the bill that passes.
        assertEquals("true", field(REIM, 8101, "isinvoicemodified"));
    }

    @Test
    void blankBillNoRollsTheWholeSaveBack() {
        // The first bill is valid. The second has a bill number made only of a space, so a
        // whitespace-only number counts as blank.
        OperationResult result = runNew("save", REIM, "[{\"billno\": \"FY-1\", \"billstatus\": \"A\", \"company\": {\"id\": 100}}, {\"billno\": \" \", \"billstatus\": \"A\", \"company\": {\"id\": 100}}]");
        // One blank number fails the whole operation rather than only that bill.
        assertFalse(result.isSuccess());
        assertEquals("单据编号不能为空。", result.getMessage());
        // Nothing is stored, not even the valid bill FY-1, so the save is all or nothing.
        assertTrue(Store.find(REIM).isEmpty());
    }

    @Test
    void voucherIsBuiltAgainOnlyForMonthRuleBeforeShareBills() {
        // All four bills differ in one input. 201 already has a voucher, uses monthrule and shares
        // before audit. 202 has a voucher and uses monthrule but does not share before audit. 203
        // has a voucher under orgrule. 204 has no voucher.
        store("{\"er_dailyreimbursebill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"BX-201\", \"hasvoucher\": true, \"sharerule\": \"monthrule\", \"isbeforeshare\": true},"
                + " {\"id\": 202, \"creator\": {\"id\": 1}, \"billno\": \"BX-202\", \"hasvoucher\": true, \"sharerule\": \"monthrule\", \"isbeforeshare\": false},"
                + " {\"id\": 203, \"creator\": {\"id\": 1}, \"billno\": \"BX-203\", \"hasvoucher\": true, \"sharerule\": \"orgrule\"}, {\"id\": 204, \"creator\": {\"id\": 1}, \"billno\": \"BX-204\", \"hasvoucher\": false}]}");
        OperationResult result = run("generatevoucher", REIM, 201, 202, 203, 204);
        // Two bills are refused: 202 and 203, which have a voucher but not the combination of
        // monthrule and before-share.
        assertEquals(2, result.getAllErrorInfo().size());
        // 201 passes, being the monthrule before-share case, and 204 passes because it has no
        // voucher yet.
        assertEquals(java.util.Arrays.asList(201L, 204L), result.getSuccessPkIds());
    }

    @Test
    void mergeRuleNumberNameAndBillTypeAreUnique() {
        // Existing rule 31 already uses number MR-01, name Daily and the reimbursement bill type.
        store("{\"er_mergerulecfg\": [{\"id\": 31, \"number\": \"MR-01\", \"name\": \"Daily\", \"billtype\": \"er_dailyreimbursebill\"}]}");
        // Five new objects. The first reuses the number, the second the name and the third the
        // bill type. The fourth has no number. The fifth is rule 31 itself with a new name, so it
        // must not clash with its own stored values.
        OperationResult result = runNew("save", "er_mergerulecfg", "[{\"number\": \"MR-01\", \"name\": \"A\", \"billtype\": \"x\"},"
                + " {\"number\": \"MR-02\", \"name\": \"Daily\", \"billtype\": \"y\"}, {\"number\": \"MR-03\", \"name\": \"B\", \"billtype\": \"er_dailyreimbursebill\"},"
                + " {\"name\": \"C\"}, {\"id\": 31, \"number\": \"MR-01\", \"name\": \"Daily 2\", \"billtype\": \"er_dailyreimbursebill\"}]");
        // The duplicate checks report number, then name, then bill type, then the missing number,
        // matching the order of the objects.
        assertEquals("“编码”已经存在，不允许重复。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("“名称”已经存在，不允许重复。", result.getAllErrorInfo().get(1).getMessage());
        assertEquals("“单据类型”已经存在，不允许重复。", result.getAllErrorInfo().get(2).getMessage());
        assertEquals("“编码”不能为空。", result.getAllErrorInfo().get(3).getMessage());
        // The update to rule 31 still goes through even though other objects in the batch failed.
        assertEquals("Daily 2", field("er_mergerulecfg", 31, "name"));
    }

    @Test
    void writeBackRestoresTheStatusNamedInTheOption() {
        // Both bills start at status G.
        store("{\"er_dailyreimbursebill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"BX-201\", \"billstatus\": \"G\"}, {\"id\": 202, \"creator\": {\"id\": 1}, \"billno\": \"BX-202\", \"billstatus\": \"G\"}]}");
        // A custom option is needed because the status to restore is passed as an operation
        // variable.
        OperateOption option = OperateOption.create();
        // The variable name is the prefix caswber followed by the bill id, so only bill 201 gets a
        // status to restore.
        option.setVariableValue("caswber201", "E");
        OperationServiceHelper.executeOperate("wbsourcebill", REIM, new Object[]{201, 202}, option);
        assertEquals("E", field(REIM, 201, "billstatus"));
        // Bill 202 has no variable for its id and keeps status G.
        assertEquals("G", field(REIM, 202, "billstatus"));
    }

    @Test
    void deleteRemovesTheBillsImages() {
        // The bill's imageno IMG-1 matches image-map row 1. Row 2, with IMG-2, belongs to no bill
        // in this test.
        store("{\"er_dailyreimbursebill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"BX-201\", \"imageno\": \"IMG-1\"}],"
                + " \"task_billimagemap\": [{\"id\": 1, \"imagenumber\": \"IMG-1\"}, {\"id\": 2, \"imagenumber\": \"IMG-2\"}]}");
        assertTrue(run("delete", REIM, 201).isSuccess());
        // The image-map row matching the deleted bill's image number is removed.
        assertNull(Store.load("task_billimagemap", 1));
        // The unrelated IMG-2 row stays, so deletion matches on image number and does not clear
        // the whole table.
        assertEquals(1, Store.find("task_billimagemap").size());
    }

    @Test
    void auditNotPassRejectsTheBillAndReplacesItsSourceLinks() {
        // The bill's own billhead_lk names source bill 101 in table 7. The stored relation row 9
        // instead points from source 100, so the two disagree on purpose.
        store("{\"er_dailyapplybill\": [{\"id\": 101, \"creator\": {\"id\": 1}, \"billno\": \"SQ-101\"}], \"er_dailyreimbursebill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"BX-201\", \"billstatus\": \"B\","
                + " \"billhead_lk\": [{\"billhead_lk_sbillid\": 101, \"billhead_lk_stableid\": 7}]}],"
                + " \"botp_tabledefine\": [{\"id\": 7, \"entitykey\": \"er_dailyapplybill\"}],"
                + " \"botp_bfrelation\": [{\"id\": 9, \"sbillid\": 100, \"stableid\": 7, \"tentity\": \"er_dailyreimbursebill\", \"tbillid\": 201}]}");
        // The result is not asserted; only the stored effects are checked.
        run("auditnotpass", REIM, 201);
        // Exactly one relation remains for the target, so the old row is replaced rather than
        // added to.
        assertEquals(1, Store.find("botp_bfrelation").size());
        // The new relation takes its source id and table from the bill's link row, giving 101 and
        // 7 instead of the old 100.
        assertEquals(101L, Store.find("botp_bfrelation").get(0).get("sbillid"));
        assertEquals(7L, Store.find("botp_bfrelation").get(0).get("stableid"));
        // The rejected bill ends at status D.
        assertEquals("D", Store.load(REIM, 201).getString("billstatus"));
    }

    @Test
    void applySubmitChecksCostCentreExpenseItemAndRates() {
        // Org 100 has costorgusemode "1". Expense item 41 has no department restriction. Item 42
        // lists only department 12.
        store("{" + Scenarios.ORGS + ", \"er_parameter\": [{\"id\": 1, \"org\": {\"id\": 100}, \"costorgusemode\": \"1\"}],"
                + " \"er_expenseitemedit\": [{\"id\": 41, \"enable\": true, \"deptentry\": []},"
                + " {\"id\": 42, \"enable\": true, \"deptentry\": [{\"dept\": {\"id\": 12}}]}]}");
        // Row template. It takes the expense item id, a cost-centre JSON or the literal null, and
        // an exchange rate. The cost department is fixed at 11 and the currency at 2.
        String row = "{\"expenseitem\": {\"id\": %d}, \"entrycostdept\": {\"id\": 11}, \"entrycostcenter\": %s,"
                + " \"entrycurrency\": {\"id\": 2}, \"exchangerate\": %s}";
        // Four bills. The first is valid. The second has a null cost centre. The third uses item
        // 42 while the cost department is 11, not 12. The fourth has two rows in currency 2 with
        // rates 6.5 and 7.
        OperationResult result = runNew("submit", "er_dailyapplybill", "[{\"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110}, \"costcompany\": {\"id\": 100}, \"creator\": {\"id\": 1}, \"expenseentryentity\": ["
                + String.format(row, 41, "{\"id\": 7}", "6.5") + "]},"
                + " {\"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110}, \"costcompany\": {\"id\": 100}, \"creator\": {\"id\": 1}, \"expenseentryentity\": [" + String.format(row, 41, "null", "6.5") + "]},"
                + " {\"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110}, \"costcompany\": {\"id\": 100}, \"creator\": {\"id\": 1}, \"expenseentryentity\": [" + String.format(row, 42, "{\"id\": 7}", "6.5") + "]},"
                + " {\"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110}, \"costcompany\": {\"id\": 100}, \"creator\": {\"id\": 1}, \"expenseentryentity\": [" + String.format(row, 41, "{\"id\": 7}", "6.5") + ", "
                + String.format(row, 41, "{\"id\": 7}", "7") + "]}]");
        // Only the first bill passes.
        assertEquals(1, result.getSuccessPkIds().size());
        // The rate conflict comes first even though it belongs to the fourth bill, so errors
        // follow the order of the checks, not the order of the bills.
        assertEquals("同一种币种请录入相同汇率。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("成本中心不能为空。", result.getAllErrorInfo().get(1).getMessage());
        // The expense-item error names the row number, here row 1 of the third bill.
        assertEquals("第1行，费用项目没有关联此单，不允许提交。", result.getAllErrorInfo().get(2).getMessage());
    }

    @Test
    void disabledPayeesAndAccountsAreRefused() {
        // Customer 61 and payee 51 are disabled. Company 100's bank account B-100 has acctstatus
        // "closed".
        store("{\"bd_customer\": [{\"id\": 61, \"enable\": false}], \"er_payeer\": [{\"id\": 51, \"payeraccount\": \"A-51\", \"enable\": false}],"
                + " \"am_accountbank\": [{\"id\": 81, \"company\": {\"id\": 100}, \"bankaccountnumber\": \"B-100\", \"acctstatus\": \"closed\"}]}");
        // The first bill has a row for disabled payee 51 and a row for the org's closed account
        // B-100. The second bill pays disabled customer 61.
        OperationResult result = runNew("submit", "er_publicreimbursebill", "[{\"company\": {\"id\": 100}, \"costcompany\": {\"id\": 100}, \"accountentry\": ["
                + "{\"payertype\": \"er_payeer\", \"payer\": {\"id\": 51}, \"payeraccount\": \"A-51\"},"
                + " {\"payertype\": \"bos_org\", \"casorg\": {\"id\": 100}, \"payeraccount\": \"B-100\"}]},"
                + " {\"company\": {\"id\": 100}, \"costcompany\": {\"id\": 100}, \"accountentry\": [{\"payertype\": \"bd_customer\", \"customer\": {\"id\": 61}}]}]");
        // The disabled-payee error is reported first and names receipt row 1.
        assertEquals("收款信息第1行收款人信息已禁用，请修改后再提交。", result.getAllErrorInfo().get(0).getMessage());
        // Exactly two errors carry the unusable-bank-account text, matched by substring.
        assertEquals(2, result.getAllErrorInfo().stream().filter(i -> i.getMessage().contains("收款银行账号不可用")).count());
        // Neither bill passes, since each has at least one refused receipt row.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    /**
     * Builds one new loan bill with the given applier, approveamount 100 and payamount 0. The rows
     * and accounts text is inserted into the arrays unchanged.
     */
    private static String loan(long applier, String rows, String accounts) {
        return "{\"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costcompany\": {\"id\": 100}, \"costdept\": {\"id\": 110},"
                + " \"applier\": {\"id\": " + applier + "}, \"approveamount\": 100, \"payamount\": 0,"
                + " \"expenseentryentity\": [" + rows + "], \"accountentry\": [" + accounts + "]}";
    }

    @Test
    void loanSubmitChecksBanksOutstandingLoansAndProjectAmounts() {
        // Paid loan JK-OLD of applier 3 still has a balance of 20. Project bill LX-1 has 80
        // available. Bank 8 is disabled and bank 9 is enabled. The config row
        // applyprojectbill.related is set to "2".
        store("{\"er_dailyloanbill\": [{\"id\": 301, \"creator\": {\"id\": 1}, \"billno\": \"JK-OLD\", \"billstatus\": \"G\", \"notpayamount\": 0, \"balanceamount\": 20, \"company\": {\"id\": 100},"
                + " \"applier\": {\"id\": 3}, \"expenseentryentity\": [{\"expenseitem\": {\"id\": 41}, \"expebalanceamount\": 20}]}],"
                + " \"er_stdconfig\": [{\"id\": 1, \"key\": \"applyprojectbill.related\", \"value\": \"2\"}],"
                + " \"er_applyprojectbill\": [{\"id\": 401, \"creator\": {\"id\": 1}, \"billno\": \"LX-1\", \"availableamount\": 80}],"
                + " \"bd_bebank\": [{\"id\": 8, \"enable\": false}, {\"id\": 9, \"enable\": true}], " + Scenarios.ORGS + "}");
        // A row for item 41 approving 100.
        String row = "{\"expenseitem\": {\"id\": 41}, \"expeapprovecurramount\": 100}";
        // The receipt row template takes only the bank id.
        String payee = "{\"payertype\": \"er_payeer\", \"receiveamount\": 100, \"payerbank\": {\"id\": %d}}";
        // Four bills. The first has applier 1 with disabled bank 8. The second has applier 3, who
        // still owes JK-OLD. The third links project LX-1 for 100 against its 80 available. The
        // fourth has applier 2 and is clean.
        OperationResult result = runNew("submit", "er_dailyloanbill", "[" + loan(1, row, String.format(payee, 8)) + ", "
                + loan(3, row, String.format(payee, 9)) + ", "
                + loan(1, "{\"sourcebillid\": 401, \"applyprojectno\": \"LX-1\", \"expeapprovecurramount\": 100}", String.format(payee, 9)) + ", "
                + loan(2, row, String.format(payee, 9)) + "]");
        // The errors come back in the same order as the three failing bills.
        assertEquals("收款信息第1行中的开户银行已被禁用。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("申请人存在未还清的借款：JK-OLD，请先还款。", result.getAllErrorInfo().get(1).getMessage());
        assertEquals("立项单“LX-1”关联的申请金额合计不允许超出该立项单可用金额。", result.getAllErrorInfo().get(2).getMessage());
        // Only the applier 2 bill is saved.
        assertEquals(1, result.getSuccessPkIds().size());
        // Its notpayamount is 100, which matches approveamount 100 minus payamount 0.
        assertEquals("100", Store.find("er_dailyloanbill", new kd.bos.orm.query.QFilter("applier", "=", 2L)).get(0).getString("notpayamount"));
    }

    @Test
    void prepayWithinContractAmountsWarnsWhenNoContractIsLinked() {
        // Org 100 has relationcontract "1". Contract HT-1 has 50 unpaid.
        store("{\"er_parameter\": [{\"id\": 1, \"org\": {\"id\": 100}, \"relationcontract\": \"1\"}],"
                + " \"er_contractbill\": [{\"id\": 501, \"creator\": {\"id\": 1}, \"billno\": \"HT-501\", \"contractcode\": \"HT-1\", \"notpayamount\": 50}]}");
        // %1$s reuses one argument for all three amount fields, so a row's amounts always agree.
        String row = "{\"wbsrcbillid\": 501, \"wbsrcbilltype\": \"er_contractbill\", \"expeapprovecurramount\": %1$s,"
                + " \"currexpenseamount\": %1$s, \"expenseamount\": %1$s}";
        // Receipt row template for a supplier; its amount is set to match the expense row.
        String account = "{\"payertype\": \"bd_supplier\", \"receiveamount\": %s}";
        // Both bills link contract 501, with 40 and 60 against its 50 unpaid. The first is a
        // contract-type bill with an empty contractentry. The second has no detailtype.
        OperationResult result = runNew("submit", "er_prepaybill", "[{\"company\": {\"id\": 100}, \"detailtype\": \"biztype_contract\", \"ispush\": false,"
                + " \"contractentry\": [], \"expenseentryentity\": [" + String.format(row, "40.0") + "], \"accountentry\": [" + String.format(account, 40) + "]},"
                + " {\"company\": {\"id\": 100}, \"creator\": {\"id\": 1}, \"expenseentryentity\": [" + String.format(row, "60.0") + "], \"accountentry\": [" + String.format(account, 60) + "]}]");
        // The first error is the contract total exceeding the contract's unpaid amount.
        assertEquals("合同台账单“HT-1”关联的申请金额合计不允许超出该合同台账单未付金额。", result.getAllErrorInfo().get(0).getMessage());
        // The second entry is only a warning and does not block its bill, so one bill is still
        // saved.
        assertEquals(kd.bos.entity.validate.ErrorLevel.Warning, result.getAllErrorInfo().get(1).getLevel());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void approveSubmitRecomputesTheUnpaidAmount() {
        // The stored loan has approveamount 90 and payamount 30, and its rows and receipts agree
        // at 90.
        store("{\"er_dailyloanbill\": [{\"id\": 301, \"creator\": {\"id\": 1}, \"billno\": \"JK-301\", \"billstatus\": \"B\", \"company\": {\"id\": 100}, \"approveamount\": 90, \"payamount\": 30,"
                + " \"expenseentryentity\": [{\"expeapprovecurramount\": 90}], \"accountentry\": [{\"receiveamount\": 90}]}]}");
        assertTrue(run("saveapprove", "er_dailyloanbill", 301).isSuccess());
        // notpayamount is recomputed as 90 − 30 = 60. compareTo is used so that 60 and, for
        // example, 60.00 count as equal regardless of scale.
        assertEquals(0, new java.math.BigDecimal(60).compareTo(Store.load("er_dailyloanbill", 301).getBigDecimal("notpayamount")));
    }

    @Test
    void publicReimSubmitChecksContractAmountsAndPayableAccounts() {
        // The org has publicreimtopayable set. Contract HT-1 has 900 in every amount field.
        store("{" + Scenarios.ORGS + ", \"er_parameter\": [{\"id\": 1, \"org\": {\"id\": 100}, \"publicreimtopayable\": true}],"
                + " \"er_contractbill\": [{\"id\": 501, \"creator\": {\"id\": 1}, \"billno\": \"HT-501\", \"contractcode\": \"HT-1\", \"availableamount\": 900.0, \"billcanloanamount\": 900.0,"
                + " \"balanceamount\": 900.0, \"oriavailableamount\": 900.0, \"oricanloanamount\": 900.0, \"oribalanceamount\": 900.0}]}");
        // %1$s is the amount shared by reimbursement, pay, expense and receipt. %2$s is the
        // contract's nonpay amount. %3$s appends extra receipt rows. The contract entry offers 500
        // reimbursable and 500 unpaid.
        String bill = "{\"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110}, \"costcompany\": {\"id\": 100}, \"reimburseamount\": %1$s, \"payamount\": %1$s,"
                + " \"expenseentryentity\": [{\"expenseamount\": %1$s, \"currexpenseamount\": %1$s}],"
                + " \"contractentry\": [{\"contractsid\": 501, \"contractcurrcanamount\": 500.0, \"contractcanamount\": 500.0,"
                + " \"contractnotpayamount\": 500.0, \"oricontractnotpayamount\": 500.0,"
                + " \"contractnonpayamount\": %2$s, \"oricontractnonpayamount\": %2$s}],"
                + " \"accountentry\": [{\"payertype\": \"bd_supplier\", \"payername\": \"S\", \"receiveamount\": %1$s,"
                + " \"orireceiveamount\": %1$s}%3$s]}";
        // Four bills. The first claims 600 against 500 reimbursable. The second has a nonpay
        // amount of -1.0. The third adds a second, zero receipt row. The fourth claims 500.05
        // against 500.
        OperationResult result = runNew("submit", "er_publicreimbursebill", "[" + String.format(bill, "600.0", "100.0", "") + ", "
                + String.format(bill, "100.0", "-1.0", "") + ", " + String.format(bill, "100.0", "100.0", ", {\"receiveamount\": 0.0, \"orireceiveamount\": 0.0}") + ", "
                + String.format(bill, "500.05", "500.0", "") + "]");
        assertEquals("报销金额不能大于关联合同可报销金额合计，请修改后再提交。", result.getAllErrorInfo().get(1).getMessage());
        assertEquals("收款金额不能大于关联合同未付金额合计，请修改后再提交。", result.getAllErrorInfo().get(2).getMessage());
        // The single-receipt-row error sits at index 0, although that bill is third in the batch;
        // the errors are asserted out of source order on purpose.
        assertEquals("与应付集成时，必须有且只有一条收款信息。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("合同台账单“HT-1”关联的报销金额原币合计扣除预付或借款金额原币后不允许为负数。", result.getAllErrorInfo().get(3).getMessage());
        // Only one of the four bills passes.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void applyBillClosesOnlyWithoutDownstreamBillsInProcess() {
        // Apply bill 101 has downstream reimbursement 201 at status D. Apply bill 102 has
        // downstream reimbursement 202 at status E. Both are linked through relation rows in table
        // 7.
        store("{\"er_dailyapplybill\": [{\"id\": 101, \"creator\": {\"id\": 1}, \"billno\": \"SQ-101\"}, {\"id\": 102, \"creator\": {\"id\": 1}, \"billno\": \"SQ-102\"}], \"er_dailyreimbursebill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"BX-201\", \"billstatus\": \"D\"},"
                + " {\"id\": 202, \"creator\": {\"id\": 1}, \"billno\": \"BX-202\", \"billstatus\": \"E\"}], \"botp_tabledefine\": [{\"id\": 7, \"entitykey\": \"er_dailyapplybill\"}],"
                + " \"botp_bfrelation\": [{\"id\": 1, \"stableid\": 7, \"sbillid\": 101,"
                + " \"tentity\": \"er_dailyreimbursebill\", \"tbillid\": 201}, {\"id\": 2, \"stableid\": 7, \"sbillid\": 102,"
                + " \"tentity\": \"er_dailyreimbursebill\", \"tbillid\": 202}]}");
        // Without config, only 102 closes, the one whose downstream bill is at status E.
        assertEquals(java.util.Arrays.asList(102L), run("closebill", "er_dailyapplybill", 101, 102).getSuccessPkIds());
        // Adds a config row, extbillfromstatus, naming the reimbursement entity with status E; it
        // is stored after the first close has already run.
        store("{\"er_stdconfig\": [{\"id\": 1, \"key\": \"extbillfromstatus\", \"value\": \"er_dailyreimbursebill.E\"}]}");
        // With that row present, the same call closes 101 and no longer reports 102 as a success.
        assertEquals(java.util.Arrays.asList(101L), run("closebill", "er_dailyapplybill", 101, 102).getSuccessPkIds());
    }

    @Test
    void manualRepayAndItsRollbackMoveTheBalance() {
        // Loan 301 is at status G with 500 approved, 200 reimbursed and a balance of 300. Loan 302
        // is at status E with no rows.
        store("{\"er_dailyloanbill\": [{\"id\": 301, \"creator\": {\"id\": 1}, \"billno\": \"JK-301\", \"billstatus\": \"G\", \"approveamount\": 500, \"appliedreimburseamount\": 200,"
                + " \"balanceamount\": 300, \"expenseentryentity\": [{\"expeapprovecurramount\": 500, \"expehasreimamount\": 200}]},"
                + " {\"id\": 302, \"creator\": {\"id\": 1}, \"billno\": \"JK-302\", \"billstatus\": \"E\", \"expenseentryentity\": []}]}");
        OperationResult repay = run("manualrepay", "er_dailyloanbill", 301, 302);
        // Loan 302 is refused because only bills in the paid state can be repaid by hand.
        assertEquals("只有“已付款”状态的单据需要手动还款。", repay.getAllErrorInfo().get(0).getMessage());
        assertEquals("I", field("er_dailyloanbill", 301, "billstatus"));
        // The amount returned is the whole balance: 500 approved − 200 reimbursed = 300.
        assertEquals("300", field("er_dailyloanbill", 301, "returnedamount"));
        // The same 300 is also written to the expense row's experepayamount.
        assertEquals("300", Store.load("er_dailyloanbill", 301).getDynamicObjectCollection("expenseentryentity").get(0).getString("experepayamount"));
        // Rolling back covers both ids. Loan 302 was never repaid by hand, so it gets its own
        // error.
        OperationResult rollback = run("manualrepayrollback", "er_dailyloanbill", 301, 302);
        assertEquals("非手动还款单据无需取消还款。", rollback.getAllErrorInfo().get(0).getMessage());
        assertEquals("G", field("er_dailyloanbill", 301, "billstatus"));
        // The rollback restores status G and leaves the balance at 300.
        assertEquals("300", field("er_dailyloanbill", 301, "balanceamount"));
    }

    @Test
    void confirmStopReimStopsTheWholeBatchWhenPaidExceedsPayAmount() {
        // Bill 201 has 0 paid of 100. Bill 202 has 120 paid against a pay amount of 100.
        store("{\"er_dailyreimbursebill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"BX-201\", \"billstatus\": \"F\", \"payamount\": 100, \"payedamount\": 0,"
                + " \"accountentry\": [{\"receiveamount\": 100}]}, {\"id\": 202, \"creator\": {\"id\": 1}, \"billno\": \"BX-202\", \"billstatus\": \"F\", \"payamount\": 100,"
                + " \"payedamount\": 120, \"accountentry\": [{\"receiveamount\": 100}]}]}");
        OperationResult result = run("confirmstopreim", REIM, 201, 202);
        // The error is read from the result's top-level message rather than the per-bill list, so
        // bill 202's failure stops the whole call.
        assertEquals("付现金额不允许小于已付金额。", result.getMessage());
        assertEquals("F", field(REIM, 201, "billstatus"));
        // Bill 201 is left untouched: status still F and isstopreim never set, even though it
        // alone would have passed.
        assertNull(field(REIM, 201, "isstopreim"));
    }

    @Test
    void confirmStopReimOfAPayApplicationChecksTheApprovedRows() {
        // Runs the pay-application scenario unchanged.
        OperationResult result = kd.fi.er.Scenarios.run("confirmstopreim-applypay", s -> { });
        assertEquals("收款信息分录第1行核定金额不允许小于已付金额。", result.getAllErrorInfo().get(0).getMessage());
        // The refused application 398 keeps status G.
        assertEquals("G", field("er_applypaybill", 398, "billstatus"));
    }

    @Test
    void submitGivesApplyBillsAnImageNumberOnlyWithATemplate() {
        // Orgs 100 and 200 both require image scanning for apply bills, but only company 100 has
        // an image template.
        store("{" + Scenarios.ORGS + ", \"er_parameter\": [{\"id\": 1, \"org\": {\"id\": 100}, \"mapinvoicecloudimage\": true, \"applybillneedimage\": true},"
                + " {\"id\": 2, \"org\": {\"id\": 200}, \"mapinvoicecloudimage\": true, \"applybillneedimage\": true}],"
                + " \"er_imagetemplate\": [{\"id\": 1, \"billtype\": \"er_dailyapplybill\", \"company\": {\"id\": 100}, \"printtplformnumber\": \"T1\"}]}");
        // Adds org 200 and a structure row for it, so that a bill for company 200 gets as far as
        // the template lookup.
        store("{\"bos_org\": [{\"id\": 200, \"enable\": true}], \"bos_org_structure\": [{\"id\": 3, \"view\": {\"id\": 9101}, \"org\": {\"id\": 200}, \"isfreeze\": false}]}");
        // %<d reuses the previous argument, so company and costcompany always get the same id.
        String bill = "[{\"billno\": \"SQ-1\", \"company\": {\"id\": %d}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110}, \"costcompany\": {\"id\": %<d},"
                + " \"creator\": {\"id\": 1}, \"expenseentryentity\": [{\"expenseamount\": 0.0}]}]";
        assertTrue(runNew("submit", "er_dailyapplybill", String.format(bill, 100)).isSuccess());
        DynamicObject applyBill = Store.find("er_dailyapplybill").get(0);
        // needimagescan is set to "1" on the submitted bill.
        assertEquals("1", applyBill.getString("needimagescan"));
        // The bill's imageno equals the image number of the image-map row created during submit.
        assertEquals(Store.find("task_billimagemap").get(0).getString("imagenumber"), applyBill.getString("imageno"));
        // An invoice log row is written with the bill's number.
        assertEquals("SQ-1", Store.find("er_invoicelog").get(0).getString("billno"));
        OperationResult noTemplate = runNew("submit", "er_dailyapplybill", String.format(bill, 200));
        // Company 200 has no template, so submit fails with the message asking for one to be
        // configured.
        assertEquals("请联系管理员配置单据影像模板。", noTemplate.getMessage());
        // Still only one apply bill, so the failed submit stored nothing.
        assertEquals(1, Store.find("er_dailyapplybill").size());
    }

    @Test
    void submitGivesASavedReimbursementAnImageNumberForTheUserWhoSavedIt() {
        store("{" + Scenarios.ORGS + "}");
        // The bill is saved as user 7 and later submitted as user 1.
        RequestContext.get().setCurrUserId(7);
        assertTrue(runNew("save", REIM, "[" + String.format(reim("\"billno\": \"BX-1\",", "\"taxamount\": 0.0"), 1) + "]").isSuccess());
        Object id = Store.find(REIM).get(0).getPkValue();
        RequestContext.get().setCurrUserId(1);
        assertTrue(run("submit", REIM, id).isSuccess());
        DynamicObject image = Store.find("task_billimagemap").get(0);
        assertEquals(image.getString("imagenumber"), field(REIM, id, "imageno"));
        // The image-map creator is 7, the user who saved the bill, not the current user who
        // submitted it.
        assertEquals("7", image.getString("creator"));
    }

    /**
     * Builds one reimbursement with approveamount 100, payamount 0 and no receipt rows. head is
     * inserted before the expense array and rows inside the single expense row. The row's id is
     * left as %d for the caller's String.format. rows must not end with a comma, since the row
     * closes right after it.
     */
    private static String reim(String head, String rows) {
        return "{\"company\": {\"id\": 100}, \"org\": {\"id\": 110}, \"costdept\": {\"id\": 110}, \"costcompany\": {\"id\": 100}, \"approveamount\": 100.0, \"payamount\": 0.0, \"accountentry\": [], " + head
                + " \"expenseentryentity\": [{\"id\": %d, \"happendate\": \"2026-01-05\", \"entrycurrency\": {\"id\": 1}, \"expenseamount\": 100.0,"
                + " \"expeapproveamount\": 100.0, \"expeapprovecurramount\": 100.0, " + rows + "}]}";
    }

    @Test
    void reimburseSubmitChecksTaxWriteOffsAndProxyTax() {
        // Currency 2, named USD, exists only so that the write-off currency error can name it.
        store("{" + Scenarios.ORGS + ", \"bd_currency\": [{\"id\": 2, \"name\": \"USD\"}]}");
        // Five bills with row ids 1 to 5. The first has tax 120 over 100 approved. The second
        // writes off an apply bill in currency 2 while its row uses currency 1. The third writes
        // off 150 of loans against 100. The fourth pays proxy tax of 10 and writes off 95, above
        // 100 − 10 = 90. The fifth has tax 6 and is clean.
        String bills = "[" + String.format(reim("", "\"taxamount\": 120.0"), 1)
                + ", " + String.format(reim("\"writeoffapply\": [{\"applycurrency\": {\"id\": 2}, \"reimbursedamount\": 10.0}],", "\"taxamount\": 0.0"), 2)
                + ", " + String.format(reim("\"writeoffmoney\": [{\"curraccloanamount\": 150.0}],", "\"taxamount\": 0.0"), 3)
                + ", " + String.format(reim("\"proxytax\": true, \"writeoffmoney\": [{\"curraccloanamount\": 95.0}],", "\"taxamount\": 0.0, \"curproxyamt\": 10.0"), 4)
                + ", " + String.format(reim("", "\"taxamount\": 6.0"), 5) + "]";
        OperationResult result = runNew("submit", REIM, bills);
        // The exact messages in exact order, so any new or reordered validator breaks this list.
        assertEquals(java.util.Arrays.asList("核定金额不得小于税额。", "冲销金额本位币汇总应小于等于（核定金额本位币-代扣代缴金额本位币）。",
                "第1行冲销金额大于可冲销余额，请修改后再提交。", "冲销金额不能大于报销金额。", "关联申请的币种“USD”不在费用明细中，不能冲销。"),
                result.getAllErrorInfo().stream().map(i -> i.getMessage()).collect(java.util.stream.Collectors.toList()));
        // Only one bill passes.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void confirmChangeInvoiceFreesUnboundInvoicesOrStopsWhenTheCloudRefuses() {
        // Invoice S-1 is bound to bill 201, whose invoice and item rows are flagged as unbound.
        // Bill 202 refers to S-9, which has no invoice-cloud row.
        store("{\"invoicecloud_invoice\": [{\"id\": 1, \"serialno\": \"S-1\", \"billid\": 201}],"
                + " \"er_dailyreimbursebill\": [{\"id\": 201, \"creator\": {\"id\": 1}, \"billno\": \"BX-201\", \"billstatus\": \"B\", \"expenseentryentity\": [{\"expischangeinvoice\": true}],"
                + " \"invoiceentry\": [{\"id\": 2, \"serialno\": \"S-1\", \"invoiceisunbind\": true}],"
                + " \"invoiceitementry\": [{\"invoiceitemisunbind\": true}], \"invoiceandexpense\": []},"
                + " {\"id\": 202, \"creator\": {\"id\": 1}, \"billno\": \"BX-202\", \"billstatus\": \"B\", \"invoiceentry\": [{\"id\": 3, \"serialno\": \"S-9\", \"invoiceisunbind\": true}]}]}");
        assertTrue(run("confirmchangeinvoice", REIM, 201).isSuccess());
        // The cloud invoice's billid is cleared, which frees it from bill 201.
        assertNull(Store.load("invoicecloud_invoice", 1).get("billid"));
        DynamicObject bill = Store.load(REIM, 201);
        assertTrue(bill.getBoolean("ischangeinvoice"));
        // Item rows flagged as unbound are removed from the bill.
        assertTrue(bill.getDynamicObjectCollection("invoiceitementry").isEmpty());
        // For bill 202 the unbinding of S-9 fails, and the error comes back as the result's
        // top-level message.
        assertEquals("确认换票失败，失败原因：发票解绑失败。", run("confirmchangeinvoice", REIM, 202).getMessage());
    }

    @Test
    void confirmStopReimOfAPayApplicationChecksTheRowTotal() {
        // The same scenario, but the first application's approveamount is set to 500 before
        // checking.
        OperationResult result = Scenarios.run("confirmstopreim-applypay",
                s -> s.getJSONObject("data").getJSONArray("er_applypaybill").getJSONObject(0).put("approveamount", 500.0));
        assertEquals("收款信息分录累计核定金额不等于本次核定付款金额。", result.getAllErrorInfo().get(0).getMessage());
        // With the row check passing this time, the total check fails and application 398 is at
        // status F.
        assertEquals("F", field("er_applypaybill", 398, "billstatus"));
    }

    @Test
    void aBillWithoutCompanyDoesNotLetLaterBillsSkipTheAmountChecks() {
        // Removes company from the first bill of the saveapprove scenario.
        OperationResult result = Scenarios.run("dailyreim-saveapprove-amountcheck",
                s -> s.getJSONObject("data").getJSONArray(REIM).getJSONObject(0).remove("company"));
        // No bill is saved, so a bill without company does not end the checks for the bills after
        // it.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(result.getAllErrorInfo().stream().anyMatch(e -> e.getMessage().equals("收款信息的收款金额之和不等于付款金额。")));
    }

    @Test
    void everyBillWithADisabledPayeeIsRefused() {
        // Customer 61 is disabled.
        store("{\"bd_customer\": [{\"id\": 61, \"enable\": false}]}");
        String bill = "{\"company\": {\"id\": 100}, \"costcompany\": {\"id\": 100}, \"accountentry\": [{\"payertype\": \"bd_customer\", \"customer\": {\"id\": 61}}]}";
        // Two identical bills paying the disabled customer.
        OperationResult result = runNew("submit", "er_publicreimbursebill", "[" + bill + ", " + bill + "]");
        // The disabled-payee error appears once per bill, so the check runs on every bill and not
        // just the first.
        assertEquals(2, result.getAllErrorInfo().stream().filter(i -> i.getMessage().equals("收款信息第1行收款人信息已禁用，请修改后再提交。")).count());
    }

    @Test
    void payWithoutReceiptRowsIsCheckedOnEveryBill() {
        // Gives the first bill a pay amount of 100 while it has no receipt rows.
        OperationResult result = Scenarios.run("reimentry-submit-reim", s -> s.getJSONObject("data").getJSONArray(REIM).getJSONObject(0)
                .put("payamount", 100.0));
        // The missing-receipt error is reported for two bills, which shows the check is not
        // skipped after the first failure.
        assertEquals(2, result.getAllErrorInfo().stream().filter(e -> e.getMessage().equals("请填写收款信息")).count());
    }
}
