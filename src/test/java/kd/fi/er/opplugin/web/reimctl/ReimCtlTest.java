/*
 * Exercises reimbursement-quota operations end to end against an in-memory Store. setUp seeds
 * orgs, users, currencies, expense items, a parameter record and reimbursed bills. Each test then
 * saves records, runs named operations through OperationServiceHelper or feeds rows to an import
 * plugin, and checks the error messages and the records left in the Store. Fixture text uses
 * single quotes and #Y/#L year markers that j turns into JSON for the current and previous year,
 * so the expected amounts hold whenever the suite runs. Tests change a seeded record mid-test by
 * storing it again under the same id, and later steps rely on the new fields taking effect.
 */
package kd.fi.er.opplugin.web.reimctl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.opplugin.web.reimctl.deptrelation.ReimCtlDeptRelationExcelImport;
import kd.fi.er.opplugin.web.reimctl.importdata.DeptReimCtlImportDataOp;
import kd.fi.er.opplugin.web.reimctl.importdata.PersonReimCtlImportDataOp;

class ReimCtlTest {

    /**
     * Read once when the class loads. j puts it in place of #Y and puts Y - 1 in place of #L, and
     * expected messages that begin with a year are built from it too.
     */
    private static final int Y = Year.now().getValue();
    /**
     * Company 100 and currency 7 from the setUp data, spliced as bare key/value pairs into most
     * quota objects.
     */
    private static final String C = "'company':{'id':100},'currency':{'id':7}";
    /**
     * Employee 1 has dept 101 in the user data. E2 pairs employee 2 with dept 102, and E3 carries
     * no dept because user 3 has an empty position list.
     */
    private static final String E1 = "'employee':{'id':1},'dept':{'id':101}";
    private static final String E2 = "'employee':{'id':2},'dept':{'id':102}";
    private static final String E3 = "'employee':{'id':3}";
    /**
     * In setUp, item 31 has control method A, while items 33 and 32 both have method C with
     * different control flags. Helpers cut the 14-character prefix 'expenseitem': off these
     * strings, so they must keep exactly this form.
     */
    private static final String MONTHLY = "'expenseitem':{'id':31}";
    private static final String YEARLY = "'expenseitem':{'id':33}";
    private static final String OFFICE = "'expenseitem':{'id':32}";

    /**
     * Store.clear runs before every test, so records stored or saved by one test never reach
     * another. Company 100 has depts 101 and 102 in org view 1 (structures 201 to 203), and a
     * second view 10 holds only the company. Three bills set the amounts later tests compare
     * against: trip bill 703 with 300 on item 31 for employee 1 in March; daily bill 701 with 800
     * on item 32 for dept 101 in May; and daily bill 702 with 900 on item 31 for employee 1 in
     * March, at status D.
     */
    @BeforeEach
    void setUp() {
        Store.clear();
        store("{'bos_org':[{'id':100,'number':'C01','name':'Company A','iscompany':true,'enable':true},"
                + "{'id':101,'number':'D01','name':'Sales','enable':true},{'id':102,'number':'D02','name':'R&D','enable':true}],"
                + "'bos_org_viewschema':[{'id':1,'number':'01'},{'id':10,'number':'10'}],"
                + "'bos_org_structure':[{'id':201,'org':{'id':100},'view':{'id':1},'isfreeze':false},"
                + "{'id':202,'org':{'id':101},'parent':{'id':100},'view':{'id':1},'isfreeze':false},"
                + "{'id':203,'org':{'id':102},'parent':{'id':100},'view':{'id':1},'isfreeze':false},"
                + "{'id':211,'org':{'id':100},'view':{'id':10},'isfreeze':false}],"
                + "'bos_user':[{'id':1,'number':'U01','name':'Zhang','enable':true,'entryentity':[{'dpt':{'id':101},'ispartjob':false}]},"
                + "{'id':2,'number':'U02','name':'Li','enable':true,'entryentity':[{'dpt':{'id':102},'ispartjob':true}]},"
                + "{'id':3,'number':'U03','name':'Wang','enable':true,'entryentity':[]}],"
                + "'bd_currency':[{'id':7,'number':'CNY','name':'Yuan','sign':'¥','amtprecision':2,'enable':true}],"
                + "'er_expenseitemedit':[{'id':31,'number':'E01','name':'Travel','isreimburseamountctl':'1','reimburseamountctlmethod':'A','enable':true},"
                + "{'id':32,'number':'E02','name':'Office','isreimburseamountctl':'2','reimburseamountctlmethod':'C','enable':true},"
                + "{'id':33,'number':'E03','name':'Meals','isreimburseamountctl':'1','reimburseamountctlmethod':'C','enable':true}],"
                + "'er_parameter':[{'id':9001,'org':{'id':100},'isreimburselimitcontrol':true,'isuserrelatewithcompany':true,"
                + "'personctlcurrency':'1','deptctlcurrency':'1'}],"
                + "'er_tripreimbursebill':[{'id':703,'creator':{'id':1},'billno':'CL-703','company':{'id':100},'billstatus':'E','tripentry':[{'entryentity':[{'travelexpenseitem':{'id':31},"
                + "'trip2travelers':[{'fbasedataid':{'id':1}}],'travelhappendate':'#Y-03-10','entrycurrency':{'id':7},'orientryamount':300.0,'entryamount':300.0}]}]}],"
                + "'er_dailyreimbursebill':[{'id':701,'creator':{'id':1},'billno':'BX-701','company':{'id':100},'billstatus':'E','currency':{'id':7},'expenseentryentity':["
                + "{'expenseitem':{'id':32},'reimctldept':{'id':101},'happendate':'#Y-05-02','entrycurrency':{'id':7},'expenseamount':800.0}]},"
                + "{'id':702,'creator':{'id':1},'billno':'BX-702','company':{'id':100},'billstatus':'D','expenseentryentity':[{'expenseitem':{'id':31},'reimburser':{'id':1},"
                + "'happendate':'#Y-03-11','entrycurrency':{'id':7},'expenseamount':900.0}]}]}");
    }

    /**
     * Every single quote becomes a double quote, so text values here cannot hold an apostrophe.
     * Then #Y becomes the current year and #L the year before, so '#L-05-02' yields a May date of
     * the previous year.
     */
    private static String j(String text) {
        return text.replace('\'', '"').replace("#Y", String.valueOf(Y)).replace("#L", String.valueOf(Y - 1));
    }

    /**
     * Top-level keys name entities, and each maps to an array of records with explicit ids, which
     * JsonData.store writes into the Store.
     */
    private static void store(String json) {
        JsonData.store(JSON.parseObject(j(json)));
    }

    /**
     * Callers pass comma-separated objects without brackets. The helper wraps them into one array,
     * so a single save runs over the whole batch and its result gathers the errors of every
     * object, while the valid objects are still saved, as the tests show.
     */
    private static OperationResult save(String entity, String objects) {
        return OperationServiceHelper.executeOperate("save", entity, JsonData.toObjects(entity, JSON.parseArray(j("[" + objects + "]"))),
                OperateOption.create());
    }

    /**
     * Works on records already in the Store, picked by primary key. Tests pass ids as long
     * literals such as 601L.
     */
    private static OperationResult run(String key, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(key, entity, ids, OperateOption.create());
    }

    /**
     * Builds a person quota for this year with auditstatus 1 and amount type 1. Because rest is
     * appended after these keys, a repeated key in rest such as 'auditstatus':'0' or
     * 'dateyear':'#L' overrides the default once the text is parsed into a JSON object map.
     */
    private static String quota(String id, String rest) {
        return "{'id':" + id + "," + C + ",'dateyear':'#Y','amounttype':'1','auditstatus':'1'," + rest + "}";
    }

    /**
     * Tests pass int ids, which the call widens to long.
     */
    private static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    /**
     * The import type goes into the context option under "importtype" before the plugin sees any
     * row.
     */
    private static ImportLogger importRows(BatchImportPlugin plugin, String entity, String importType, String rows) {
        ImportContext ctx = new ImportContext(entity);
        ctx.getOption().put("importtype", importType);
        plugin.setContext(ctx);
        List<ImportBillData> list = new ArrayList<>();
        JSONArray array = JSON.parseArray(j("[" + rows + "]"));
        // Row numbers start at 1, and the logger's messages are keyed by them, so
        // getMessages().get(2) reads the errors of the second row passed in.
        for (int i = 0; i < array.size(); i++) {
            list.add(new ImportBillData(array.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        plugin.execute(list, logger);
        return logger;
    }

    /**
     * Returns the first error's message only. Tests call it only where at least one error is
     * expected.
     */
    private static String message(OperationResult result) {
        return result.getAllErrorInfo().get(0).getMessage();
    }

    /**
     * Saves a batch of two: employee 2 with month1 at 10, and employee 3, who has no position. The
     * first record is saved with dept 102 copied from user 2's position row, even though that row
     * is part-time, and its totalamount of 10 comes from month1 alone; the second is refused.
     * After parameter 9001 is stored again with isuserrelatewithcompany false, the same
     * position-less employee saves, and its dept falls back to company 100.
     */
    @Test
    void personQuotaTakesTheEmployeesDeptAndNeedsAPositionInTheCompany() {
        OperationResult result = save("er_reimburseamount", "{" + C + ",'employee':{'id':2},'dateyear':'#Y','month1':10.0},{" + C + "," + E3 + "}");
        assertEquals("Company A下Wang没有职位，不允许在该公司新增额度。", message(result));
        DynamicObject saved = Store.find("er_reimburseamount").get(0);
        assertEquals(102L, saved.getLong("dept"));
        assertEquals(10.0, saved.getBigDecimal("totalamount").doubleValue());
        store("{'er_parameter':[{'id':9001,'org':{'id':100},'isuserrelatewithcompany':false}]}");
        assertTrue(save("er_reimburseamount", "{" + C + "," + E3 + "}").isSuccess());
        assertEquals(100L, Store.find("er_reimburseamount").get(1).getLong("dept"));
    }

    /**
     * The first object lowers employee 1's March quota on item 31 to 250, but trip bill 703
     * already reimbursed 300 there, so it is refused. Bill 702 has 900 in the same month, yet the
     * message shows 300, so status D is not counted. The second object comes from apply bill 801
     * and is saved alone, after which bill 801 reads I. Saving the adjustment again at exactly 300
     * passes, so only an amount strictly below the reimbursed one is refused.
     */
    @Test
    void adjustmentMayNotGoBelowWhatIsReimbursedAndQuotaFromAnApplyBillClosesIt() {
        store("{'er_reimctlapplybill':[{'id':801,'creator':{'id':1},'billno':'ED-801','billstatus':'E'}]}");
        OperationResult result = save("er_reimburseamount", "{" + C + "," + E1 + "," + MONTHLY + ",'dateyear':'#Y','amounttype':'1','month3':250.0,"
                + "'wbsrcbilltype':'er_reimctl_modify','wbsrcbillid':600},{" + C + "," + E2 + "," + MONTHLY + ",'dateyear':'#Y',"
                + "'month7':120.0,'wbsrcbilltype':'er_reimctlapplybill','wbsrcbillid':801}");
        assertEquals(Y + "年，职员Zhang在Company A，费用项目为Travel，币种为Yuan的报销额度记录 按月控制(3月)的额度修改失败，原因: "
                + "修改后的额度(¥250.00)小于已报销的金额(¥300.00) 。", message(result));
        assertEquals(1, Store.find("er_reimburseamount").size());
        assertEquals("I", load("er_reimctlapplybill", 801).getString("billstatus"));
        assertTrue(save("er_reimburseamount", "{" + C + "," + E1 + "," + MONTHLY + ",'dateyear':'#Y','amounttype':'1','month3':300.0,"
                + "'wbsrcbilltype':'er_reimctl_modify','wbsrcbillid':600}").isSuccess());
    }

    /**
     * Lowering the dept 101 Office quota to 500 falls below the 800 reimbursed on daily bill 701,
     * so that adjustment is refused, while a plain dept 102 quota in the same batch is saved.
     * Storing parameter 9001 again without isreimburselimitcontrol lets the identical adjustment
     * through, so the check depends on that flag of the company's parameter.
     */
    @Test
    void deptAdjustmentIsCheckedOnlyWhereTheCompanyControlsQuotas() {
        String adjustment = "{" + C + ",'dept':{'id':101}," + OFFICE + ",'dateyear':'#Y','amounttype':'2','totalamount':500.0,"
                + "'wbsrcbilltype':'er_reimctl_modify','wbsrcbillid':650}";
        assertEquals(Y + "年，Company A-Sales，费用项目为Office，币种为Yuan的报销额度记录 按年控制的额度修改失败，原因： 修改后的额度(¥500.00)小于已报销的金额(¥800.00)。",
                message(save("er_dept_reimctl", adjustment + ",{" + C + ",'dept':{'id':102}," + OFFICE + ",'totalamount':100.0}")));
        assertEquals(1, Store.find("er_dept_reimctl").size());
        store("{'er_parameter':[{'id':9001,'org':{'id':100}}]}");
        assertTrue(save("er_dept_reimctl", adjustment).isSuccess());
    }

    /**
     * Quota 601 is an unaudited adjustment of quota 600. Auditing 601 marks it audited and moves
     * its source 600 to status 2.
     */
    @Test
    void auditingAnAdjustmentSupersedesItsSource() {
        store("{'er_reimburseamount':[" + quota("600", E1 + "," + MONTHLY + ",'month3':400.0") + ","
                + quota("601", E1 + "," + MONTHLY + ",'auditstatus':'0','month3':350.0,'wbsrcbilltype':'er_reimctl_modify','wbsrcbillid':600") + "]}");
        assertTrue(run("audit", "er_reimburseamount", 601L).isSuccess());
        assertEquals("1", load("er_reimburseamount", 601).getString("auditstatus"));
        assertEquals("2", load("er_reimburseamount", 600).getString("auditstatus"));
    }

    /**
     * Unaudits five quotas in one call. 600 has adjustment 601 downstream, 606 covers the March
     * item 31 amount that trip bill 703 used, and 605 belongs to a year other than this one or the
     * last. Each of these gets its own error, in the order the ids were passed, while 601 and 604
     * (last year, unused) succeed. Quota 600 was stored at status 2 and ends at 1, even though its
     * own unaudit is refused. The successful unaudit of its adjustment 601 is the only shown step
     * that can bring that about.
     */
    @Test
    void unauditKeepsAdjustedUsedAndOldQuotas() {
        store("{'er_reimburseamount':[" + quota("600", E2 + "," + YEARLY + ",'auditstatus':'2','totalamount':400.0") + ","
                + quota("601", E2 + "," + YEARLY + ",'totalamount':350.0,'wbsrcbilltype':'er_reimctl_modify','wbsrcbillid':600") + ","
                + quota("604", E2 + "," + MONTHLY + ",'dateyear':'#L'") + "," + quota("606", E1 + "," + MONTHLY + ",'month3':400.0") + ","
                + quota("605", E1 + "," + YEARLY + ",'dateyear':'2001'") + "]}");
        OperationResult result = run("unaudit", "er_reimburseamount", 600L, 601L, 604L, 606L, 605L);
        assertEquals("下游存在调整的额度数据，不允许进行反审核。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("该额度记录已被单据使用，不允许进行反审核。", result.getAllErrorInfo().get(1).getMessage());
        assertEquals("只有今年和上一年的额度记录允许反审核。", result.getAllErrorInfo().get(2).getMessage());
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals("1", load("er_reimburseamount", 600).getString("auditstatus"));
        assertEquals("0", load("er_reimburseamount", 604).getString("auditstatus"));
    }

    /**
     * Employee 2 paid bill 704 on item 33: 100 in entry currency 9, and 110 as currexpenseamount
     * in header currency 8. With the setUp parameter, whose personctlcurrency is 1, quota 607 in
     * currency 8 counts as unused and unaudits. Once the parameter is stored without that setting
     * and 607 is stored audited again, the same unaudit is refused as used. An adjustment to 100
     * is then measured against 110 in dollars, so the header currency and currexpenseamount now
     * decide what the quota is charged with.
     */
    @Test
    void quotaCurrencySettingChoosesTheCurrencyAndAmountThatUseTheQuota() {
        store("{'bd_currency':[{'id':8,'number':'USD','sign':'$','amtprecision':2},{'id':9,'number':'EUR'}],'er_dailyreimbursebill':[{'id':704,'creator':{'id':1},'billno':'BX-704','company':{'id':100},"
                + "'billstatus':'E','currency':{'id':8},'expenseentryentity':[{'expenseitem':{'id':33},'reimburser':{'id':2},'happendate':'#Y-06-01',"
                + "'entrycurrency':{'id':9},'expenseamount':100.0,'currexpenseamount':110.0}]}],'er_reimburseamount':["
                + quota("607", E2 + "," + YEARLY + ",'currency':{'id':8},'totalamount':500.0") + "]}");
        assertTrue(run("unaudit", "er_reimburseamount", 607L).isSuccess());
        store("{'er_parameter':[{'id':9001,'org':{'id':100},'isreimburselimitcontrol':true}]," + "'er_reimburseamount':["
                + quota("607", E2 + "," + YEARLY + ",'currency':{'id':8},'totalamount':500.0") + "]}");
        assertEquals("该额度记录已被单据使用，不允许进行反审核。", message(run("unaudit", "er_reimburseamount", 607L)));
        assertTrue(message(save("er_reimburseamount", "{" + C + "," + E2 + "," + YEARLY + ",'currency':{'id':8},'dateyear':'#Y','amounttype':'1',"
                        + "'totalamount':100.0,'wbsrcbilltype':'er_reimctl_modify','wbsrcbillid':607}")).endsWith("修改后的额度($100.00)小于已报销的金额($110.00)。"));
    }

    /**
     * Daily bill 703 charges dept 102 on item 32 last year: 270 in entry currency 9 and 300 in the
     * bill currency 7. Quota 630 (dept 101, this year) is used by bill 701 and refuses unaudit,
     * while 631 drops to status 0. Carrying 632 forward from last year, with the parameter stored
     * again without deptctlcurrency, leaves 632 at the 300 used by bill 703. The 700 left over is
     * added to 631: 1000 + 700 = 1700.
     */
    @Test
    void deptQuotasAreUnauditedUnlessTheDeptUsedThemAndCarryForwardWhatItLeft() {
        // Repeats C and OFFICE inline with auditstatus 1 and a trailing comma, so each dept quota
        // below continues straight into its dept key.
        String office = "'company':{'id':100},'currency':{'id':7},'expenseitem':{'id':32},'auditstatus':'1',";
        store("{'er_dailyreimbursebill':[{'id':703,'creator':{'id':1},'billno':'BX-703','company':{'id':100},'billstatus':'E','currency':{'id':7},'expenseentryentity':[{'expenseitem':{'id':32},"
                + "'reimctldept':{'id':102},'happendate':'#L-05-02','entrycurrency':{'id':9},'expenseamount':270.0,'currexpenseamount':300.0}]}],'er_dept_reimctl':["
                + "{'id':630," + office + "'dept':{'id':101},'dateyear':'#Y'},{'id':631," + office + "'dept':{'id':102},'dateyear':'#Y','totalamount':1000.0},"
                + "{'id':632," + office + "'dept':{'id':102},'dateyear':'#L','totalamount':1000.0}]}");
        OperationResult result = run("unaudit", "er_dept_reimctl", 630L, 631L);
        assertEquals("该额度记录已被单据使用，不允许进行反审核。", message(result));
        assertEquals("0", load("er_dept_reimctl", 631).getString("auditstatus"));
        // The year to carry forward reaches the operation as a string, through the option variable
        // choosedateyear.
        OperateOption option = OperateOption.create();
        option.setVariableValue("choosedateyear", String.valueOf(Y - 1));
        store("{'er_parameter':[{'id':9001,'org':{'id':100},'personctlcurrency':'1'}]}");
        assertTrue(OperationServiceHelper.executeOperate("yearforward", "er_dept_reimctl", new Object[]{632L}, option).isSuccess());
        assertEquals(300, load("er_dept_reimctl", 632).getBigDecimal("totalamount").intValue());
        assertEquals(1700, load("er_dept_reimctl", 631).getBigDecimal("totalamount").intValue());
    }

    @Test
    void deletingAQuotaOfAnApplyBillDeletesItsOtherQuotasUnlessOneWasAdjusted() {
        String src = ",'wbsrcbilltype':'er_reimctlapplybill','wbsrcbillid':801";
        store("{'er_reimctlapplybill':[{'id':801,'creator':{'id':1},'billno':'ED-801','billstatus':'I'}],'er_reimburseamount':[" + quota("610", E2 + src) + ","
                + quota("611", E2 + ",'auditstatus':'2'" + src) + "]}");
        OperationResult refused = run("delete", "er_reimburseamount", 610L);
        assertEquals("额度申请单关联生成的数据，已做过调整，不允许删除。", refused.getMessage());
        assertEquals(2, Store.find("er_reimburseamount").size());
        store("{'er_reimburseamount':[" + quota("611", E2 + src) + "]}");
        assertTrue(run("delete", "er_reimburseamount", 610L).isSuccess());
        assertTrue(Store.find("er_reimburseamount").isEmpty());
        assertEquals("E", load("er_reimctlapplybill", 801).getString("billstatus"));
    }

    /**
     * Fills an apply-bill header for company 100, currency 7 and dept 101, with a fixed
     * approveamount of 100. item.substring(14) drops the 'expenseitem': prefix, so MONTHLY yields
     * {'id':31} for headexpenseitem. The header has no id, so tests that store it splice one in by
     * replacing the leading {'billstatus'.
     */
    private static String applyBill(String person, String item, String start, String end) {
        return "{'billstatus':'A','company':{'id':100}," + person + ",'reimbursecontrolcomany':{'id':100},'headexpenseitem':" + item.substring(14)
                + ",'currency':{'id':7},'effectivedate':'" + start + "','duedate':'" + end + "','approveamount':100.0,'org':{'id':101},'costdept':{'id':101}}";
    }

    /**
     * Submitting two new bills fails only the one whose due date comes before its effective date,
     * giving exactly one error. The other bill, for employee 2, who has no quota, is stored with
     * costdept cleared, although the helper set it to 101. Bill 820, for employee 1 on item 31
     * this year, then clashes with audited quota 606 and is refused.
     */
    @Test
    void applySubmitRefusesAnExistingQuotaOrADueDateBeforeTheStart() {
        store("{'er_reimburseamount':[" + quota("606", E1 + "," + MONTHLY) + "]}");
        OperationResult result = OperationServiceHelper.executeOperate("submit", "er_reimctlapplybill", JsonData.toObjects("er_reimctlapplybill",
                JSON.parseArray(j("[" + applyBill(E2, MONTHLY, "#Y-01-01", "#Y-03-31") + "," + applyBill(E1, MONTHLY, "#Y-04-01", "#Y-03-31") + "]"))),
                OperateOption.create());
        assertEquals("截止日期不能小于生效日期。", message(result));
        assertEquals(1, result.getAllErrorInfo().size());
        assertNull(Store.find("er_reimctlapplybill").get(0).get("costdept"));
        store("{'er_reimctlapplybill':[" + applyBill(E1, MONTHLY, "#Y-01-01", "#Y-03-31").replace("{'billstatus'", "{'id':820,'creator':{'id':1},'billno':'ED-820','billstatus'") + "]}");
        assertEquals("当前申请人额度已存在。", message(run("submit", "er_reimctlapplybill", 820L)));
    }

    /**
     * Item 34, stored with control method E, drives bill 812. Bill 814 holds little more than
     * status B and an amount, and auditing it alongside 811 and 812 still succeeds. For 811
     * (November to December), month11 holds the full 100 and month10 stays 0. For 812 (February to
     * May), quarter2 holds 100 and quarter3 stays 0. Only these cells are checked.
     */
    @Test
    void applyAuditSpreadsTheAmountOverTheMonthsOrQuartersOfThePeriod() {
        store("{'er_expenseitemedit':[{'id':34,'reimburseamountctlmethod':'E'}],'er_reimctlapplybill':[{'id':814,'creator':{'id':1},'billno':'ED-814','billstatus':'B','approveamount':50.0}," + applyBill(E1, MONTHLY, "#Y-11-01", "#Y-12-31").replace("{'billstatus'", "{'id':811,'creator':{'id':1},'billno':'ED-811','billstatus'") + ","
                + applyBill(E2, "'expenseitem':{'id':34}", "#Y-02-01", "#Y-05-31").replace("{'billstatus'", "{'id':812,'creator':{'id':1},'billno':'ED-812','billstatus'") + "]}");
        assertTrue(run("audit", "er_reimctlapplybill", 814L, 811L, 812L).isSuccess());
        DynamicObject monthly = load("er_reimctlapplybill", 811);
        assertEquals(100.0, monthly.getBigDecimal("month11").doubleValue());
        assertEquals(0.0, monthly.getBigDecimal("month10").doubleValue());
        DynamicObject quarterly = load("er_reimctlapplybill", 812);
        assertEquals(100.0, quarterly.getBigDecimal("quarter2").doubleValue());
        assertEquals(0.0, quarterly.getBigDecimal("quarter3").doubleValue());
    }

    /**
     * Transforming bill 811, whose period runs from November of this year to February of next,
     * creates one quota per year, and the second stored record is next year's, in currency 7.
     * Transforming 812, which lies in January of next year, reuses that record instead of adding a
     * third. The reused quota totals 100 with month2 at 0, and bill 811 ends at status I.
     */
    @Test
    void transformMakesAQuotaForEachYearAndReusesAnExistingOne() {
        store("{'er_reimctlapplybill':[" + applyBill(E1, MONTHLY, "#Y-11-01", (Y + 1) + "-02-28").replace("{'billstatus'", "{'id':811,'creator':{'id':1},'billno':'ED-811','billstatus'") + ","
                + applyBill(E1, MONTHLY, (Y + 1) + "-01-01", (Y + 1) + "-01-31").replace("{'billstatus'", "{'id':812,'creator':{'id':1},'billno':'ED-812','billstatus'") + "]}");
        assertTrue(run("transform", "er_reimctlapplybill", 811L).isSuccess());
        DynamicObject next = Store.find("er_reimburseamount").get(1);
        assertEquals(String.valueOf(Y + 1), next.getString("dateyear"));
        assertEquals(7L, next.getLong("currency"));
        assertTrue(run("transform", "er_reimctlapplybill", 812L).isSuccess());
        assertEquals(2, Store.find("er_reimburseamount").size());
        // The cast assumes the primary key is held as a Long; load then takes it as a long.
        DynamicObject reused = load("er_reimburseamount", (Long) next.getPkValue());
        assertEquals(100.0, reused.getBigDecimal("totalamount").doubleValue());
        assertEquals(0.0, reused.getBigDecimal("month2").doubleValue());
        assertEquals("I", load("er_reimctlapplybill", 811).getString("billstatus"));
    }

    /**
     * Builds one expense row for company 100 and currency 7, with an amount of 80.
     * person.substring(11, indexOf('}') + 1) keeps only the employee reference, so E2 yields
     * {'id':2} and its dept is dropped; item.substring(14) does the same for the item.
     */
    private static String expenseRow(String person, String item, String start, String end) {
        return "{'entrycompany':{'id':100},'entryemployee':" + person.substring(11, person.indexOf('}') + 1) + ",'expenseitem':"
                + item.substring(14) + ",'entrycurrency':{'id':7},'expenseamount':80.0,'entryeffectivedate':'" + start
                + "','entryduedate':'" + end + "'}";
    }

    /**
     * A row from October of this year to January of next produces two quota rows, one per year.
     * Two yearly rows for employee 1 in the same year clash, and the message names rows 1 and 2;
     * two such bills in one batch yield one error each. The last bill, for employee 2 in December,
     * is refused: no quota records are stored in this test, so the clash can only come from the
     * bill saved first, which already covers that month for employee 2 and item 31.
     */
    @Test
    void newApplyBillBuildsQuotaRowsAndRefusesOverlappingOnes() {
        OperationResult ok = save("er_reimctlapplybill", "{'expenseentryentity':[" + expenseRow(E2, MONTHLY, "#Y-10-01", (Y + 1) + "-01-31") + "]}");
        assertTrue(ok.isSuccess());
        assertEquals(2, Store.find("er_reimctlapplybill").get(0).getDynamicObjectCollection("reimctlentryentity").size());
        OperationResult overlap = save("er_reimctlapplybill", "{'expenseentryentity':[" + expenseRow(E1, YEARLY, "#Y-01-01", "#Y-06-30")
                + "," + expenseRow(E1, YEARLY, "#Y-07-01", "#Y-12-31") + "]}");
        assertEquals("申请明细第1行与第2行有效期间包含相同年度，请修改后提交。", message(overlap));
        OperationResult both = save("er_reimctlapplybill", "{'expenseentryentity':[" + expenseRow(E1, YEARLY, "#Y-01-01", "#Y-06-30") + "," + expenseRow(E1, YEARLY, "#Y-07-01", "#Y-12-31")
                + "]},{'expenseentryentity':[" + expenseRow(E2, YEARLY, "#Y-01-01", "#Y-06-30") + "," + expenseRow(E2, YEARLY, "#Y-07-01", "#Y-12-31") + "]}");
        assertEquals(2, both.getAllErrorInfo().size());
        OperationResult taken = save("er_reimctlapplybill", "{'expenseentryentity':[" + expenseRow(E2, MONTHLY, "#Y-12-01", "#Y-12-31") + "]}");
        assertEquals(Y + "年第12月，公司为Company A，职员为Li，费用项目为Travel，币种为Yuan的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。",
                message(taken));
    }

    /**
     * Metadata for the dept relation entity. expenseitems is a multi-select of expense items, and
     * each deptrelation row refers to two orgs in org view 1 plus their bos_org_structure records,
     * so the structures found are 201 to 203 of that view.
     */
    private static final String RELATION_META = "'bos_entitymeta':[{'id':901,'number':'er_reimctldept_relation','expenseitems':{'entity':'er_expenseitemedit','multi':true},"
            + "'deptrelation':[{'reimdept':{'entity':'bos_org','orgview':1},'dept':{'entity':'bos_org','orgview':1},"
            + "'reimdeptstruct':{'entity':'bos_org_structure'},'deptstruct':{'entity':'bos_org_structure'}}]}]";

    /**
     * Only the two org ids are saved. The save fills reimdeptstruct with 202 (dept 101) and
     * deptstruct with 203 (dept 102) from the view 1 structures.
     */
    @Test
    void deptRelationSaveFillsTheOrgStructures() {
        store("{" + RELATION_META + "}");
        assertTrue(save("er_reimctldept_relation", "{'deptrelation':[{'reimdept':{'id':101},'dept':{'id':102}}]}").isSuccess());
        DynamicObject row = Store.find("er_reimctldept_relation").get(0).getDynamicObjectCollection("deptrelation").get(0);
        assertEquals(202L, row.get("reimdeptstruct"));
        assertEquals(203L, row.get("deptstruct"));
    }

    /**
     * bos_adminorg_structure marks org 102 frozen, so a row naming D02 fails at row 1 with the
     * sealed-org message. With D01 the import succeeds, yet deptstruct.id is 202 from
     * bos_org_structure, not 221 from the admin structure. Importing the same row again fails
     * because the saved relation already uses E02, which leaves one record.
     */
    @Test
    void deptRelationImportRefusesTheFileWhenAnExpenseItemIsUsedOrAnOrgIsSealed() {
        store("{" + RELATION_META + ",'bos_adminorg_structure':[{'id':221,'org':{'id':101},'view':{'id':1},'isfreeze':false},"
                + "{'id':222,'org':{'id':102},'view':{'id':1},'isfreeze':true}]}");
        String row = "{'expenseitems':{'number':'E02'},'deptrelation':[{'rowNum':1,'reimdept':{'number':'D01'},'dept':{'number':'#D'}}]}";
        ImportLogger sealed = importRows(new ReimCtlDeptRelationExcelImport(), "er_reimctldept_relation", "new", row.replace("#D", "D02"));
        assertEquals("编码：[D02]的组织已封存，请修改后重新导入。", sealed.getMessages().get(1).get(0));
        assertEquals(0, importRows(new ReimCtlDeptRelationExcelImport(), "er_reimctldept_relation", "new", row.replace("#D", "D01")).getFailed());
        DynamicObject saved = Store.find("er_reimctldept_relation").get(0);
        assertEquals(202L, saved.getDynamicObjectCollection("deptrelation").get(0).get("deptstruct.id"));
        ImportLogger used = importRows(new ReimCtlDeptRelationExcelImport(), "er_reimctldept_relation", "new", row.replace("#D", "D01"));
        assertEquals("费用项目[E02]已被使用，请重新选择。", used.getMessages().get(1).get(0));
        assertEquals(1, Store.find("er_reimctldept_relation").size());
    }

    /**
     * #E is replaced with the target entity number, so the same metadata lets import rows refer to
     * company, dept, cost company, employee, item and currency by number, as in 'number':'C01' for
     * company 100.
     */
    private static final String QUOTA_META = "'bos_entitymeta':[{'id':902,'number':'#E','company':{'entity':'bos_org'},'dept':{'entity':'bos_org'},"
            + "'costcompany':{'entity':'bos_org'},'employee':{'entity':'bos_user'},'expenseitem':{'entity':'er_expenseitemedit'},'currency':{'entity':'bd_currency'}}]";

    /**
     * Existing quota 660 (dept 102, item 32, this year) is at status 0 with 300. In override mode,
     * row 1 (D02, total 700) overwrites it to 700 and fills company 100 from the costcompany
     * column. Row 2 gives a month amount for item 32 and gets the template message, and row 3
     * gives a total of -1 and is refused; logger keys 2 and 3 point at them.
     */
    @Test
    void deptQuotaImportChecksTheTemplateAndOverwritesAnOpenQuota() {
        store("{" + QUOTA_META.replace("#E", "er_dept_reimctl") + ",'er_dept_reimctl':[{'id':660," + C + ",'dept':{'id':102},"
                + "'expenseitem':{'id':32},'dateyear':'#Y','auditstatus':'0','totalamount':300.0}]}");
        // The ~ is swapped for 1 or 2 to pick dept D01 or D02. The object is left open, so each
        // row appends its own amount and closing brace.
        String row = "{'costcompany':{'number':'C01'},'dept':{'number':'D0~'},'expenseitem':{'number':'E02'},'currency':{'number':'CNY'},'dateyear':'#Y',";
        ImportLogger logger = importRows(new DeptReimCtlImportDataOp(), "er_dept_reimctl", DeptReimCtlImportDataOp.OVERRIDE, row.replace("~", "2") + "'totalamount':'700'},"
                + row.replace("~", "1") + "'month1':'10'}," + row.replace("~", "1") + "'totalamount':'-1'}");
        assertEquals("此条费用项目为按年控制，请使用“额度表维护（按年控制）”模板导入。", logger.getMessages().get(2).get(0));
        assertEquals("总额度不能为负数。", logger.getMessages().get(3).get(0));
        assertEquals(1, Store.find("er_dept_reimctl").size());
        assertEquals(700, load("er_dept_reimctl", 660).getBigDecimal("totalamount").intValue());
        assertEquals(100L, load("er_dept_reimctl", 660).get("company.id"));
    }

    /**
     * In new mode, row 1 for D02 with 700 is saved, and row 2, which gives no amount at all, is
     * refused with the empty-total message, so one record remains.
     */
    @Test
    void deptQuotaImportRefusesAYearlyRowWithoutTotal() {
        store("{" + QUOTA_META.replace("#E", "er_dept_reimctl") + "}");
        String row = "{'costcompany':{'number':'C01'},'dept':{'number':'D0~'},'expenseitem':{'number':'E02'},'currency':{'number':'CNY'},'dateyear':'#Y'";
        ImportLogger logger = importRows(new DeptReimCtlImportDataOp(), "er_dept_reimctl", DeptReimCtlImportDataOp.NEW, row.replace("~", "2") + ",'totalamount':'700'}," + row.replace("~", "1") + "}");
        assertEquals("总额度不能为空。", logger.getMessages().get(2).get(0));
        assertEquals(1, Store.find("er_dept_reimctl").size());
    }

    /**
     * Quota 606 is audited, with 50 in both month1 and month2. An override setting month1 to 80 is
     * refused for row 1 until an er_stdconfig record sets isCoverAuditForReimburseAmount to true.
     * Then the import succeeds and merges into 606 instead of adding a record: month1 becomes 80
     * and month2 keeps 50, so totalamount is 130, and dept 101 is filled in from employee 1's
     * position.
     */
    @Test
    void personQuotaImportOverwritesAnAuditedQuotaOnlyWhenTheConfigAllows() {
        store("{" + QUOTA_META.replace("#E", "er_reimburseamount") + ",'er_reimburseamount':[{'id':606," + C + ",'employee':{'id':1},'expenseitem':{'id':31},'dateyear':'#Y','auditstatus':'1','month1':50.0,'month2':50.0}]}");
        String row = "{'company':{'number':'C01'},'employee':{'number':'U01'},'expenseitem':{'number':'E01'},'currency':{'number':'CNY'},'dateyear':'#Y','month1':'80'}";
        ImportLogger refused = importRows(new PersonReimCtlImportDataOp(), "er_reimburseamount", PersonReimCtlImportDataOp.OVERRIDE, row);
        assertTrue(refused.getMessages().get(1).get(0).endsWith("的报销额度数据状态为已审核，不允许覆盖，请反审核后重新导入。"));
        store("{'er_stdconfig':[{'id':9002,'key':'isCoverAuditForReimburseAmount','value':'true'}]}");
        assertEquals(0, importRows(new PersonReimCtlImportDataOp(), "er_reimburseamount", PersonReimCtlImportDataOp.OVERRIDE, row).getFailed());
        DynamicObject merged = load("er_reimburseamount", 606);
        assertEquals(130, merged.getBigDecimal("totalamount").intValue());
        assertEquals(101L, merged.get("dept.id"));
        assertFalse(Store.find("er_reimburseamount").size() > 1);
    }
}
