/*
 * Runs public-business bill operations (contracts, projects, cost estimates, reimbursements,
 * apply-pay and share bills) through named scenarios. Each test checks the saved ids, the joined
 * error messages, and the amounts and flags left in Store. Each test hands a scenario name and an
 * edit callback to Scenarios.run and inspects the OperationResult it returns. objects edits the
 * bills the operation runs on, while edits to the "data" section change the stored records.
 * Amounts are compared with compareTo, so BigDecimal scale does not matter.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.fi.er.Scenarios;

class PublicBizBillOpTest {

    private static OperationResult run(String name, Consumer<JSONObject> change) {
        return Scenarios.run(name, change);
    }

    private static String messages(OperationResult result) {
        // Messages are joined with ';' in reporting order, so one string comparison checks every
        // refusal and its order.
        return result.getAllErrorInfo().stream().map(info -> info.getMessage()).collect(Collectors.joining(";"));
    }

    /** The scenario's objects (or stored bills) as a JSON array, to change. */
    private static JSONArray objects(JSONObject scenario) {
        // Edits here change the objects the operation is executed on; removing entries changes
        // which bills run and shifts later indexes.
        return scenario.getJSONObject("operation").getJSONArray("objects");
    }

    private static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    /**
     * Each case gives a scenario, the number of ids expected to succeed, and the joined messages
     * expected.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "applypay-save|2|收款信息第2行中的开户银行已被禁用。",
            "contract-isc-save|4|",
            "contract-party-save|3|",
            "contract-submit|2|合同台账至少有一个甲方和一个乙方，请检查数据。;合同编号C-500已存在。",
            "contract-sign-submit|2|",
            "contract-upgrade|3|",
            "contract-costimate-upgrade|2|",
            "costestimate-submit|2|立项单“LX-700”关联的申请金额合计不允许超出该立项单可用金额。;关联合同分录未添加合同台账",
            "expenseshare-delete|3|",
            "project-save|2|",
            "project-audit|2|变更金额本位币合计不允许超出立项单“LX-700”可用金额。",
            "project-submit|2|在第1行立项明细中分摊比例合计不等于100%，请先修改分摊比例。",
            "project-upgrade|2|",
            "publicreim-audit|3|",
            "publicreim-closebill|3|",
            "publicreim-redoffset|2|不允许超额红冲。",
            "publicreim-reverseorder|3|",
            "publicreim-save|2|往来单位与发票信息第2行开票公司不一致，请修改后提交。;收款信息分录中1行的付款金额大于报销金额不能进行付款。"})
    void eachJobRunsItsScenario(String scenario, int saved, String expected) throws Exception {
        OperationResult result = run(scenario, s -> { });
        assertEquals(saved, result.getSuccessPkIds().size());
        // JUnit turns an empty unquoted CSV column into null, which is mapped here to the empty
        // string produced when there are no errors.
        assertEquals(expected == null ? "" : expected, messages(result));
    }

    @Test
    void publicSaveLeavesTheWholePayAmountUnpaid() {
        OperationResult result = run("publicreim-save", s -> { });
        // get(1) is the second saved bill; its unpaid amount is expected to be 300.
        DynamicObject bill = load("er_publicreimbursebill", (Long) result.getSuccessPkIds().get(1));
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("notpayamount")));
    }

    @Test
    void applyPayTotalsComeFromTheReceivingRows() {
        // With the third object removed, the first saved bill's loan amount of 150 splits into 130
        // unpaid and 20 paid.
        OperationResult result = run("applypay-save", s -> objects(s).remove(2));
        DynamicObject bill = load("er_applypaybill", (Long) result.getSuccessPkIds().get(0));
        assertEquals(0, new BigDecimal("150").compareTo(bill.getBigDecimal("loanamount")));
        assertEquals(0, new BigDecimal("130").compareTo(bill.getBigDecimal("notpayamount")));
        assertEquals(0, new BigDecimal("20").compareTo(bill.getBigDecimal("payamount")));
        // Bank id 32 on the third object's first receiving row adds row 1 to row 2, and both
        // disabled banks are reported in one message.
        OperationResult twoOff = run("applypay-save", s -> objects(s).getJSONObject(2).getJSONArray("accountentry").getJSONObject(0)
                .getJSONObject("payerbank").put("id", 32));
        assertEquals("收款信息第1，2行中的开户银行已被禁用。", messages(twoOff));
    }

    @Test
    void contractSaveNumbersTheBillAndConvertsByQuoteType() {
        // Four contracts are saved, in the order of their success ids.
        OperationResult result = run("contract-isc-save", s -> { });
        DynamicObject multiplied = load("er_contractbill", (Long) result.getSuccessPkIds().get(0));
        // The first contract is numbered HT-0008, with applyamount 975, availableamount 910 and no
        // project type.
        assertEquals("HT-0008", multiplied.getString("billno"));
        assertEquals(0, new BigDecimal("975").compareTo(multiplied.getBigDecimal("applyamount")));
        assertEquals(0, new BigDecimal("910").compareTo(multiplied.getBigDecimal("availableamount")));
        assertNull(multiplied.get("projecttype"));
        DynamicObject divided = load("er_contractbill", (Long) result.getSuccessPkIds().get(1));
        assertEquals("HT-0100", divided.getString("billno"));
        assertEquals(0, new BigDecimal("100").compareTo(divided.getBigDecimal("notpayamount")));
        // A zero rate gives an applyamount of zero.
        DynamicObject zeroRate = load("er_contractbill", (Long) result.getSuccessPkIds().get(2));
        assertEquals(0, BigDecimal.ZERO.compareTo(zeroRate.getBigDecimal("applyamount")));
        DynamicObject framework = load("er_contractbill", (Long) result.getSuccessPkIds().get(3));
        assertEquals(0, new BigDecimal("999").compareTo(framework.getBigDecimal("contractamount")));
    }

    @Test
    void contractPartiesFillTheFirstPartyAAndB() {
        // The second contract's party A names are joined with ';', and its type is bd_supplier,
        // while parta stays null.
        OperationResult result = run("contract-party-save", s -> { });
        DynamicObject second = load("er_contractbill", (Long) result.getSuccessPkIds().get(1));
        assertEquals("Supplier S;Org 2", second.getString("partanews"));
        assertEquals("bd_supplier", second.getString("partatypenew"));
        assertNull(second.get("parta"));
        // The third contract has no party rows, so partb is null and partanews is empty.
        DynamicObject empty = load("er_contractbill", (Long) result.getSuccessPkIds().get(2));
        assertNull(empty.get("partb"));
        assertEquals("", empty.getString("partanews"));
    }

    @Test
    void contractSubmitRules() {
        // Each case removes index 3 before index 2, so the original third object is still at index
        // 2 when it is removed, leaving the first two bills.
        assertEquals("合同条款的条款编号“T1”重复。", messages(run("contract-submit", s -> {
            objects(s).getJSONObject(0).getJSONArray("termentry").getJSONObject(1).put("itemcode", "T1");
            objects(s).fluentRemove(3).fluentRemove(2);
        })));
        assertEquals("变更金额本位币合计不允许超出合同台账单可用金额。", messages(run("contract-submit", s -> {
            objects(s).getJSONObject(1).getJSONArray("expenseentryentity").getJSONObject(0).put("currexpenseamount", new BigDecimal("-250"));
            objects(s).fluentRemove(3).fluentRemove(2);
        })));
        assertEquals("付款比例合计必须等于100%，请先修改付款比例。", messages(run("contract-submit", s -> {
            objects(s).getJSONObject(0).put("paybyrata", true);
            objects(s).fluentRemove(3).fluentRemove(2);
        })));
        assertEquals("含税金额大于立项可用合同金额，请修改后提交。", messages(run("contract-submit", s -> {
            objects(s).getJSONObject(0).getJSONArray("projectentryentity").getJSONObject(0).put("projectcanamount", new BigDecimal("400"));
            objects(s).fluentRemove(3).fluentRemove(2);
        })));
        // Index 3 is edited before the removals; removing 1 and then 0 leaves the original third
        // and fourth objects.
        assertEquals("合同台账至少有一个甲方和一个乙方，请检查数据。;付款比例合计必须等于100%，请先修改付款比例。", messages(run("contract-submit", s -> {
            objects(s).getJSONObject(3).put("paybyrata", true);
            objects(s).getJSONObject(3).put("contractcode", "C-12");
            objects(s).fluentRemove(1).fluentRemove(0);
        })));
    }

    @Test
    void signingWithoutPartyRowsStillSignsEveryContract() {
        // With no party rows on the first contract, contracts 500 and 501 still reach status F.
        run("contract-sign-submit", s -> objects(s).getJSONObject(0).put("contractpartyentry", new JSONArray()));
        assertEquals("F", load("er_contractbill", 500).getString("billstatus"));
        assertEquals("F", load("er_contractbill", 501).getString("billstatus"));
    }

    @Test
    void publicSaveChecksTheBillsAfterAnUncoveredRow() {
        // wbsrcentryid 99 matches no receiving row; the remaining checks still run, and only 1
        // bill is saved instead of 2.
        OperationResult result = run("publicreim-save", s -> objects(s).getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(0).put("wbsrcentryid", 99));
        assertEquals("费用明细分录：1行，没有找到对应的收款信息;往来单位与发票信息第2行开票公司不一致，请修改后提交。;收款信息分录中1行的付款金额大于报销金额不能进行付款。", messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void projectAuditChecksTheBillsAfterANegativeChangeRow() {
        // A change of -300 on the third stored project still yields the same single message, and 2
        // saved ids.
        OperationResult result = run("project-audit", s -> s.getJSONObject("data").getJSONArray("er_applyprojectbill").getJSONObject(2)
                .getJSONArray("expenseentryentity").getJSONObject(0).put("entrychangeableamount", new BigDecimal("-300")));
        assertEquals("变更金额本位币合计不允许超出立项单“LX-700”可用金额。", messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    void signingCopiesPartiesAndSignsTheContract() {
        run("contract-sign-submit", s -> { });
        // Signing sets 501 to F and copies the party name into partother and each row's person
        // into the party rows.
        DynamicObject contract = load("er_contractbill", 501);
        assertEquals("F", contract.getString("billstatus"));
        assertEquals("Supplier T", contract.getString("partother"));
        assertEquals("Zhao", contract.getDynamicObjectCollection("contractpartyentry").get(1).getString("partperson"));
    }

    @Test
    void closingReleasesTheUnpaidAmountFromProjectAndContract() {
        // Closing bill 313 sets it to I, returns project 700's available amount to 300, and leaves
        // contract 500 with 70 unpaid and 430 available.
        run("publicreim-closebill", s -> { });
        assertEquals(0, new BigDecimal("300").compareTo(load("er_applyprojectbill", 700).getBigDecimal("availableamount")));
        DynamicObject contract = load("er_contractbill", 500);
        assertEquals(0, new BigDecimal("70").compareTo(contract.getBigDecimal("nonpayamount")));
        assertEquals(0, new BigDecimal("430").compareTo(contract.getBigDecimal("oriavailableamount")));
        assertEquals("I", load("er_publicreimbursebill", 313).getString("billstatus"));
    }

    @Test
    void amountRefreshesCountOnWayPaidAndLinkedBills() {
        // The project refresh recomputes 700 to 800 unpaid and 550 available, and 701 to 350
        // available.
        run("project-upgrade", s -> { });
        DynamicObject project = load("er_applyprojectbill", 700);
        assertEquals(0, new BigDecimal("800").compareTo(project.getBigDecimal("notpayamount")));
        assertEquals(0, new BigDecimal("550").compareTo(project.getBigDecimal("availableamount")));
        assertEquals(0, new BigDecimal("350").compareTo(load("er_applyprojectbill", 701).getBigDecimal("availableamount")));
        // The contract refresh gives contract 500 an available amount of 500 (250 in original
        // currency), and contract 502 zero.
        run("contract-upgrade", s -> { });
        assertEquals(0, new BigDecimal("500").compareTo(load("er_contractbill", 500).getBigDecimal("availableamount")));
        assertEquals(0, new BigDecimal("250").compareTo(load("er_contractbill", 500).getBigDecimal("oriavailableamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(load("er_contractbill", 502).getBigDecimal("availableamount")));
        // The cost-estimate refresh sets contract 500 to 220 used (110 in original currency), with
        // 100 estimated.
        run("contract-costimate-upgrade", s -> { });
        DynamicObject contract = load("er_contractbill", 500);
        assertEquals(0, new BigDecimal("220").compareTo(contract.getBigDecimal("usedamount")));
        assertEquals(0, new BigDecimal("110").compareTo(contract.getBigDecimal("oriusedamount")));
        assertEquals(0, new BigDecimal("100").compareTo(contract.getBigDecimal("costimateamount")));
    }

    @Test
    void auditGeneratesThePreShareBillAndDeletingItFreesTheSource() {
        // Audit creates one share bill, flags bill 301 autogenshare, approves order 801, and
        // yields 3 queue messages with syncStatus "2".
        run("publicreim-audit", s -> { });
        assertEquals(1, Store.find("er_expensesharebill").size());
        assertTrue(load("er_publicreimbursebill", 301).getBoolean("autogenshare"));
        assertTrue(load("er_allorderbill", 801).getBoolean("isapprove"));
        assertEquals(3, Store.find("mq_message").stream().filter(m -> m.getString("message").contains("\"syncStatus\":\"2\"")).count());
        // Deleting the share bill clears the flag on 301 but leaves 303 flagged.
        run("expenseshare-delete", s -> { });
        assertFalse(load("er_publicreimbursebill", 301).getBoolean("autogenshare"));
        assertTrue(load("er_publicreimbursebill", 303).getBoolean("autogenshare"));
    }

    @Test
    void deletingOrVoidingAReimbursementDetachesItsOrders() {
        // Deleting detaches order 821, so it is no longer reimbursed and has no bill number, and
        // sets 822's status to A.
        run("publicreim-delete-orders", s -> { });
        assertFalse(load("er_allorderbill", 821).getBoolean("isreimburse"));
        assertEquals("", load("er_allorderbill", 821).getString("reimbursebillno"));
        assertEquals("A", load("er_allorderbill", 822).getString("reimbursestatus"));
        // Converting sets order 841's reimbursement status to C.
        run("publicreim-converttoi", s -> { });
        assertEquals("C", load("er_allorderbill", 841).getString("reimbursestatus"));
    }

    @Test
    void redOffsetMarksThePaidBillAndFreesItsInvoice() {
        // Red offset sets bill 321 and its receiving row to G, clears invoice 1's billid, and
        // marks 322 as red-offset.
        run("publicreim-redoffset", s -> { });
        DynamicObject full = load("er_publicreimbursebill", 321);
        assertEquals("G", full.getString("billstatus"));
        assertEquals("G", full.getDynamicObjectCollection("accountentry").get(0).getString("billstatusfield"));
        assertNull(Store.load("invoicecloud_invoice", 1).get("billid"));
        assertTrue(load("er_publicreimbursebill", 322).getBoolean("isredoffset"));
        // A pay amount of 140 on the second stored bill adds the receiving-total mismatch before
        // the over-offset refusal.
        assertEquals("收款信息分录累计金额不等于付现金额。;不允许超额红冲。", messages(run("publicreim-redoffset",
                s -> s.getJSONObject("data").getJSONArray("er_publicreimbursebill").getJSONObject(1).put("payamount", new BigDecimal("140")))));
    }

    @Test
    void projectAuditKeepsTheApprovedAmountsAndCopiesChangeAttachmentsBack() {
        // Audit keeps project 711's approved tax of 30.
        run("project-audit", s -> { });
        assertEquals(0, new BigDecimal("30").compareTo(load("er_applyprojectbill", 711).getDynamicObjectCollection("expenseentryentity")
                .get(0).getBigDecimal("actaxamount")));
        // The change's attachment is copied back to project 700, keeping its name and size of 13.
        DynamicObject copied = Store.find("bos_attachment").stream().filter(a -> Long.valueOf(700).equals(a.get("interid"))).findFirst().get();
        assertEquals("quote.txt", copied.getString("name"));
        assertEquals(13L, copied.getLong("size"));
    }

    @Test
    void contractStopBillAuditReleasesTheBudgetOfItsContract() {
        // Auditing the stop bill writes a single budget release, for contract 500.
        run("contract-audit", s -> { });
        assertEquals("er_contractbill 500 HT-500", Store.find("budget_release").stream()
                .map(r -> r.getString("entity") + " " + r.get("billid") + " " + r.getString("billno")).collect(Collectors.joining(";")));
    }

    @Test
    void refreshingAllRecomputesBillsThatWereNotSelected() {
        // The refresh-all runs recompute bills that were not part of the operation's objects.
        run("project-upgrade-all", s -> { });
        assertEquals(0, new BigDecimal("350").compareTo(load("er_applyprojectbill", 701).getBigDecimal("availableamount")));
        run("contract-upgrade-all", s -> { });
        assertEquals(0, new BigDecimal("300").compareTo(load("er_contractbill", 501).getBigDecimal("availableamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(load("er_contractbill", 502).getBigDecimal("availableamount")));
    }

    @Test
    void preShareBuildsDetailsAndChecksTheRules() {
        // The second saved project gets a share detail of 600, while the first gets none.
        OperationResult result = run("project-submit", s -> { });
        DynamicObject shared = load("er_applyprojectbill", (Long) result.getSuccessPkIds().get(1));
        assertEquals(0, new BigDecimal("600").compareTo(shared.getDynamicObjectCollection("sharedetailentry").get(0).getBigDecimal("shareamount")));
        assertTrue(load("er_applyprojectbill", (Long) result.getSuccessPkIds().get(0)).getDynamicObjectCollection("sharedetailentry").isEmpty());
        // Without a share rule, both the missing-rule and the 100% ratio messages appear.
        assertEquals("请填写分摊规则。;在第1行立项明细中分摊比例合计不等于100%，请先修改分摊比例。", messages(run("project-submit", s -> objects(s).getJSONObject(1).remove("sharerule"))));
        // Amount sharing with each rule at 400, and the third object removed, leaves the applied
        // amount unequal to the share total.
        assertEquals("第[1]行申请金额不等于分摊金额合计。", messages(run("project-submit", s -> {
            objects(s).getJSONObject(1).put("sharemethod", "amount");
            objects(s).getJSONObject(1).getJSONArray("expenseentryentity").getJSONObject(0).getJSONArray("expenseentryentity_rule")
                    .forEach(rule -> ((JSONObject) rule).put("shareappamount_comrule", new BigDecimal("400")));
            objects(s).remove(2);
        })));
    }

    @Test
    void costEstimatePreShareNamesTheEstimateRow() {
        // The estimate row is named in the message, while the first saved estimate gets a share
        // detail of 350.
        OperationResult result = run("costestimate-submit-share", s -> { });
        assertEquals("在第1行暂估明细中分摊明细为空，请填写分摊明细。", messages(result));
        assertEquals(0, new BigDecimal("350").compareTo(load("er_costestimatebill", (Long) result.getSuccessPkIds().get(0))
                .getDynamicObjectCollection("sharedetailentry").get(0).getBigDecimal("shareamount")));
    }

    @Test
    void costEstimateWithinTheProjectOrUncheckedModePasses() {
        // Standard config value "1" lets all 3 estimates pass, where the default run saves 2.
        assertEquals(3, run("costestimate-submit", s -> s.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0)
                .put("value", "1")).getSuccessPkIds().size());
    }

    @Test
    void submitKeepsTheReimbursementWithinItsContract() {
        // Contract 500 keeps 250 available while the reimbursement claims 200 against it; config
        // value "2" and keeping only the first object leave the two contract messages.
        OperationResult result = run("publicreim-submit", s -> {
            JSONObject data = s.getJSONObject("data");
            data.put("er_contractbill", JSON.parseArray("[{'id': 500, 'creator': {'id': 1}, 'billno': 'HT-500', 'contractcode': 'C-500', 'availableamount': 250.0, 'billcanloanamount': 1000.0,"
                    + " 'balanceamount': 1000.0, 'oriavailableamount': 1000.0, 'oricanloanamount': 1000.0, 'oribalanceamount': 1000.0}]"));
            data.put("er_stdconfig", JSON.parseArray("[{'id': 1, 'key': 'applyprojectbill.related', 'value': '2'}]"));
            JSONObject bill = objects(s).getJSONObject(0);
            bill.put("contractentry", JSON.parseArray("[{'contractsid': 500, 'contractcurrcanamount': 200.0, 'contractcanamount': 200.0,"
                    + " 'contractnotpayamount': 300.0, 'oricontractnotpayamount': 300.0, 'contractnonpayamount': 300.0, 'oricontractnonpayamount': 300.0}]"));
            objects(s).fluentRemove(2).fluentRemove(1);
        });
        assertEquals("报销金额不能大于关联合同可报销金额合计，请修改后再提交。;"
                + "合同台账单“C-500”关联的报销金额合计扣除预付或借款金额后不允许超出该合同台账单可用金额。", messages(result));
    }
}
