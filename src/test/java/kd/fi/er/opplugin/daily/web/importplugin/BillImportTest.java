/*
 * Runs each bill import plugin over the rows of a named scenario, then checks what the logger
 * recorded and which bills landed in Store. run builds the plugin by reflection from the
 * scenario's "import" object, gives it the target entity through its context, numbers the rows
 * from 1 and returns the logger. messages flattens the logger into "row N: text" strings, so a
 * whole log can be compared to one list. Saved bills are picked by their index in Store.find, so
 * the tests assume saved bills come back in row order.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.Store;
import kd.fi.er.Scenarios;

class BillImportTest {

    /** Imports the rows of a scenario of example/scenarios, after letting the test change the scenario. */
    private static ImportLogger run(String name, Consumer<JSONObject> change) throws Throwable {
        // The change callback runs before the "import" part is read, so a test's edits to the rows
        // or to the "data" section reach this run.
        JSONObject imported = Scenarios.load(name, change).getJSONObject("import");
        // The scenario names the plugin class, which must be a BatchImportPlugin with an
        // accessible no-argument constructor; any reflective failure propagates, which is why run
        // declares Throwable.
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(imported.getString("plugin")).getDeclaredConstructor().newInstance();
        // The entity name reaches the plugin through its context before any rows are handed to it.
        plugin.setContext(new ImportContext(imported.getString("entity")));
        List<ImportBillData> rows = new ArrayList<>();
        for (int i = 0; i < imported.getJSONArray("rows").size(); i++) {
            // Row numbers start at 1, so the rows array's index 2 is what the log reports as "row
            // 3".
            rows.add(new ImportBillData(imported.getJSONArray("rows").getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        // Refused rows are expected to appear in the logger while the other rows are saved, and
        // the tests check both sides.
        plugin.execute(rows, logger);
        return logger;
    }

    /**
     * Zero-based access to a scenario's import rows; it only has an effect inside a change
     * callback, before run reads the rows.
     */
    private static JSONObject row(JSONObject scenario, int index) {
        return scenario.getJSONObject("import").getJSONArray("rows").getJSONObject(index);
    }

    private static List<String> messages(ImportLogger logger) {
        List<String> messages = new ArrayList<>();
        // A row may carry several texts, and each becomes its own entry; entries follow the
        // iteration order of getMessages, so comparisons of several rows depend on that order.
        logger.getMessages().forEach((row, texts) -> texts.forEach(text -> messages.add("row " + row + ": " + text)));
        return messages;
    }

    /**
     * Each case gives a scenario, the entity its bills are saved to, and the single message
     * expected for its third row; the other two rows must be saved, so Store ends with 2 bills.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "import-daily-reimburse|er_dailyreimbursebill|row 3: 申请人未找到",
            "import-trip-reimburse|er_tripreimbursebill|row 3: 开始时间晚于结束时间。",
            "import-public-reimburse|er_publicreimbursebill|row 3: 编码为S77的收款人查找不到或该组织无使用权限，请检查或联系管理员进行设置。",
            "import-daily-apply|er_dailyapplybill|row 3: 费用项目不可用，可能原因：费用项目被禁用，或为非叶子节点，或当前单据不可用。",
            "import-payee|er_payeer|row 3: 收款人已存在默认收款信息，无法再设置。",
            "import-expense-fundflow|er_relexpensefundflow|row 3: 编码为“FF09”的资金用途不存在。",
            "import-contract|er_contractbill|row 3: 编码为S99的签约方不存在。",
            "import-cost-estimate|er_costestimatebill|row 3: 单据状态只能为“暂存”或“审核通过”。",
            "import-apply-project|er_applyprojectbill|row 3: 核定金额不能小于税额。",
            "import-project-type|er_projecttype|row 3: 编码为EI00的费用项目不是叶子节点。"})
    void importSavesTheGoodRowsAndLogsTheRefusedOne(String scenario, String entity, String message) throws Throwable {
        ImportLogger logger = run(scenario, s -> { });
        // singletonList makes the check strict: exactly one message, with no extra refusals for
        // rows 1 or 2.
        assertEquals(Collections.singletonList(message), messages(logger));
        assertEquals(2, Store.find(entity).size());
    }

    @Test
    void reimbursementAmountsComeFromTheRowsAndMustMatchThePayments() throws Throwable {
        run("import-daily-reimburse", s -> { });
        // get(1) is the second saved bill: its header amount is expected to be 80, while its first
        // expense row holds 75.
        DynamicObject second = Store.find("er_dailyreimbursebill").get(1);
        assertEquals("80", second.getString("reimburseamount"));
        assertEquals("75", second.getDynamicObjectCollection("expenseentryentity").get(0).getString("orientryamount"));
        // The second run sets the first payment row of row 1 to 100, so the payment no longer
        // equals the reimbursed amount and row 1 is refused with the mismatch message.
        ImportLogger logger = run("import-daily-reimburse", s -> s.getJSONObject("import").getJSONArray("rows").getJSONObject(0)
                .getJSONArray("accountentry").getJSONObject(0).put("orireceiveamount", "100"));
        assertEquals("row 1: 收款金额不等于报销金额。", messages(logger).get(0));
    }

    @Test
    void aForeignCurrencyRowIsConvertedAtTheStoredRate() throws Throwable {
        run("import-daily-reimburse", s -> {
            JSONObject data = s.getJSONObject("data");
            data.getJSONArray("bd_currency").add(JSON.parseObject("{\"id\": 2, \"number\": \"USD\", \"amtprecision\": 2}"));
            // The rate record converts currency 2 to currency 7 at rate 7; the row's single
            // payment is replaced with 840 in CNY, and the header amount is expected to come out
            // at that same 840.
            data.put("bd_exrate", JSON.parseArray("[{\"id\": 3, \"curr\": {\"id\": 2}, \"tocurr\": {\"id\": 7}, \"rate\": 7, \"effectdate\": \"2026-01-01\"}]"));
            JSONObject row = s.getJSONObject("import").getJSONArray("rows").getJSONObject(0);
            row.getJSONArray("expenseentryentity").getJSONObject(0).put("entrycurrency", JSON.parseObject("{\"number\": \"USD\"}"));
            row.getJSONArray("accountentry").set(0, JSON.parseObject("{\"orireceiveamount\": \"840\", \"accountcurrency\": {\"number\": \"CNY\"}}"));
        });
        DynamicObject first = Store.find("er_dailyreimbursebill").get(0);
        assertEquals("840", first.getString("reimburseamount"));
    }

    @Test
    void aContractWithABadExpenseRowIsRefusedOnce() throws Throwable {
        // EI09 is set on the third row's first expense entry; the list must hold one entry, so the
        // bad item is reported once for the row and not once per check.
        ImportLogger logger = run("import-contract", s -> s.getJSONObject("import").getJSONArray("rows").getJSONObject(2)
                .getJSONArray("expenseentryentity").getJSONObject(0).put("expenseitem", JSON.parseObject("{\"number\": \"EI09\"}")));
        assertEquals(Collections.singletonList("row 3: 编码为EI09的费用项目不存在。"), messages(logger));
    }

    @Test
    void aRowsTaxIsTakenOutOfThePublicReimbursementsAmountBeforeTax() throws Throwable {
        // A tax of 60 on the first expense row is expected to leave 940 as that row's amount;
        // compareTo ignores scale, so 940 and 940.00 both pass.
        run("import-public-reimburse", s -> row(s, 0).getJSONArray("expenseentryentity").getJSONObject(0).put("taxamount", "60"));
        assertEquals(0, new BigDecimal("940").compareTo(Store.find("er_publicreimbursebill").get(0)
                .getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("orientryamount")));
    }

    @Test
    void aTripBillWithABadRateIsLoggedAndNotSaved() throws Throwable {
        ImportLogger logger = run("import-trip-reimburse", s -> {
            s.getJSONObject("data").getJSONArray("bd_currency").add(JSON.parseObject("{\"id\": 2, \"number\": \"USD\", \"amtprecision\": 2}"));
            JSONObject trip = row(s, 0).getJSONArray("tripentry").getJSONObject(0);
            trip.put("tripcurrency", JSON.parseObject("{\"number\": \"USD\"}"));
            // A non-numeric rate on a USD trip row refuses row 1 with the rate-format message; row
            // 3 is refused as in the default scenario, so only 1 trip bill is saved.
            trip.put("tripexchangerate", "x");
        });
        assertEquals("row 1: 汇率格式错误。", messages(logger).get(0));
        assertEquals(1, Store.find("er_tripreimbursebill").size());
    }

    @Test
    void aContractsCurrencyIsTheBaseCurrencyOfItsCostCompany() throws Throwable {
        run("import-contract", s -> {
            JSONObject data = s.getJSONObject("data");
            data.getJSONArray("bd_currency").add(JSON.parseObject("{\"id\": 2, \"number\": \"USD\", \"amtprecision\": 2}"));
            // Org 300 is an accounting company whose base currency has id 2, the same id as the
            // USD entry added above, and department D2 sits under it; pointing row 1 at D2 must
            // yield cost company 300 and currency 2.
            data.getJSONArray("bos_org").add(JSON.parseObject("{\"id\": 300, \"number\": \"C2\", \"iscompany\": true, \"isaccounting\": true, \"basecurrency\": {\"id\": 2}}"));
            data.getJSONArray("bos_org").add(JSON.parseObject("{\"id\": 400, \"number\": \"D2\", \"parent\": {\"id\": 300}}"));
            row(s, 0).put("costdept", JSON.parseObject("{\"number\": \"D2\"}"));
            row(s, 0).getJSONArray("expenseentryentity").getJSONObject(0).put("entrycurrency", JSON.parseObject("{\"number\": \"USD\"}"));
        });
        DynamicObject contract = Store.find("er_contractbill").get(0);
        assertEquals(300L, contract.getLong("costcompany.id"));
        assertEquals(2L, contract.getLong("currency.id"));
    }

    @Test
    void aContractWithoutExpenseRowsIsRefusedAlone() throws Throwable {
        // Removing the expense array refuses row 1 alone; row 3 is still refused as in the default
        // scenario, so 3 rows leave 1 saved contract.
        ImportLogger logger = run("import-contract", s -> row(s, 0).remove("expenseentryentity"));
        assertEquals("row 1: 费用明细分录不能为空。", messages(logger).get(0));
        assertEquals(1, Store.find("er_contractbill").size());
    }
}
