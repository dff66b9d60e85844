/*
 * Drives the save, submit, delete, freeze, unfreeze, enable and yearforward operations through
 * OperationServiceHelper against the in-memory store. It checks the error messages, the ids that
 * succeed and the stored fields afterwards. Before each test, setUp clears the store and seeds
 * user 7 on the web client, expense items 501 and 502, users 11 to 13 and the organisations in
 * Scenarios.ORGS. Each test then adds its own rows with store(), written in a compact JSON form
 * that json() expands. The builder methods return JSON fragments with fixed defaults, which tests
 * adjust with String.replace.
 */
package kd.fi.er.opplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.Scenarios;

class AmountControlTest {

    /**
     * Read once, when the class loads, so every $Y, $L and $O in a run refers to the same year.
     */
    private static final int Y = Year.now().getValue();

    @BeforeEach
    void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(7);
        RequestContext.get().setClient("web");
        // Item 501 carries the quota control fields that the quota tests build on; several tests
        // store it again with other fields.
        store("{'er_expenseitemedit': [{'id': 501, 'enable': true, 'name': '通讯费', 'isreimburseamountctl': '1', 'reimburseamountctlmethod': 'C'},"
                + " {'id': 502, 'enable': true}], 'bos_user': [{'id': 11, 'number': 'E11', 'name': 'P11'}, {'id': 12, 'number': 'E12', 'name': 'P12'},"
                + " {'id': 13, 'number': 'E13', 'name': 'P13'}], " + Scenarios.ORGS + "}");
    }

    /** JSON written with ' for "; $Y is this year, $L last year, $O the year before. */
    private static String json(String text) {
        // Every single quote becomes a double quote, so data written here cannot contain an
        // apostrophe. With Y as this year, '$L-05-10' becomes the 05-10 of year Y-1.
        return text.replace('\'', '"').replace("$Y", "" + Y).replace("$L", "" + (Y - 1)).replace("$O", "" + (Y - 2));
    }

    private static void store(String data) {
        JsonData.store(JSON.parseObject(json(data)));
    }

    private static OperationResult run(String key, String entity, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(key, entity, ids, option);
    }

    private static OperationResult run(String key, String entity, Object... ids) {
        // Uses a fresh OperateOption. Use the overload above to pass an option variable such as
        // choosedateyear.
        return run(key, entity, OperateOption.create(), ids);
    }

    private static OperationResult saveNew(String entity, String objects) {
        // Expands the text, turns the array into entity objects and saves them all in one
        // operation.
        return OperationServiceHelper.executeOperate("save", entity, JsonData.toObjects(entity, JSON.parseArray(json(objects))),
                OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        // Returns the message of every entry in getAllErrorInfo, warnings included, in result
        // order.
        return result.getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList());
    }

    private static Object field(String entity, long id, String field) {
        // Reads one field of a stored row straight from the store, after the operation has run.
        return Store.load(entity, id).get(field);
    }

    @Test
    void standardTypesAndDimensionsAreSavedAndDeleted() {
        assertTrue(saveNew("er_standarddimension", "[{'number': 'city'}, {'number': 'level'}]").isSuccess());
        assertTrue(saveNew("er_standardtype", "[{'number': 'ST01', 'dimension': [{'fbasedataid': {'id': 301}}]}]").isSuccess());
        // Takes the first stored type and the first stored dimension, so only one of the two saved
        // dimensions is deleted.
        long typeId = (Long) Store.find("er_standardtype").get(0).getPkValue();
        long dimensionId = (Long) Store.find("er_standarddimension").get(0).getPkValue();
        assertTrue(run("delete", "er_standardtype", typeId).isSuccess());
        assertTrue(run("delete", "er_standarddimension", dimensionId).isSuccess());
        assertEquals(0, Store.find("er_standardtype").size());
        // Deleting one of the two dimensions leaves one behind.
        assertEquals(1, Store.find("er_standarddimension").size());
    }

    /**
     * Type 201 has the city and level dimensions, in that order. Divisions 601 and 602 and level
     * 701 supply the zh_CN names.
     */
    private static final String STANDARD_TYPE = "'er_standarddimension': [{'id': 301, 'number': 'city'}, {'id': 302, 'number': 'level'}],"
            + " 'er_standardtype': [{'id': 201, 'dimension': [{'fbasedataid': {'id': 301}}, {'fbasedataid': {'id': 302}}]}],"
            + " 'bd_admindivision': [{'id': 601, 'name': {'zh_CN': '北京'}}, {'id': 602, 'name': {'zh_CN': '上海'}}],"
            + " 'er_reimburselevel': [{'id': 701, 'name': {'zh_CN': '经理'}}]";

    private static String standard(String city, String level) {
        // The city fragment is pasted directly before the level fragment, so a city fragment
        // followed by a level must end with ", ". Note that the type field is spelled
        // stardardtype.
        return "{'createorg': {'id': 100}, 'currency': {'id': 1}, 'expenseitem': {'id': 501}, 'stardardtype': {'id': 201}, " + city + level + "}";
    }

    @Test
    void standardSaveWritesTheDimensionTextAndRefusesTheSameDimensions() {
        // Standard 401, with city 601 and level 701, is the existing record that the duplicates
        // collide with.
        store("{" + STANDARD_TYPE + ", 'er_standard': [{'id': 401, 'createorg': {'id': 100}, 'currency': {'id': 1}, 'expenseitem': {'id': 501},"
                + " 'stardardtype': {'id': 201}, 'city': {'id': 601}, 'level': {'id': 701}}]}");
        OperationResult result = saveNew("er_standard", "[" + standard("'city': {'id': 602}, ", "'level': {'id': 701}") + "]");
        assertTrue(result.isSuccess());
        // dimension holds the names of the dimension values, in the type's order, joined by ";":
        // city 602 and level 701 give 上海;经理.
        assertEquals("上海;经理", field("er_standard", (Long) result.getSuccessPkIds().get(0), "dimension"));
        OperationResult same = saveNew("er_standard", "[" + standard("'city': {'id': 601}, ", "'level': {'id': 701}") + "]");
        assertEquals(Arrays.asList("存在相同的记录，请至少修改一项。"), messages(same));
        OperationResult afterEmpty = saveNew("er_standard", "[" + standard("'city': {'id': 602}, ", "'level': null") + ", "
                + standard("'city': {'id': 601}, ", "'level': {'id': 701}") + "]");
        // Both objects are checked in one save. The first object's empty level and the second
        // object's duplicate are both reported, in object order.
        assertEquals(Arrays.asList("level没有填写。", "存在相同的记录，请至少修改一项。"), messages(afterEmpty));
    }

    @Test
    void standardSaveNeedsEveryDimensionFilledAndKnown() {
        store("{" + STANDARD_TYPE + "}");
        OperationResult empty = saveNew("er_standard", "[" + standard("'city': {'id': 601}, ", "'level': null") + "]");
        assertEquals(Arrays.asList("level没有填写。"), messages(empty));
        // Stores dimension 302 again under the number seatclass; the standard passed next fills
        // only city.
        store("{'er_standarddimension': [{'id': 302, 'number': 'seatclass'}]}");
        OperationResult unknown = saveNew("er_standard", "[" + standard("'city': {'id': 601}", "") + "]");
        assertEquals(Arrays.asList("标准对应的维度没有在元数据中设置。"), messages(unknown));
    }

    private static String freed(String number, String more) {
        // more follows ", ", so it must be a non-empty list of fields. The name is N followed by
        // the number, for example NF1.
        return "{'number': '" + number + "', 'name': 'N" + number + "', 'createorg': {'id': 100}, " + more + "}";
    }

    @Test
    void amountFreedSaveJoinsTheItemNamesAndChecksTheRates() {
        store("{'er_expenseitemedit': [{'id': 501, 'name': '差旅费'}, {'id': 502, 'name': '招待费'}]}");
        OperationResult result = saveNew("er_amountfreed", "[" + freed("F1", "'expenseitem': [{'fbasedataid': {'id': 501}},"
                + " {'fbasedataid': {'id': 502}}], 'entryentity': [{'freedday': 10, 'freedrate': 40}, {'freedday': 20, 'freedrate': 60}]")
                + ", " + freed("F2", "'expenseitem': [{'fbasedataid': {'id': 503}}], 'entryentity': [{'freedday': 5, 'freedrate': 50}, {'freedday': 5, 'freedrate': 40}]")
                + ", " + freed("F3", "'expenseitem': []") + "]");
        // F1 is valid: days 10 and 20 differ and its rates 40+60 make 100. F2 repeats day 5 and
        // its rates 50+40 make only 90, so it gets two messages. F3 has no items.
        assertEquals(Arrays.asList("释放日期不能重复。", "释放比例合计不等于100%，请修改释放比例。", "费用项目不能为空。"), messages(result));
        // Only F1 succeeds, and its item names are joined by commas in item order.
        assertEquals("差旅费,招待费", field("er_amountfreed", (Long) result.getSuccessPkIds().get(0), "expenseitemstr"));
    }

    @Test
    void amountFreedSchemesAreUniqueInTheOrg() {
        // Scheme 801 is the org's existing F1; it is the default and covers item 501.
        store("{'er_expenseitemedit': [{'id': 501, 'name': '差旅费'}], 'er_amountfreed': [" + freed("F1", "'id': 801, 'isdefault': true, "
                + "'expenseitem': [{'fbasedataid': {'id': 501}}], 'nextmonthfree': true") + "]}");
        OperationResult result = saveNew("er_amountfreed", "[" + freed("F1", "'isdefault': true, 'nextmonthfree': true") + ", "
                + freed("F2", "'expenseitem': [{'fbasedataid': {'id': 501}}], 'nextmonthfree': true") + "]");
        // The new F1 repeats the code, the name NF1 and the default flag of 801. The new F2 reuses
        // item 501, whose name appears in the last message.
        assertEquals(Arrays.asList("同一组织下使用的额度释放方案编码必须唯一。", "同一组织下使用的额度释放方案名称必须唯一。",
                "在该组织下只能存在一条适用所有费用项目的数据。", "差旅费在该组织下的释放方案不唯一。"), messages(result));
    }

    @Test
    void quotasAreFrozenOnlyWhenAuditedAndUnfrozenOnlyWhenFrozen() {
        store("{'er_reimburseamount': [{'id': 901, 'auditstatus': '1'}, {'id': 902, 'auditstatus': '0'}]}");
        OperationResult freeze = run("freeze", "er_reimburseamount", 901L, 902L);
        assertEquals(Arrays.asList("只能冻结已审核的数据。"), messages(freeze));
        // Freezing moves the audited quota's auditstatus from 1 to 3, and modifier records user 7
        // from setUp.
        assertEquals("3", Store.load("er_reimburseamount", 901L).getString("auditstatus"));
        assertEquals("7", field("er_reimburseamount", 901L, "modifier"));
        assertEquals(Arrays.asList("只能解冻已冻结的数据。"), messages(run("unfreeze", "er_reimburseamount", 901L, 902L)));
        // Unfreezing brings 901 back to 1, while 902 is refused both times.
        assertEquals("1", Store.load("er_reimburseamount", 901L).getString("auditstatus"));
    }

    private static String quota(long id, long employee, String year, long total, String more) {
        // Builds a quota with auditstatus 1 for company 100, item 501 and currency 1. more is
        // added after auditstatus, so it must start with a comma.
        return "{'id': " + id + ", 'company': {'id': 100}, 'employee': {'id': " + employee + "}, 'currency': {'id': 1}, 'expenseitem': {'id': 501}, "
                + "'dateyear': '" + year + "', 'totalamount': " + total + ", 'auditstatus': '1'" + more + "}";
    }

    private static String reimBill(long id, String status, long reimburser, long amount, String date) {
        // Amounts are written with .0; eur() relies on this to find the row's expenseamount.
        return "{'id': " + id + ", 'creator': {'id': 1}, 'billno': 'BX" + id + "', 'billstatus': '" + status + "', 'company': {'id': 100}, 'currency': {'id': 1}, 'org': {'id': 110}, 'costdept': {'id': 110}, 'costcompany': {'id': 100}, 'reimburseamount': " + amount + ".0, 'expenseentryentity': [{"
                + "'reimburser': {'id': " + reimburser + "}, 'expenseitem': {'id': 501}, 'entrycurrency': {'id': 1}, 'happendate': '" + date + "', 'expenseamount': " + amount + ".0, 'currexpenseamount': " + amount + ".0}]}";
    }

    @Test
    void yearForwardMovesTheUnusedQuotaToThisYear() {
        // Last year, E11 used 300 in bill 3001 and E12 used all 900 in 3002. Only E11 and E12 have
        // quotas for this year.
        store("{'er_dailyreimbursebill': [" + eur(reimBill(3001, "C", 11, 300, "$L-05-10"), 300, 270) + ", " + reimBill(3002, "C", 12, 900, "$L-06-10") + "],"
                + " 'er_reimburseamount': [" + quota(901, 11, "$L", 1000, "") + ", " + quota(902, 12, "$L", 900, "") + ", "
                + quota(903, 13, "$L", 500, "") + ", " + quota(911, 11, "$Y", 1000, "") + ", " + quota(912, 12, "$Y", 900, "") + "]}");
        OperateOption option = OperateOption.create();
        // The year to carry forward from, Y-1, is passed as an option variable.
        option.setVariableValue("choosedateyear", "" + (Y - 1));
        OperationResult result = run("yearforward", "er_reimburseamount", option, 901L, 902L, 903L);
        assertEquals(Arrays.asList("E12P12-通讯费：结转失败，不存在可结转额度。", "E13P13-通讯费：不存在目标额度。"), messages(result));
        // E11 had 1000 and used 300, counted at the local amount rather than the original 270, so
        // 700 moves. 901 drops to 300 and 911 rises from 1000 to 1700.
        assertEquals(0, Store.load("er_reimburseamount", 901L).getBigDecimal("totalamount").compareTo(new java.math.BigDecimal(300)));
        assertEquals(0, Store.load("er_reimburseamount", 911L).getBigDecimal("totalamount").compareTo(new java.math.BigDecimal(1700)));
        // A second run over 901 is refused as already carried forward.
        assertEquals(Arrays.asList("E11P11-通讯费：已执行过跨年结转。"), messages(run("yearforward", "er_reimburseamount", option, 901L)));
    }

    @Test
    void onlyOneAmountQueryIsEnabledAndThePresetOneStays() {
        store("{'er_extamountquery': [{'id': 1001, 'number': 'kingdee', 'enable': true}, {'id': 1002, 'number': 'e1', 'enable': false},"
                + " {'id': 1003, 'number': 'e2', 'enable': false}]}");
        // Only the preset row 1001 is refused; 1003 raises no message.
        assertEquals(Arrays.asList("预置的标准产品额度控制，不允许删除。"), messages(run("delete", "er_extamountquery", 1001L, 1003L)));
        // Enabling 1002 while 1001 is still enabled gives exactly one error.
        assertEquals(1, messages(run("enable", "er_extamountquery", 1002L)).size());
        store("{'er_extamountquery': [{'id': 1001, 'number': 'kingdee', 'enable': false}]}");
        OperationResult two = run("enable", "er_extamountquery", 1002L, 1001L);
        // With both rows disabled, enabling 1002 and 1001 together lets only the first listed id
        // through.
        assertEquals(Arrays.asList(1002L), two.getSuccessPkIds());
        assertEquals(Boolean.TRUE, field("er_extamountquery", 1002L, "enable"));
    }

    /**
     * Org 100 has control type 2. Standard 401 has ctlnumber 1 for period M. Bizitem 71 lists a 发票
     * attachment and the sensitive field attendee, while 72 lists only the city dimension.
     */
    private static final String FEE_DATA = "'er_parameter': [{'id': 1, 'org': {'id': 100}, 'feestandardcontroltype': '2'}],"
            + " 'er_expenseitemedit': [{'id': 501, 'enable': true, 'name': '住宿费', 'isreimburseamountctl': '3'},"
            + " {'id': 503, 'enable': true, 'name': '礼品费', 'issensitive': true}], 'er_standarddimension': [{'id': 301, 'number': 'city'}],"
            + " 'er_standard': [{'id': 401, 'ctlperiod': 'M', 'ctlnumber': 1}],"
            + " 'er_bizitem': [{'id': 71, 'dimension': [{'fbasedataid': {'id': 301}}], 'attachmententry': [{'id': 1, 'attachmentname': '发票'}],"
            + " 'sensetiveentry': [{'field': 'attendee', 'fieldname': '参与人'}]},"
            + " {'id': 72, 'dimension': [{'fbasedataid': {'id': 301}}]}]";

    private static String applyBill(long id, long bizItem, String row, String more) {
        // Each bill has one expense row of 300 against a controlamt of 400, for applier 11. row
        // comes after these, so a row holding 'expenseamount': 450 repeats that key and, as the
        // tests show, puts the row 50 over the control amount.
        return "{'id': " + id + ", 'creator': {'id': 1}, 'billno': 'SQ" + id + "', 'billstatus': 'A', 'company': {'id': 100}, 'org': {'id': 110}, 'costdept': {'id': 110}, 'costcompany': {'id': 100}, 'bizitem': {'id': " + bizItem + "},"
                + " 'applier': {'id': 11}, 'creator': {'id': 11}, 'bizdate': '$Y-03-01'" + more + ", 'expenseentryentity': [{'seq': 1, 'expenseitem': {'id': 501}, "
                + "'entrycurrency': {'id': 1}, 'expenseamount': 300, 'controlamt': 400, " + row + "}]}";
    }

    private static final String STAND = "'feestandid': {'id': 401}";

    @Test
    void feeStandardSubmitChecksTheStandardAmountAndDimensions() {
        // 2001 stays within its standard, 2002 goes over with 450, and 2003 leaves city empty.
        store("{" + FEE_DATA + ", 'er_dailyapplybill': [" + applyBill(2001, 72, "'city': {'id': 601}, " + STAND, "") + ", "
                + applyBill(2002, 72, "'city': {'id': 602}, 'expenseamount': 450, " + STAND, "") + ", "
                + applyBill(2003, 72, "'city': null, " + STAND, "") + "]}");
        OperationResult result = run("submit", "er_dailyapplybill", 2001L, 2002L, 2003L);
        assertEquals(Arrays.asList("第1行，“expenseamount”超出“controlamt”。", "第1行，请填写“city”。"), messages(result));
        // 2001 passes, ends with billstatus B and is not marked stdover.
        assertEquals("B", field("er_dailyapplybill", 2001L, "billstatus"));
        assertEquals(Boolean.FALSE, field("er_dailyapplybill", 2001L, "stdover"));
        store("{'er_dailyapplybill': [" + applyBill(2004, 72, "'city': {'id': 601}, " + STAND, "") + "]}");
        // Standard 401 allows one use and 2001 has already taken it, so 2004, with the same city
        // and standard, is refused and SQ2001 is named.
        assertEquals(Arrays.asList("第[1]行已超费用控制次数，已使用单据：[SQ2001]"), messages(run("submit", "er_dailyapplybill", 2004L)));
    }

    @Test
    void feeStandardChecksGoOnAfterABillWithoutCompanyAndCountOnlyTheSameAppliersBills() {
        // 2001 has its company key removed, yet the check for 2002 still runs and reports the
        // excess.
        store("{" + FEE_DATA + ", 'er_dailyapplybill': [" + applyBill(2001, 72, "'city': {'id': 601}, " + STAND, "").replace("'company': {'id': 100}, ", "") + ", "
                + applyBill(2002, 72, "'city': {'id': 602}, 'expenseamount': 450, " + STAND, "") + "]}");
        assertTrue(messages(run("submit", "er_dailyapplybill", 2001L, 2002L)).contains("第1行，“expenseamount”超出“controlamt”。"));
        // 2002 is left at billstatus A.
        assertEquals("A", field("er_dailyapplybill", 2002L, "billstatus"));
        store("{'er_dailyapplybill': [" + applyBill(2003, 72, "'city': {'id': 601}, " + STAND, "") + ", "
                + applyBill(2004, 72, "'city': {'id': 601}, " + STAND, "").replace("'applier': {'id': 11}", "'applier': {'id': 12}") + "]}");
        // 2003 and 2004 share city and standard but have appliers 11 and 12, so the one-use limit
        // is not reached.
        assertEquals(Arrays.asList(), messages(run("submit", "er_dailyapplybill", 2003L, 2004L)));
    }

    private static final String SUM_STAND = "'er_standard': [{'id': 402, 'ctlperiod': 'M', 'summarycontrol': true}]";

    private static String sumRow(int rowId, long amount) {
        // rowId sets both the row id and the city: sumRow(3, 450) gives row 3 in city 603, at 450
        // against 400.
        return "'id': " + rowId + ", 'city': {'id': 60" + rowId + "}, 'expenseamount': " + amount + ".0, 'controlamt': 400.0, 'feestandid': {'id': 402}";
    }

    @Test
    void onlyTheBillsOverTheirSummaryStandardAreMarkedStdover() {
        store("{" + FEE_DATA + ", 'er_dailyapplybill': [" + applyBill(2001, 72, sumRow(1, 450), "") + ", " + applyBill(2002, 72, sumRow(2, 300), "") + "], " + SUM_STAND + "}");
        store("{'er_parameter': [{'id': 1, 'org': {'id': 100}, 'feestandardcontroltype': '3'}]}");
        // Under control type 3 both bills go through; only 2001, which is 50 over at 450, is
        // flagged.
        assertTrue(run("submit", "er_dailyapplybill", 2001L, 2002L).isSuccess());
        assertEquals(Boolean.TRUE, field("er_dailyapplybill", 2001L, "stdover"));
        assertEquals(Boolean.FALSE, field("er_dailyapplybill", 2002L, "stdover"));
        // Removing the header id makes the third bill a new one; the row's own id of 3 is left
        // unchanged.
        String bill = applyBill(2003, 72, sumRow(3, 450), "").replace("'id': 2003, ", "");
        assertTrue(OperationServiceHelper.executeOperate("submit", "er_dailyapplybill",
                JsonData.toObjects("er_dailyapplybill", JSON.parseArray(json("[" + bill + "]"))), OperateOption.create()).isSuccess());
        // The new bill is the third stored row, and it is flagged as well at 450.
        assertEquals(Boolean.TRUE, Store.find("er_dailyapplybill").get(2).get("stdover"));
    }

    @Test
    void feeStandardOverIsOnlyAWarningUnderControlTypeThree() {
        store("{" + FEE_DATA + ", 'er_dailyapplybill': [" + applyBill(2001, 72, "'city': {'id': 601}, 'expenseamount': 450", "") + "]}");
        store("{'er_parameter': [{'id': 1, 'org': {'id': 100}, 'feestandardcontroltype': '3'}]}");
        OperationResult result = run("submit", "er_dailyapplybill", 2001L);
        assertTrue(result.isSuccess());
        // Under type 3 the excess comes back as a message without the closing 。, and the submit
        // still succeeds.
        assertEquals(Arrays.asList("第1行，“expenseamount”超出“controlamt”"), messages(result));
        assertEquals(Boolean.TRUE, field("er_dailyapplybill", 2001L, "stdover"));
    }

    @Test
    void feeStandardSubmitNeedsTheAttachmentsSensitiveFieldsAndRuleFields() {
        // The rule for er_dailyapplybill with setting type 81 lists description as a required
        // field. The 发票.pdf attachment is stored only for bill 2002.
        store("{" + FEE_DATA + ", 'er_billsettingrule': [{'id': 1, 'billtype': 'er_dailyapplybill', 'settingtype': {'id': 81},"
                + " 'mustinputentry': [{'field': 'description'}]}], 'bos_attachment': [{'id': 1, 'formid': 'er_dailyapplybill', 'interid': 2002,"
                + " 'attachkey': 'attachmentpanel', 'name': '发票.pdf'}], 'er_dailyapplybill': ["
                + applyBill(2001, 71, "'city': {'id': 601}, 'attendee': '', 'expenseitem': {'id': 503}", ", 'reimbursetype': {'id': 81}, 'description': ''")
                + ", " + applyBill(2002, 71, "'city': {'id': 601}, 'attendee': 'P12'", ", 'reimbursetype': {'id': 81}, 'description': 'meeting'") + "]}");
        OperationResult result = run("submit", "er_dailyapplybill", 2001L, 2002L);
        // 2001 misses all three: its description is empty, sensitive item 503 has an empty
        // attendee, and it has no 发票 attachment. 2002 has all of them.
        assertEquals(Arrays.asList("请填写“description”。", "第1行，“礼品费”是敏感费用项目，请填写“参与人”。", "当前单据缺少\"发票\"附件，请上传附件。"),
                messages(result));
        assertEquals(Arrays.asList(2002L), result.getSuccessPkIds());
    }

    /**
     * The %s fills reimburselimitcontroltype, and quota.zero.isctrl is set to true.
     */
    private static final String QUOTA_PARAMS = "'er_parameter': [{'id': 1, 'org': {'id': 100}, 'isreimburselimitcontrol': true, 'empcltbill': '1,2,3',"
            + " 'deptcltbill': '1,2,3', 'reimburselimitcontroltype': '%s'}], 'er_stdconfig': [{'id': 1, 'key': 'quota.zero.isctrl', 'value': 'true'}]";

    @Test
    void dailyReimbursementSubmitKeepsWithinTheQuota() {
        // E11 has a quota of 1000. Bill 3000 is already at billstatus C with a local amount of 400
        // (360 in EUR); 3001 to 3003 are submitted together.
        store("{" + String.format(QUOTA_PARAMS, "1") + ", 'er_reimburseamount': [" + quota(901, 11, "$Y", 1000, "") + "], 'er_dailyreimbursebill': ["
                + eur(reimBill(3000, "C", 11, 400, "$Y-01-05"), 400, 360) + ", " + reimBill(3001, "A", 11, 300, "$Y-01-10") + ", "
                + reimBill(3002, "A", 11, 400, "$Y-01-20") + ", " + reimBill(3003, "A", 12, 100, "$Y-01-20") + "]}");
        OperationResult result = run("submit", "er_dailyreimbursebill", 3001L, 3002L, 3003L);
        // 3001 fits (400+300=700). 3002 brings E11 to 400+300+400=1100, over 1000; this counts
        // 3000 at its local 400 and 3001 from the same batch. E12 has no quota.
        assertEquals(Arrays.asList("“通讯费”超出额度：可用额度1000，已用及本次报销1100。", "没有可用的报销额度。"), messages(result));
        assertEquals(Arrays.asList(3001L), result.getSuccessPkIds());
        RequestContext.get().setClient("mobile");
        // The same excess, submitted from the mobile client, gives a shorter message.
        assertEquals(Arrays.asList("超额度或者超次数报销。"), messages(run("submit", "er_dailyreimbursebill", 3002L)));
        store("{'er_parameter': [{'id': 1, 'org': {'id': 100}, 'isreimburselimitcontrol': true, 'empcltbill': '1,2,3', 'personctlcurrency': '1'}]}");
        // With a parameter row that has personctlcurrency 1 and no control type, 3002 goes
        // through.
        assertTrue(run("submit", "er_dailyreimbursebill", 3002L).isSuccess());
    }

    /** The bill's row in EUR (2): the original amount, the local amount staying in the bill's currency */
    private static String eur(String bill, long local, long original) {
        // eur(reimBill(3001, ...), 300, 270) sets entrycurrency to 2 and expenseamount to 270.0
        // but leaves currexpenseamount at 300.0. The search text starts with the quote before
        // expenseamount, so it cannot match currexpenseamount.
        return bill.replace("'entrycurrency': {'id': 1}", "'entrycurrency': {'id': 2}").replace("'expenseamount': " + local + ".0", "'expenseamount': " + original + ".0");
    }

    @Test
    void underControlTypeThreeOnlyNoQuotaStopsTheSubmit() {
        // Quota 902 gets auditstatus 3, the value that freeze writes in the freeze test. E11's
        // bill of 300 exceeds its quota of 100.
        store("{" + String.format(QUOTA_PARAMS, "3") + ", 'er_reimburseamount': [" + quota(901, 11, "$Y", 100, "") + ", "
                + quota(902, 12, "$Y", 100, ", 'auditstatus': 3") + "], 'er_dailyreimbursebill': ["
                + reimBill(3001, "A", 11, 300, "$Y-01-10") + ", " + reimBill(3002, "A", 12, 50, "$Y-01-10") + "]}");
        OperationResult result = run("submit", "er_dailyreimbursebill", 3001L, 3002L);
        assertEquals(Arrays.asList(3001L), result.getSuccessPkIds());
        // The excess on 3001 is only a warning, so 3001 succeeds; 3002, against quota 902, fails
        // with an error.
        assertEquals(Arrays.asList("Warning", "Error"), result.getAllErrorInfo().stream().map(e -> e.getErrorLevel()).collect(Collectors.toList()));
    }

    @Test
    void dailyReimbursementSubmitChecksTheEntryBeforeTheQuota() {
        // 3002's row is dated last year, and 3003's row has its reimburser set to null.
        store("{" + String.format(QUOTA_PARAMS, "1") + ", 'er_dailyreimbursebill': [" + reimBill(3002, "A", 11, 300, "$L-01-10") + ", "
                + reimBill(3003, "A", 11, 300, "$Y-01-10").replace("'reimburser': {'id': 11}", "'reimburser': null") + "]}");
        assertEquals(Arrays.asList("额度不允许跨年报销，请修改费用发生日期。", "分录报销人为空，请选择报销人。"),
                messages(run("submit", "er_dailyreimbursebill", 3002L, 3003L)));
    }

    private static String tripBill(long id, String travelers, String more) {
        // Builds one trip with one expense row of 500 for item 501, dated $Y-03-10. travelers
        // becomes the body of the trip2travelers list, and more is added inside that row.
        return "{'id': " + id + ", 'creator': {'id': 1}, 'billno': 'CL" + id + "', 'billstatus': 'A', 'company': {'id': 100}, 'currency': {'id': 1}, 'org': {'id': 110}, 'costcompany': {'id': 100},"
                + " 'costdept': {'id': 110}, 'amount': 500, 'tripentry': [{'tripamount': 500, 'entryentity': [{"
                + "'travelexpenseitem': {'id': 501}, 'trip2travelers': [" + travelers + "], 'entrycurrency': {'id': 1}, 'travelhappendate': '$Y-03-10', 'orientryamount': 500, 'entryamount': 500" + more + "}]}]}";
    }

    @Test
    void tripReimbursementSubmitChecksTravelersDepartmentAndQuota() {
        // Items 501 and 502 are both named 住宿费, with isreimburseamountctl 1 and 2; E11 has a quota
        // of 800.
        store("{'er_expenseitemedit': [{'id': 501, 'enable': true, 'name': '住宿费', 'isreimburseamountctl': '1', 'reimburseamountctlmethod': 'C'},"
                + " {'id': 502, 'enable': true, 'name': '住宿费', 'isreimburseamountctl': '2', 'reimburseamountctlmethod': 'C'}], "
                + String.format(QUOTA_PARAMS, "1") + ", 'er_reimburseamount': [" + quota(901, 11, "$Y", 800, "") + "], 'er_tripreimbursebill': ["
                + tripBill(5001, "{'fbasedataid': {'id': 11}}", "").replace("'entrycurrency': {'id': 1}", "'entrycurrency': {'id': 2}") + ", " + tripBill(5002, "{'fbasedataid': {'id': 11}}", "")
                + ", " + tripBill(5003, "{'fbasedataid': {'id': 11}}, {'fbasedataid': {'id': 12}}", "")
                + ", " + tripBill(5004, "", "").replace("{'id': 501}", "{'id': 502}") + "]}");
        OperationResult result = run("submit", "er_tripreimbursebill", 5001L, 5002L, 5003L, 5004L);
        // 5001 fits within 800. 5002 brings E11 to 500+500=1000 and is refused; 5003 is refused
        // for having two travelers, and 5004 for having no control department.
        assertEquals(Arrays.asList("“住宿费”超出额度：可用额度800，已用及本次报销1000。", "不支持多出差人的个人额度控制，请重新选择单个出差人。",
                "部门额度控制的费用项目，额度控制部门不允许为空。"), messages(result));
        assertEquals(Arrays.asList(5001L), result.getSuccessPkIds());
    }

    @Test
    void publicReimbursementSubmitRefusesExpensesOfPastYears() {
        // Rows are dated this year, last year and two years back, with allowpreviousyear switched
        // on.
        store("{'er_parameter': [{'id': 1, 'org': {'id': 100}, 'isreimburselimitcontrol': true, 'allowpreviousyear': true}],"
                + " 'er_publicreimbursebill': [" + reimBill(4001, "A", 11, 1, "$Y-01-10")
                + ", " + reimBill(4002, "A", 11, 1, "$L-12-10") + ", " + reimBill(4003, "A", 11, 1, "$O-12-10") + "]}");
        OperationResult result = run("submit", "er_publicreimbursebill", 4001L, 4002L, 4003L);
        // Only 4003 is refused; last year's 4002 passes.
        assertEquals(Arrays.asList("费用发生日期在两年前, 不允许报销, 请修改费用发生日期。"), messages(result));
        store("{'er_parameter': [{'id': 1, 'org': {'id': 100}, 'isreimburselimitcontrol': true}]}");
        // Without allowpreviousyear, 4002 from last year is refused.
        assertEquals(Arrays.asList("额度不允许跨年报销，请修改费用发生日期。"), messages(run("submit", "er_publicreimbursebill", 4002L)));
    }

    @Test
    void dailyReimbursementSaveChecksTheQuotaButNotOfReturnedBillsUnderTypeThree() {
        store("{" + String.format(QUOTA_PARAMS, "1") + ", 'er_reimburseamount': [" + quota(901, 11, "$Y", 200, "") + "]}");
        // Three new bills are saved at once: E11 at 150 and at 300 against a quota of 200, and
        // E13, which has no quota, at 10.
        OperationResult result = saveNew("er_dailyreimbursebill", "[" + reimBill(0, "A", 11, 150, "$Y-02-01") + ", " + reimBill(0, "A", 11, 300, "$Y-02-01")
                + ", " + reimBill(0, "A", 13, 10, "$Y-02-01") + "]");
        // The reported 300 is the second bill's own amount, so the first bill's 150 from the same
        // save is not added to it.
        assertEquals(Arrays.asList("“通讯费”超出额度：可用额度200，已用及本次报销300。", "没有可用的报销额度。"), messages(result));
        store("{" + String.format(QUOTA_PARAMS, "3") + "}");
        // Under type 3, a bill with status D for E13 saves without any quota.
        assertTrue(saveNew("er_dailyreimbursebill", "[" + reimBill(0, "D", 13, 10, "$Y-02-01") + "]").isSuccess());
    }

    @Test
    void aRowWithoutDateDoesNotEndThePastYearCheck() {
        // Inserts a first row with no date and zero amounts ahead of the dated row.
        store("{'er_parameter': [{'id': 1, 'org': {'id': 100}, 'isreimburselimitcontrol': true}], 'er_publicreimbursebill': ["
                + reimBill(4004, "A", 11, 1, "$L-12-10").replace("'expenseentryentity': [{", "'expenseentryentity': [{'expenseitem': {'id': 501}, 'expenseamount': 0.0, 'currexpenseamount': 0.0}, {") + "]}");
        // The last-year row that follows is still caught.
        assertEquals(Arrays.asList("额度不允许跨年报销，请修改费用发生日期。"), messages(run("submit", "er_publicreimbursebill", 4004L)));
    }
}
