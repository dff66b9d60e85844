/*
 * Runs budget-check scenarios from example/scenarios through Scenarios.run. It checks the first
 * error message, the resulting bill status or over-budget flag, and stored budget balances. Each
 * run clears the store and loads its scenario afresh, so bill() only sees the data of the most
 * recent run.
 */
package kd.fi.er.ext.opplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.fi.er.Scenarios;

class BudgetCheckTest {

    /** Runs a scenario of example/scenarios, after letting the test change its data. */
    private static OperationResult run(String name, Consumer<JSONObject> change) {
        // Passes the change only the scenario's data object, so tests can edit the stored rows but
        // not the operation part.
        return Scenarios.run(name, s -> change.accept(s.getJSONObject("data")));
    }

    private static String firstMessage(OperationResult result) {
        // Expects at least one error; a result with no errors fails here with an index exception.
        return result.getAllErrorInfo().get(0).getMessage();
    }

    private static DynamicObject bill(String entity, String billno) {
        // Matches on billno across every stored row of the entity, and returns null when none
        // matches.
        return Store.find(entity).stream().filter(b -> billno.equals(b.getString("billno"))).findFirst().orElse(null);
    }

    @Test
    void easCheckRefusesAnOverBudgetBillWithTheBudgetSystemsReason() {
        OperationResult result = run("eas-budget-check", d -> { });
        assertEquals("预算不足,请联系管理员!详细信息为:budget balance 1000 is less than 1500", firstMessage(result));
        // The refused bill ends with billstatus B, and the store ends with two daily reimbursement
        // bills.
        assertEquals("B", bill("er_dailyreimbursebill", "DR002").getString("billstatus"));
        assertEquals(2, Store.find("er_dailyreimbursebill").size());
    }

    @Test
    void easCheckSkipsASharedBudget() {
        // Adds an eas_share_buget entry to the first setting's entryentity, after which the same
        // scenario succeeds.
        OperationResult result = run("eas-budget-check", d -> d.getJSONArray("er_isc_setting").getJSONObject(0)
                .getJSONArray("entryentity").add(JSON.parseObject("{\"key\": \"eas_share_buget\", \"value\": \"EAS01\"}")));
        assertTrue(result.isSuccess());
    }

    @Test
    void checksWithReturnMarkTheBillOverBudgetInsteadOfRefusingIt() {
        OperationResult result = run("eas-budget-check-return", d -> { });
        assertTrue(bill("er_tripreimbursebill", "TR002").getBoolean("isoverbudget"));
        assertEquals("预算不足，请联系管理员。", firstMessage(result));
        // The second scenario's data replaces the first's, so the lookups below find only its
        // bills.
        run("eas-budget-after-return", d -> { });
        assertTrue(bill("er_publicreimbursebill", "PR002").getBoolean("isoverbudget"));
        // assertEquals against false needs a stored Boolean.FALSE; a null flag would fail the
        // test.
        assertEquals(false, bill("er_publicreimbursebill", "PR001").get("isoverbudget"));
    }

    @Test
    void submitCheckNeedsALinkToTheBudgetSystem() {
        assertEquals("预算不足,请联系管理员!详细信息为:budget balance 1000 is less than 1500",
                firstMessage(run("eas-budget-submit", d -> { })));
        // Removing url from the first isc_scheme changes the first message, and the result then
        // holds three errors.
        OperationResult noLink = run("eas-budget-submit", d -> d.getJSONArray("isc_scheme").getJSONObject(0).remove("url"));
        assertEquals("预算检查失败：未获取到目标系统连接配置信息，请联系管理员。", firstMessage(noLink));
        assertEquals(3, noLink.getAllErrorInfo().size());
    }

    @Test
    void xkCheckOccupiesTheBudgetUntilItRunsOut() {
        OperationResult result = run("xk-budget-check", d -> { });
        assertEquals("提交占用星空预算失败，原因：budget balance 100 is less than 500。", firstMessage(result));
        assertEquals("B", bill("er_dailyloanbill", "DL002").getString("billstatus"));
        assertEquals("A", bill("er_dailyloanbill", "DL003").getString("billstatus"));
        // compareTo ignores scale, so a stored 100.00 also passes.
        assertEquals(0, new BigDecimal("100").compareTo(Store.find("isc_budget").get(0).getBigDecimal("balance")));
    }

    @Test
    void xkIntegratedCompanyTakesOnePaymentRow() {
        OperationResult result = run("iscxk-submit", d -> { });
        assertEquals("申请人公司设置系统参数“与星空集成”为是，收款信息只允许填写一行，不允许多行。", firstMessage(result));
        assertEquals("B", bill("er_dailyloanbill", "DL002").getString("billstatus"));
        assertEquals("还款明细币种需相同。", firstMessage(run("iscxk-submit-repayment", d -> { })));
        // Lists every message of the third scenario in result order, joined by List.toString.
        assertEquals("[申请人公司设置系统参数“与星空集成”为是，收款信息只允许填写一行，不允许多行。, 收款明细币种必须与借款明细币种一致。]",
                run("iscxk-submit-tripreq", d -> { }).getAllErrorInfo().stream().map(i -> i.getMessage()).collect(java.util.stream.Collectors.toList()).toString());
    }
}
