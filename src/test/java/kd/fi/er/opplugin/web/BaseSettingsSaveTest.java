/*
 * Tests the save, delete and disable checks of expense-reimbursement settings entities. Each test
 * seeds an in-memory store and runs one operation through OperationServiceHelper. It then asserts
 * on the ordered error messages and on the rows left behind. Seed data and input rows are written
 * as lenient JSON text. After a call, Store.find counts hold the seeded rows plus the rows that
 * call saved, and rows that fail a check are missing. Message lists are compared in full, so the
 * order in which checks report errors is part of what is tested.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

class BaseSettingsSaveTest {

    /**
     * Clears the store, seeds it with the data object and builds entity objects from the JSON
     * array. It then runs the operation named by key with a fresh option, so no state from an
     * earlier test or an earlier call leaks in. The data object is keyed by entity name, so one
     * seed can fill several entities at once.
     */
    private static OperationResult run(String key, String entity, String data, String objects) {
        Store.clear();
        JsonData.store(JSON.parseObject(data));
        return OperationServiceHelper.executeOperate(key, entity, JsonData.toObjects(entity, JSON.parseArray(objects)), OperateOption.create());
    }

    private static OperationResult save(String entity, String data, String objects) {
        return run("save", entity, data, objects);
    }

    /**
     * Keeps the order of getAllErrorInfo, so an assertEquals against a list also checks which
     * check reported first.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static DynamicObject load(String entity, Object id) {
        return Store.load(entity, id);
    }

    /**
     * Seeds one stored mapping, id 21, with goods name Hotel and exact match type '0' under org
     * 100, bill type 'm' and tax code 701. It also seeds tax code 701 with number '307' and combo
     * rows for three properties. The stored-duplicate message in the first test shows both the
     * number 307 and the goods name Hotel.
     */
    private static final String MAPPING = "{er_rel_expense_ratetype: [{id: 21, createorg: {id: 100}, billtype: 'm', relbilltype: ' ', inv_invoicetype: ' ',"
            + " inv_ratetype: {id: 701}, entryentity: [{invoicefactor: 'inv_ext_goodnames', mapfactor: 'Hotel', inv_mappingtype: '0'}]}],"
            + " bos_comboitem: [{id: 1, entity: 'er_rel_expense_ratetype', property: 'inv_invoicetype', value: '1', name: 'VAT'},"
            + " {id: 2, entity: 'er_rel_expense_ratetype', property: 'relbilltype', value: 'b', name: 'B'},"
            + " {id: 3, entity: 'er_rel_expense_ratetype', property: 'bill_reimbursetype', value: '1', name: 'P'}], bd_taxcode: [{id: 701, number: '307'}]}";

    /**
     * Builds an unsaved row equal to the seeded mapping except for the goods name, so
     * mapping("Hotel") repeats id 21 and any other name does not.
     */
    private static String mapping(String factor) {
        return "{createorg: {id: 100}, billtype: 'm', inv_ratetype: {id: 701},"
                + " entryentity: [{invoicefactor: 'inv_ext_goodnames', mapfactor: '" + factor + "', inv_mappingtype: '0'}]}";
    }

    @Test
    void goodCodeMappingIsSavedUnlessEmptyOrRepeated() {
        // Two new rows plus seed 21 give 3 stored rows. The second row has only a bill description
        // and no entries, and it is still accepted.
        OperationResult ok = save("er_rel_expense_ratetype", MAPPING, "[" + mapping("Train") + ", {createorg: {id: 100}, billtype: 'm', bill_description: 'Meals'}]");
        assertTrue(ok.isSuccess());
        assertEquals(3, Store.find("er_rel_expense_ratetype").size());
        // An entry with a blank map factor and no invoice factor trips the rule that at least one
        // bill or invoice factor must be filled.
        OperationResult empty = save("er_rel_expense_ratetype", MAPPING, "[{createorg: {id: 100}, billtype: 'm', entryentity: [{mapfactor: ' '}]}]");
        assertEquals(Arrays.asList("单据因素与发票因素至少需要录入一项。"), messages(empty));
        OperationResult stored = save("er_rel_expense_ratetype", MAPPING, "[" + mapping("Hotel") + "]");
        assertEquals(Arrays.asList("税收分类编码:307，商品名称：Hotel（完全匹配），组合维度重复，请至少修改一项。"), messages(stored));
        // Two equal Bus rows give one message, and the count of 2 (seed plus one) shows that the
        // first row is saved and only the second is refused.
        OperationResult batch = save("er_rel_expense_ratetype", MAPPING, "[" + mapping("Bus") + ", " + mapping("Bus") + "]");
        assertEquals(1, messages(batch).size());
        assertTrue(messages(batch).get(0).endsWith("商品名称：Bus（完全匹配），组合维度重复，请至少修改一项。"));
        assertEquals(2, Store.find("er_rel_expense_ratetype").size());

        // Shared prefix of a row whose entries begin with goods name Bus, so each use below
        // differs only in its second entry.
        String head = "{createorg: {id: 100}, billtype: 'm', inv_ratetype: {id: 701}, entryentity: [{invoicefactor: 'inv_ext_goodnames', mapfactor: 'Bus', inv_mappingtype: '0'}, ";
        // Rows that differ only in start city (X against Y) are not duplicates, so every entry
        // takes part in the comparison.
        assertTrue(save("er_rel_expense_ratetype", MAPPING, "[" + head + "{invoicefactor: 'inv_ext_startcity', mapfactor: 'X', inv_mappingtype: '0'}]}, "
                + head + "{invoicefactor: 'inv_ext_startcity', mapfactor: 'Y', inv_mappingtype: '0'}]}]").isSuccess());
        // Two rows with only the same bill description still clash and give one message.
        assertEquals(1, messages(save("er_rel_expense_ratetype", MAPPING,
                "[{createorg: {id: 100}, billtype: 'm', bill_description: 'Lunch'}, {createorg: {id: 100}, billtype: 'm', bill_description: 'Lunch'}]")).size());
        // A row whose goods names are Bus and Taxi clashes with a row that has Bus alone, giving
        // one message.
        assertEquals(1, messages(save("er_rel_expense_ratetype", MAPPING, "[" + head + "{invoicefactor: 'inv_ext_goodnames', mapfactor: 'Taxi', inv_mappingtype: '0'}]}, "
                + mapping("Bus") + "]")).size());
    }

    @Test
    void autoOpenedServerIsTakenOnce() {
        String data = "{er_autoopened: [{id: 31, servers: 'ctrip'}]}";
        // Seed 31 already holds ctrip, so the new ctrip row is refused while didi is saved. That
        // makes didi the second stored row, after the seed.
        assertEquals(Arrays.asList("当前服务商已存在，不允许保存。"), messages(save("er_autoopened", data, "[{servers: 'ctrip'}, {servers: 'didi'}]")));
        assertEquals("didi", Store.find("er_autoopened").get(1).getString("servers"));
        // Resaving record 31 with its own server succeeds, so the stored row with the same id is
        // left out of the duplicate check.
        assertTrue(save("er_autoopened", data, "[{id: 31, servers: 'ctrip', companynum: 'C1'}]").isSuccess());
    }

    @Test
    void bizInfoSaveCachesWhetherAServerIsEnabled() {
        // When one saved row has an enabled server, the app cache entry
        // er:trip_flag_isEnableServer in bos_appcache becomes "true".
        save("er_bizinfo", "{}", "[{servers: 'ctrip', enable: true}, {servers: 'didi', enable: false}]");
        assertEquals("true", load("bos_appcache", "er:trip_flag_isEnableServer").getString("value"));
        // Seed 41 is enabled and is saved back as disabled. With no enabled server left, the same
        // cache entry becomes "false".
        save("er_bizinfo", "{er_bizinfo: [{id: 41, servers: 'ctrip', enable: true}]}", "[{id: 41, servers: 'ctrip', enable: false}]");
        assertEquals("false", load("bos_appcache", "er:trip_flag_isEnableServer").getString("value"));
    }

    @Test
    void fieldMappingIsCheckedAndItsSamplesFormatted() {
        // A plugin written as class#method passes. The params sample is rewritten with a newline
        // and tab indent per key, with key order kept (b before a) and the null value kept.
        OperationResult ok = save("er_fieldmapping", "{}", "[{classforname: 'a.B#c', paramsjson_tag: '{\"b\":1,\"a\":null}',"
                + " fieldmapentry: [{mapstatus: '1', mapprimarykey: true, maptargetfield: 'no', maptype: '1', mapsourcefield: 'id'}]}]");
        assertTrue(ok.isSuccess());
        assertEquals("{\n\t\"b\":1,\n\t\"a\":null\n}", Store.find("er_fieldmapping").get(0).getString("paramsjson_tag"));
        // This row breaks every rule at once. The data sample is an array, the plugin lacks '#',
        // and pageSize is '-1'. Two enabled '(' rows sit beside a disabled ')'. Mapping row 1 has
        // a blank source field, row 2 repeats target 'no' and uses the extended type without its
        // source field, and no row is the primary key.
        OperationResult bad = save("er_fieldmapping", "{}", "[{classforname: 'a.B', datajson_tag: '[1]',"
                + " queryentry: [{querystatus: '1', queryleftbracket: '(', queryfield: 'pageSize', queryvalue: '-1'},"
                + " {querystatus: '1', queryleftbracket: '(', queryfield: 'x'}, {querystatus: '0', queryrightbracket: ')', queryfield: 'x'}],"
                + " fieldmapentry: [{mapstatus: '1', maptargetfield: 'no', maptype: '1', mapsourcefield: ' '},"
                + " {mapstatus: '1', maptargetfield: 'no', maptypeext: '1'}]}]");
        // One message per broken rule, in the order the checks run: samples, plugin, query rows,
        // brackets, field mapping rows, then the primary key. Nothing is stored afterwards.
        assertEquals(Arrays.asList("返回数据报文示例格式只能是为JsonObject。", "请填写插件或插件格式不正确。",
                "第1行，当字段是pageSize时，值请填入整数。", "查询条件配置错误，左右括号不一致。",
                "字段映射第1行，取值方式为源单字段，源单字段的值必填。", "字段映射第2行，目标单字段no重复。",
                "字段映射第2行，取值方式(二开)为源单字段，源单字段(二开)的值必填。", "字段映射未设置主键。"), messages(bad));
        assertTrue(Store.find("er_fieldmapping").isEmpty());
    }

    @Test
    void userGrantIsStampedAndSyncedToEachServer() {
        // The login IP set here is what the save stamps into grantip.
        RequestContext.get().setLoginIP("127.0.0.1");
        // ',ctrip,didi,' yields two servers and 'ctrip' one, so three supplier-user rows are
        // written. Each is keyed as server:userno, for example didi:E1.
        OperationResult ok = save("er_trip_usergrant", "{}", "[{grantuserno: 'E1', grantservers: ',ctrip,didi,'}, {grantuserno: 'E2', grantservers: 'ctrip'}]");
        assertTrue(ok.isSuccess());
        DynamicObject grant = Store.find("er_trip_usergrant").get(0);
        assertEquals("B", grant.getString("billstatus"));
        assertEquals("127.0.0.1", grant.getString("grantip"));
        assertEquals(3, Store.find("tripsupplier_user").size());
        assertEquals("E1", load("tripsupplier_user", "didi:E1").getString("userno"));
        // Seeds E1 on ctrip and E3 on didi, so the new E1/ctrip and E3/didi rows are already
        // granted, and E2 has an empty server list.
        OperationResult bad = save("er_trip_usergrant", "{er_trip_usergrant: [{id: 51, grantuserno: 'E1', grantservers: 'ctrip'}, {id: 52, grantuserno: 'E3', grantservers: 'didi'}]}",
                "[{grantuserno: 'E1', grantservers: 'ctrip'}, {grantuserno: 'E2', grantservers: ''}, {grantuserno: 'E3', grantservers: 'didi'}]");
        // The empty-server message comes before both already-granted messages even though E2 is
        // the middle row, so the empty check runs over the batch first. No supplier users are
        // synced when the save fails.
        assertEquals(Arrays.asList("授权服务商不能为空。", "当前服务商已授权，请重新选择服务商。", "当前服务商已授权，请重新选择服务商。"), messages(bad));
        assertTrue(Store.find("tripsupplier_user").isEmpty());
    }

    @Test
    void corpSubAccountBelongsToOneMainAccount() {
        // The first row repeats M1/S1, which is allowed. The second puts sub account S1 under both
        // M1 and M2, which is refused and is reported against data entity index 1.
        OperationResult result = save("er_corpaccount", "{}", "[{entryentity: [{mainaccountname: 'M1', subaccountname: 'S1'}, {mainaccountname: 'M1', subaccountname: 'S1'}]},"
                + " {entryentity: [{mainaccountname: 'M1', subaccountname: 'S1'}, {mainaccountname: 'M2', subaccountname: 'S1'}]}]");
        assertEquals(Arrays.asList("主账户不同，子账户也必须不同。"), messages(result));
        assertEquals(1, result.getAllErrorInfo().get(0).getDataEntityIndex());
    }

    @Test
    void entrustRefusesOnePersonAndAPairThatExists() {
        String data = "{er_entrustreimburse: [{id: 61, consignor: {id: 11}, trustee: {id: 12}}]}";
        // Seed 61 is 11 to 12. Row 11 to 11 names one person twice, and row 11 to 12 repeats the
        // seed. The reverse pair 12 to 11 is new and is saved, giving 2 stored rows.
        OperationResult result = save("er_entrustreimburse", data, "[{consignor: {id: 11}, trustee: {id: 11}}, {consignor: {id: 11}, trustee: {id: 12}}, {consignor: {id: 12}, trustee: {id: 11}}]");
        assertEquals(Arrays.asList("委托人和受托人相同，无法保存。", "该委托关系已存在，不允许重复。"), messages(result));
        assertEquals(2, Store.find("er_entrustreimburse").size());
        assertTrue(save("er_entrustreimburse", data, "[{id: 61, consignor: {id: 11}, trustee: {id: 12}}]").isSuccess());
    }

    @Test
    void entityTypeIsSaved() {
        assertTrue(save("er_entitytype", "{}", "[{number: 'a'}, {number: 'b'}]").isSuccess());
        assertEquals(2, Store.find("er_entitytype").size());
    }

    /**
     * Builds an image template under the given org with control strategy '5'. It has one entry per
     * tag, each bound to entity meta 'D', which the seeds map to er_dailyreimbursebill.
     */
    private static String tpl(String org, String... tags) {
        StringBuilder rows = new StringBuilder();
        for (String tag : tags) {
            rows.append(rows.length() == 0 ? "" : ", ").append("{entitymeta: {id: 'D'}, condition_tag: ").append(tag).append("}");
        }
        return "{createorg: {id: " + org + "}, ctrlstrategy: '5', print_tpl_entry: [" + rows + "]}";
    }

    /**
     * Wraps the filter rows into a filterRow JSON document and quotes it, so it can sit as a
     * string value inside the lenient JSON.
     */
    private static String cond(String... rows) {
        return "'{\"filterRow\": [" + String.join(", ", rows) + "]}'";
    }

    /**
     * One equals filter with a single value. The logic string is the only part the tests vary
     * besides field and value.
     */
    private static String row(String field, String value, String logic) {
        return "{\"fieldName\": \"" + field + "\", \"compareType\": \"=\", \"value\": [{\"value\": \"" + value + "\"}], \"logic\": \"" + logic + "\"}";
    }

    @Test
    void imageTemplateConditionMayNotRepeatForABill() {
        String a = row("billstatus", "A", "0");
        String c = row("costcompany.number", "C1", "0");
        // Seeds template 71 for org 100 with condition (a, c). The replace inserts the id so the
        // seed counts as an existing record.
        String data = "{bos_entitymeta: [{id: 'D', number: 'er_dailyreimbursebill'}], er_image_tpl: [" + tpl("100", cond(a, c)).replace("{createorg", "{id: 71, createorg") + "]}";
        String msg = "“创建组织”、“控制策略”、“单据”和“条件”的组合值与其他表单重复，请至少修改一项。";
        // Condition (c, a) lists the same filters in another order and is still a duplicate of
        // seed 71, so filter row order does not count.
        assertEquals(Arrays.asList(msg), messages(save("er_image_tpl", data, "[" + tpl("100", cond(c, a)) + "]")));
        // Org 200 does not clash with the seed. The clash is between this template's own two
        // entries, whose null and empty conditions are treated alike.
        assertEquals(Arrays.asList(msg), messages(save("er_image_tpl", data, "[" + tpl("200", "null", "''") + "]")));
        // Changing the second filter's logic to "1" makes the org 100 condition differ from the
        // seed, and org 200 with (a) is new, so both save and 3 rows remain.
        OperationResult ok = save("er_image_tpl", data, "[" + tpl("100", cond(c, row("billstatus", "A", "1"))) + ", " + tpl("200", cond(a)) + "]");
        assertTrue(ok.isSuccess());
        assertEquals(3, Store.find("er_image_tpl").size());
    }

    /**
     * Standards 81 and 82 share area 11 but have levels 91 and 92, and 83 uses area 12. Include
     * record 71 already lists user 5 on standard 82.
     */
    private static final String STANDARDS = "{er_tripstand_accmodation: ["
            + "{id: 81, createorg: {id: 100}, reimburselevel: [{fbasedataid: {id: 91}}], entryentity: [{tripstandardtype: {id: 1}, triparea: {id: 11}, currency: {id: 1}}]},"
            + "{id: 82, createorg: {id: 100}, reimburselevel: [{fbasedataid: {id: 92}}], entryentity: [{tripstandardtype: {id: 1}, triparea: {id: 11}, currency: {id: 1}}]},"
            + "{id: 83, createorg: {id: 100}, reimburselevel: [{fbasedataid: {id: 92}}], entryentity: [{tripstandardtype: {id: 1}, triparea: {id: 12}, currency: {id: 1}}]}],"
            + " er_include_employee: [{id: 71, tripstandard: {id: 82}, sourcebilltype: 'er_tripstand_accmodation', entryentity: [{user: {id: 5}}]}]}";

    private static String include(int standard, String users) {
        return "{tripstandard: {id: " + standard + "}, sourcebilltype: 'er_tripstand_accmodation', entryentity: [" + users + "]}";
    }

    @Test
    void includedEmployeesAreCountedOnTheirStandard() {
        // The standard's includeperson text carries the count of included users: two users give
        // 已添加(2).
        assertTrue(save("er_include_employee", STANDARDS, "[" + include(81, "{user: {id: 6}}, {user: {id: 7}}") + "]").isSuccess());
        assertEquals("已添加(2)", load("er_tripstand_accmodation", 81).getString("includeperson"));
        // Saving an include for 82 with no users sets its text to 未添加 and removes the earlier
        // include record 71 for the same standard.
        assertTrue(save("er_include_employee", STANDARDS, "[" + include(82, "") + "]").isSuccess());
        assertEquals("未添加", load("er_tripstand_accmodation", 82).getString("includeperson"));
        assertNull(load("er_include_employee", 71));
    }

    @Test
    void anEmployeeIsInOneOverlappingStandard() {
        String msg = "不能添加相同的人员。";
        // The same user twice in one include is refused.
        assertEquals(Arrays.asList(msg), messages(save("er_include_employee", STANDARDS, "[" + include(81, "{user: {id: 6}}, {user: {id: 6}}") + "]")));
        // User 5 is already on 82, whose area 11 entry matches 81 despite the other level, so
        // adding user 5 to 81 is refused.
        assertEquals(Arrays.asList(msg), messages(save("er_include_employee", STANDARDS, "[" + include(81, "{user: {id: 5}}") + "]")));
        // Standard 83 shares no area with 82, so user 5 may be added there.
        assertTrue(save("er_include_employee", STANDARDS, "[" + include(83, "{user: {id: 5}}") + "]").isSuccess());
    }

    @Test
    void payeeSaveKeepsOneDefaultAndTidiesTheAccount() {
        // Seed payee 101 is payer 11's default. Bank 501's number starts with 102, matching one
        // logo row, and JRJG00019 is the second logo row.
        String data = "{er_payeer: [{id: 101, isemployee: true, payer: {id: 11}, isdefault: true, payeraccount: '1'}], bos_user: [{id: 11, name: 'Zhang'}],"
                + " bd_bebank: [{id: 501, number: '102100099996'}],"
                + " er_banklogo: [{id: 1, number: '102', logo: 'icbc.png', backgroundimg: 'icbc-bg.png'}, {id: 2, number: 'JRJG00019', logo: 'bank.png', backgroundimg: 'bank-bg.png'}]}";
        // A new default for payer 11 clears the default on 101. The account loses its spaces and
        // tab. The employee row's name is taken from bos_user, replacing 'Z'.
        OperationResult ok = save("er_payeer", data, "[{isemployee: true, payer: {id: 11}, outpayer: 'Z', isdefault: true,"
                + " payeraccount: '6222 0200\t1234 5678', payerbank: {id: 501}}, {isemployee: false, outpayer: 'Acme', isdefault: false, payeraccount: '40001234'}]");
        assertTrue(ok.isSuccess());
        assertFalse(load("er_payeer", 101).getBoolean("isdefault"));
        DynamicObject payee = load("er_payeer", ok.getSuccessPkIds().get(0));
        assertEquals("Zhang", payee.getString("outpayer"));
        assertEquals("6222020012345678", payee.getString("payeraccount"));
        // The cleaned 16 digits are grouped by four for payeraccount01 and reduced to **** plus
        // the last four for payeraccount02.
        assertEquals("6222 0200 1234 5678", payee.getString("payeraccount01"));
        assertEquals("****5678", payee.getString("payeraccount02"));
        assertEquals("icbc.png", payee.getString("banklogo"));
        // The second payee has no bank, and it still gets the background of the JRJG00019 logo
        // row.
        assertEquals("bank-bg.png", load("er_payeer", ok.getSuccessPkIds().get(1)).getString("backgroundimg"));
        // An employee payee with no payer fails as a whole, so only seed 101 remains.
        OperationResult noPayer = save("er_payeer", data, "[{isemployee: true, isdefault: false, payeraccount: '1'}]");
        assertEquals("请填写收款人。", noPayer.getMessage());
        assertEquals(1, Store.find("er_payeer").size());
    }

    @Test
    void onlyTheCreatorDeletesAPayeeInTheFullApp() {
        RequestContext.get().setCurrUserId(1);
        String data = "{er_payeer: [{id: 101, creator: {id: 1}}, {id: 102, creator: {id: 2}, enable: true}]}";
        // With current user 1, payee 101 (creator 1) is deleted and 102 (creator 2) is refused,
        // leaving one row.
        OperationResult result = run("delete", "er_payeer", data, "[{id: 101, creator: {id: 1}}, {id: 102, creator: {id: 2}}]");
        assertEquals(Arrays.asList("当前登录用户非该收款信息的创建者，请联系创建人或管理员。"), messages(result));
        assertEquals(1, Store.find("er_payeer").size());
        // With appnumber ssc this disable runs on the store left by the delete, and it succeeds on
        // 102 even though user 1 did not create it.
        OperateOption option = OperateOption.create();
        option.setVariableValue("appnumber", "ssc");
        assertTrue(OperationServiceHelper.executeOperate("disable", "er_payeer", new Object[]{102}, option).isSuccess());
        assertFalse(load("er_payeer", 102).getBoolean("enable"));
    }

    @Test
    void aPersonsPayeeAccountsDiffer() {
        // Only the second user repeats an account. Its three '1' rows give [1, 1], the two repeats
        // beyond the first, and the empty rows are not counted.
        OperationResult result = save("bos_user", "{}", "[{accountentry: [{payeraccount: '1'}, {payeraccount: '2'}]},"
                + " {accountentry: [{payeraccount: '1'}, {payeraccount: '1'}, {payeraccount: '1'}, {}, {}]}]");
        assertEquals(Arrays.asList("收款信息存在相同的银行账号[1, 1]，请修改。"), messages(result));
    }

    @Test
    void reimburseLevelNameIsUniqueInItsOrg() {
        String data = "{er_reimburselevel: [{id: 91, name: 'L1', createorg: {id: 100}}]}";
        // Name L1 clashes with seed 91 only under org 100, so the org 200 row is saved.
        assertEquals(Arrays.asList("同一组织下，名称不可重复。"), messages(save("er_reimburselevel", data, "[{name: 'L1', createorg: {id: 100}}, {name: 'L1', createorg: {id: 200}}]")));
        assertTrue(save("er_reimburselevel", data, "[{id: 91, name: 'L1', createorg: {id: 100}}]").isSuccess());
    }

    @Test
    void aFunctionIsTriedOneWay() {
        // Combo rows give the display names used in messages. Seed 111 sets function f by org for
        // Org 1.
        String data = "{bos_comboitem: [{id: 1, entity: 'er_trialorg', property: 'function', value: 'f', name: 'Reimburse'},"
                + " {id: 2, entity: 'er_trialorg', property: 'trialstyle', value: '1', name: 'By org'}, {id: 3, entity: 'er_trialorg', property: 'trialstyle', value: '2', name: 'By user'}],"
                + " bos_org: [{id: 100, name: 'Org 1'}], er_trialorg: [{id: 111, function: 'f', trialstyle: '1', entryentity: [{trialorg: {id: 100}}]}]}";
        // The two g rows ask for different trial styles within one batch, and the f row asks for a
        // style other than the stored one. Seed plus one g row gives 2 stored rows.
        OperationResult result = save("er_trialorg", data, "[{function: 'g', trialstyle: '1'}, {function: 'g', trialstyle: '2'}, {function: 'f', trialstyle: '2'}]");
        assertEquals(Arrays.asList("By user，导入设置方式冲突。", "Reimburse已在Org 1设置为By org，当前设置为By user，设置方式冲突。"), messages(result));
        assertEquals(2, Store.find("er_trialorg").size());
    }

    @Test
    void aServiceTypeBindsOneEnabledTripItemOfTheOrg() {
        // Seed 121 binds air and is enabled, 122 binds train but is disabled, and 123 binds
        // nothing.
        String data = "{er_tripexpenseitem: [{id: 121, createorg: {id: 100}, operationtype: ',air,', enable: true},"
                + " {id: 122, createorg: {id: 100}, operationtype: ',train,', enable: false}, {id: 123, createorg: {id: 100}, enable: true}]}";
        // Only row 0 is refused, because its air clashes with enabled item 121. Train alone
        // ignores disabled 122, and org 200 has no items.
        OperationResult result = save("er_tripexpenseitem", data, "[{createorg: {id: 100}, operationtype: 'train,air'},"
                + " {createorg: {id: 100}, operationtype: 'train'}, {createorg: {id: 200}, operationtype: 'air'}]");
        assertEquals(Arrays.asList("每个服务类型只能绑定一个差旅项目。"), messages(result));
        assertEquals(0, result.getAllErrorInfo().get(0).getDataEntityIndex());
    }

    /**
     * Builds an accommodation standard in org 100 for one reimbursement level. The area string
     * supplies its entry rows.
     */
    private static String std(String name, long level, String area) {
        return "{name: '" + name + "', createorg: {id: 100}, reimburselevel: [{fbasedataid: {id: " + level + "}}],"
                + " entryentity: [" + area + "]}";
    }

    @Test
    void accommodationStandardIsUniquePerLevelAndEntry() {
        String area12 = "{tripstandardtype: {id: 1}, triparea: {id: 12}, currency: {id: 1}}";
        // Seed 81 is Hotel A at level 91 with entries (type 1, area 11) and (type 2, area 12).
        // Level 95 is named L95.
        String data = "{er_tripstand_accmodation: [" + std("Hotel A", 91, "{tripstandardtype: {id: 1}, triparea: {id: 11}, currency: {id: 1}},"
                + " {tripstandardtype: {id: 2}, triparea: {id: 12}, currency: {id: 1}}").replace("{name", "{id: 81, name") + "], er_reimburselevel: [{id: 95, name: 'L95'}]}";
        // Rows, in order: Hotel A repeats the name, and Hotel B repeats level 91 with type 1 and
        // area 11. Hotel C repeats its own entry, and Hotel D lacks area and currency. E and F are
        // valid, and F differs from the seed only by type 1 against 2.
        OperationResult result = save("er_tripstand_accmodation", data, "[" + std("Hotel A", 92, area12) + ", "
                + std("Hotel B", 91, "{tripstandardtype: {id: 1}, triparea: {id: 11}, currency: {id: 1}}") + ", "
                + std("Hotel C", 93, area12 + ", " + area12) + ", " + std("Hotel D", 94, "{tripstandardtype: {id: 1}}") + ", " + std("Hotel E", 95, area12) + ", " + std("Hotel F", 91, area12) + "]");
        assertEquals(Arrays.asList("同一组织下，名称不可重复。", "同一公司报销级别、出差地域、标准类型和币种必须唯一。", "分录出差地域、标准类型和币种必须唯一。",
                "出差地域不能为空。", "币种不能为空"), messages(result));
        // Seed, E and F remain. E, the second stored row, has its level names joined into
        // reimburselevelstr.
        assertEquals("L95", Store.find("er_tripstand_accmodation").get(1).getString("reimburselevelstr"));
        assertEquals(3, Store.find("er_tripstand_accmodation").size());
    }

    @Test
    void vehicleStandardCabinsAreReadFromTheirNames() {
        StringBuilder levels = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            levels.append(", {fbasedataid: {id: ").append(200 + i).append("}}");
            names.append(", {id: ").append(200 + i).append(", name: 'Lv").append(i).append("'}");
        }
        // Seed 85 is an air standard for level 91. The loop above made levels 200 to 229, named
        // Lv0 to Lv29.
        String data = "{er_tripstandard_vehicle: [{id: 85, name: 'Air L1', createorg: {id: 100}, standardtype: 'air', cabin: '30', reimburselevel: [{fbasedataid: {id: 91}}]}],"
                + " er_reimburselevel: [" + names.substring(2) + "]}";
        // Air with all 30 levels is saved. Air 2 repeats level 91 with type air, and the bus cabin
        // name is refused.
        OperationResult result = save("er_tripstandard_vehicle", data, "[{name: 'Air', createorg: {id: 100}, standardtype: 'air', cabinstr: '经济舱,经济舱',"
                + " reimburselevel: [" + levels.substring(2) + "]}, {name: 'Air 2', createorg: {id: 100}, standardtype: 'air', cabinstr: '商务舱', reimburselevel: [{fbasedataid: {id: 91}}]},"
                + " {name: 'Bus', createorg: {id: 100}, standardtype: 'bus', cabinstr: '坐席', reimburselevel: []}]");
        assertEquals(Arrays.asList("同一公司报销级别、标准类型不能重复。", "舱位数据不正确，请检查后重新保存。"), messages(result));
        DynamicObject saved = Store.find("er_tripstandard_vehicle").get(1);
        // The cabin names of the Air row are turned into the stored cabin code '30'.
        assertEquals("30", saved.getString("cabin"));
        // The 30 joined level names run past 100 characters, so the text is cut to exactly 100,
        // including the trailing '...'.
        assertEquals(100, saved.getString("reimburselevelstr").length());
        assertTrue(saved.getString("reimburselevelstr").endsWith("..."));
    }

    @Test
    void presetVehicleTypesAreNotDeleted() {
        // Seeds by hand rather than through run because delete takes ids, not entity JSON.
        Store.clear();
        JsonData.store(JSON.parseObject("{er_tripvehicletype: [{id: 1502916474564575232}, {id: 131}]}"));
        // Both ids are deleted together. The large preset id is refused and 131 is removed,
        // leaving one row.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "er_tripvehicletype", new Object[]{131L, 1502916474564575232L}, OperateOption.create());
        assertEquals(Arrays.asList("预置数据不可删除。"), messages(result));
        assertEquals(1, Store.find("er_tripvehicletype").size());
        assertNull(load("er_tripvehicletype", 131));
    }

    @Test
    void everyImageTemplateOfABatchIsChecked() {
        String a = row("billstatus", "A", "0");
        // Seed 71 is org 100 with condition (a).
        String data = "{bos_entitymeta: [{id: 'D', number: 'er_dailyreimbursebill'}], er_image_tpl: [" + tpl("100", cond(a)).replace("{createorg", "{id: 71, createorg") + "]}";
        // The first row (org 200) is new. The second repeats the seed, and its reported index of 1
        // shows that checking goes on past the first row of the batch.
        OperationResult result = save("er_image_tpl", data, "[" + tpl("200", cond(a)) + ", " + tpl("100", cond(a)) + "]");
        assertEquals(Arrays.asList("“创建组织”、“控制策略”、“单据”和“条件”的组合值与其他表单重复，请至少修改一项。"), messages(result));
        assertEquals(1, result.getAllErrorInfo().get(0).getDataEntityIndex());
    }
}
