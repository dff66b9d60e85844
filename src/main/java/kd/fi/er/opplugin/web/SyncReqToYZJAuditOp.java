/*
 * When a given sch_schedule record exists and is enabled, builds sync records for each audited
 * bill. It first saves DELETE copies of the bill's latest batch of PASS rows in er_syntripreq. It
 * then saves one er_syntripentry row per trip entry and PASS er_syntripreq rows for the travelers,
 * whose entryid holds the ids of their trip entries. buildDeleteDyn and buildsyntripreqDyn are
 * static, so the unaudit plugin reuses them. Rows are written with synstate "no"; this code does
 * not transmit them.
 */
package kd.fi.er.opplugin.web;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SyncReqToYZJAuditOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(SyncReqToYZJAuditOp.class);
    public static final String SCHEDULE_ENTITY_ID = "sch_schedule";

    /**
     * Loads the schedule record by a fixed id and returns null when it is absent. Both sync
     * plugins treat null as "do nothing".
     */
    public static DynamicObject getScheduleDO() {
        return BusinessDataServiceHelper.loadSingle(SCHEDULE_ENTITY_ID, new QFilter[]{new QFilter("id", "=", "3IGQX4KNN==G")});
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("multitravelers");
        fieldKeys.add("travelers");
        fieldKeys.add("changetime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The sync is skipped entirely when the schedule is missing or its status is false.
        DynamicObject scheduleDO = getScheduleDO();
        if (scheduleDO == null) {
            return;
        }
        boolean isenable = scheduleDO.getBoolean("status");
        if (!isenable) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            String billno = bill.getString("billno");

            // The DELETE rows for the previous PASS batch are saved before any new rows are built.
            ArrayList<DynamicObject> deleteDyns = buildDeleteDyn(billno, new Date());
            SaveServiceHelper.save(deleteDyns.toArray(new DynamicObject[0]));
            ArrayList<DynamicObject> tripentryDyns = new ArrayList<>();
            ArrayList<DynamicObject> formInfoDyns = new ArrayList<>();
            Map<String, DynamicObject> allformInfos = new HashMap<>();
            DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");
            // Ids are generated in one batch sized to the number of trip entries. The counter i
            // hands each entry its own id, which is then also written into traveler rows before
            // anything is saved.
            long[] longs = ORM.create().genLongIds("er_syntripentry", tripentries.size());
            int i = 0;
            // One timestamp is shared by every row built for this bill. buildDeleteDyn later
            // relies on this to pick out the whole batch.
            Date createDate = new Date();
            for (DynamicObject tripentry : tripentries) {
                Object startdate = tripentry.get("startdate");
                Timestamp enddate;
                // The end date can arrive as a Date or a Timestamp. It is normalized to a
                // Timestamp so that getNanos is available for the midnight check.
                if (tripentry.get("enddate") instanceof Date) {
                    enddate = new Timestamp(((Date)tripentry.get("enddate")).getTime());
                } else {
                    enddate = (Timestamp) tripentry.get("enddate");
                }
                DynamicObject to = (DynamicObject) tripentry.get("to");
                DynamicObject tripentrydyn = BusinessDataServiceHelper.newDynamicObject("er_syntripentry");
                tripentrydyn.set("startdate", startdate);
                // 结束日期只有日期部分时，取当天最后一毫秒
                if (enddate.getHours() == 0 && enddate.getMinutes() == 0 && enddate.getSeconds() == 0 &&
                        enddate.getNanos() == 0) {
                    // A midnight end time plus 86,400,000 ms minus 1 ms gives 23:59:59.999 on the
                    // same day.
                    tripentrydyn.set("enddate", new Timestamp(enddate.getTime() + 86400000L - 1L));
                } else {
                    tripentrydyn.set("enddate", enddate);
                }
                // City name and number come from the to base data of the trip entry.
                tripentrydyn.set("cityname", to.get("name"));
                tripentrydyn.set("citynumber", to.get("number"));
                tripentrydyn.set("createtime", createDate);
                Long tripentryid = Long.valueOf(longs[i]);
                i++;
                tripentrydyn.set("id", tripentryid);
                tripentryDyns.add(tripentrydyn);
                DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                Map<String, DynamicObject> currformInfos = new HashMap<>();
                for (DynamicObject traveler : travelers) {
                    DynamicObject user = (DynamicObject) traveler.get("fbasedataid");
                    String useropenid = user.getString("useropenid");
                    String userNumber = user.getString("number");
                    // Each identifier falls back to the other. A number "E01" with a blank openid
                    // yields "E01" for both; if both are blank, both stay blank.
                    if (StringUtils.isBlank(userNumber)) {
                        userNumber = useropenid;
                    }
                    if (StringUtils.isBlank(useropenid)) {
                        useropenid = userNumber;
                    }
                    // A traveler already seen in an earlier trip entry gets this entry's id
                    // appended, for example "101" becomes "101,102". Update is called on that same
                    // object instead of adding a new row.
                    if (allformInfos.containsKey(useropenid)) {
                        DynamicObject formInfo = allformInfos.get(useropenid);
                        formInfo.set("entryid", formInfo.get("entryid").toString() + "," + tripentryid);
                        SaveServiceHelper.update(new DynamicObject[]{formInfo});
                        currformInfos.put(useropenid, formInfo);
                    } else {
                        // A new PASS row's datano is the bill number, a hyphen and the user
                        // number. Its travelerid is the openid, and its create and modify times
                        // are the shared timestamp.
                        formInfoDyns.add(buildsyntripreqDyn(billno, billno + "-" + userNumber, useropenid, "PASS", "no", createDate, createDate, tripentryid.toString()));
                    }
                }

                // Every row built so far for the bill is keyed by travelerid. When two rows share
                // a key, the later one (v2) wins, and the result is merged into the running map
                // that is checked for later trip entries.
                currformInfos.putAll(formInfoDyns.stream().collect(Collectors.toMap(formInfo1 -> formInfo1.get("travelerid").toString(),formInfo1->formInfo1,(v1,v2) -> v2)));

                allformInfos.putAll(currformInfos);
            }
            // Trip entry rows and traveler rows are saved in two batches once all trip entries of
            // the bill are processed.
            SaveServiceHelper.save(tripentryDyns.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(formInfoDyns.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Queries the bill's PASS rows and keeps those sharing the greatest createtime, which is the
     * batch written by the latest audit. It returns an empty list when there are none. For each
     * kept row it builds an unsaved DELETE row copying datano, travelerid and entryid, stamped
     * with the given date.
     */
    protected static ArrayList<DynamicObject> buildDeleteDyn(String billno, Date date) {
        ArrayList<DynamicObject> deletes = new ArrayList<>();
        DynamicObjectCollection CreateFormInfosByBillno = QueryServiceHelper.query("er_syntripreq", "", new QFilter[]{
                new QFilter("billno", "=", billno), new QFilter("optype", "=", "PASS")});

        if (CreateFormInfosByBillno.size() == 0) {
            return deletes;
        }
        //筛选创建时间最新的记录
        Optional<DynamicObject> optional = CreateFormInfosByBillno.stream().max(Comparator.comparing(r -> r.getDate("createtime")));
        Date maxDate = optional.map(dynamicObject1 -> new Date(dynamicObject1.getDate("createtime").getTime())).orElse(null);
        // Equality with the maximum picks the whole batch. For example, with createtimes T1, T1,
        // T2 where T2 is later, only the T2 rows are kept.
        List<DynamicObject> latestCreateFormInfosByBillno = CreateFormInfosByBillno.stream().filter(v -> v.getDate("createtime").compareTo(maxDate) == 0).collect(Collectors.toList());
        for (DynamicObject dynamicObject : latestCreateFormInfosByBillno) {
            String datano = (String) dynamicObject.get("datano");
            String travelerid = (String) dynamicObject.get("travelerid");
            String entryid = (String) dynamicObject.get("entryid");
            deletes.add(buildsyntripreqDyn(billno, datano, travelerid, "DELETE", "no", date, date, entryid));
        }
        return deletes;
    }

    /**
     * Builds an unsaved er_syntripreq object from the arguments, storing openId as travelerid and
     * tripentryid as entryid. Callers save the result themselves.
     */
    protected static DynamicObject buildsyntripreqDyn(String tripreqbillno, String datano, String openId, String optype, String synstate, Date createtime, Date modifytime, String tripentryid) {
        DynamicObject formInfo = BusinessDataServiceHelper.newDynamicObject("er_syntripreq");
        formInfo.set("billno", tripreqbillno);
        formInfo.set("datano", datano);
        formInfo.set("travelerid", openId);
        formInfo.set("optype", optype);
        formInfo.set("synstate", synstate);
        formInfo.set("createtime", createtime);
        formInfo.set("modifytime", modifytime);
        formInfo.set("entryid", tripentryid);
        return formInfo;
    }
}
