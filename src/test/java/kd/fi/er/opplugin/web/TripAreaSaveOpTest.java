/*
 * Runs the er_triparea save operation against an in-memory store. setUp seeds one area, North, in
 * org 100 with city 509 and no date rows. Each test turns a new area from JSON into unsaved entity
 * objects through save, then checks the operation result, the first error messages and how many
 * areas the store holds. The refusals cover a name already used in the same org, a city listed
 * twice in one area, a city that already belongs to North, and date rows that overlap or name a
 * day that the month does not have.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class TripAreaSaveOpTest {

    @BeforeEach
    void setUp() {
        // Clearing before seeding leaves exactly one stored area at the start of every test. The
        // counts asserted later (two after a good save, one after a refusal) therefore hold
        // whatever order the tests run in.
        Store.clear();
        JsonData.store(JSON.parseObject("{\"er_triparea\": [{\"id\": 11, \"name\": \"North\", \"createorg\": {\"id\": 100},"
                + " \"entryentity\": [{\"city\": {\"id\": 509}}], \"dateentry\": []}]}"));
    }

    /**
     * The area text is spliced in raw and wrapped in brackets, so it must be one JSON object.
     * JsonData.toObjects then gets a one-element array and builds objects that are not stored
     * until save succeeds.
     */
    private OperationResult save(String area) {
        return OperationServiceHelper.executeOperate("save", "er_triparea",
                JsonData.toObjects("er_triparea", JSON.parseArray("[" + area + "]")), OperateOption.create());
    }

    @Test
    void goodAreaIsSaved() {
        // The two date rows run from months 1 to 6 and from months 7 to 12. They touch at the
        // half-year but share no day, and city 501 is unused, so every rule passes.
        OperationResult result = save("{\"name\": \"South\", \"createorg\": {\"id\": 100}, \"entryentity\": [{\"city\": {\"id\": 501}}],"
                + " \"dateentry\": [{\"startmonth\": \"1\", \"startday\": \"1\", \"endmonth\": \"6\", \"endday\": \"30\"},"
                + " {\"startmonth\": \"7\", \"startday\": \"1\", \"endmonth\": \"12\", \"endday\": \"31\"}]}");
        assertTrue(result.isSuccess());
        assertEquals(2, Store.find("er_triparea").size());
    }

    @Test
    void sameNameInTheOrgIsRefused() {
        // Only the name clashes with the seeded North under createorg 100. The empty city and date
        // lists keep the other rules from adding messages.
        OperationResult result = save("{\"name\": \"North\", \"createorg\": {\"id\": 100}, \"entryentity\": [], \"dateentry\": []}");
        assertFalse(result.isSuccess());
        assertEquals("同一组织不能创建相同名称的出差地域。", result.getAllErrorInfo().get(0).getMessage());
        // The count staying at one shows that a refused save stores nothing.
        assertEquals(1, Store.find("er_triparea").size());
    }

    @Test
    void cityOnTwoRowsOrInAnotherAreaIsRefused() {
        // City 501 appears on two rows of the same area, which gives the first duplicate-city
        // message.
        OperationResult twice = save("{\"name\": \"South\", \"createorg\": {\"id\": 100},"
                + " \"entryentity\": [{\"city\": {\"id\": 501}}, {\"city\": {\"id\": 501}}], \"dateentry\": []}");
        assertEquals("城市重复", twice.getAllErrorInfo().get(0).getMessage());
        // City 509 is already on the seeded North, so the message differs from the in-area
        // duplicate one.
        OperationResult taken = save("{\"name\": \"South\", \"createorg\": {\"id\": 100}, \"entryentity\": [{\"city\": {\"id\": 509}}], \"dateentry\": []}");
        assertEquals("城市重复！！", taken.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void dateRowsAreChecked() {
        // Row 1 ends on day 30 of month 6 and row 2 starts on day 1 of month 6, so both rows cover
        // most of June and the message names rows 1 and 2.
        OperationResult overlap = save("{\"name\": \"South\", \"createorg\": {\"id\": 100}, \"entryentity\": [],"
                + " \"dateentry\": [{\"startmonth\": \"1\", \"startday\": \"1\", \"endmonth\": \"6\", \"endday\": \"30\"},"
                + " {\"startmonth\": \"6\", \"startday\": \"1\", \"endmonth\": \"12\", \"endday\": \"31\"}]}");
        assertEquals("第1与第2行时间冲突，请重新编辑。", overlap.getAllErrorInfo().get(0).getMessage());
        // One row yields two errors: start day 31 in month 4, which has only 30 days, and end day
        // 30 in month 2, which is over the cap of 29. The start-day message is expected first.
        OperationResult noDay = save("{\"name\": \"South\", \"createorg\": {\"id\": 100}, \"entryentity\": [],"
                + " \"dateentry\": [{\"startmonth\": \"4\", \"startday\": \"31\", \"endmonth\": \"2\", \"endday\": \"30\"}]}");
        assertEquals("第1行月份不存在31号，请重新编辑。", noDay.getAllErrorInfo().get(0).getMessage());
        assertEquals("第1行2月最多只能选择到29号，请重新编辑。", noDay.getAllErrorInfo().get(1).getMessage());
    }
}
