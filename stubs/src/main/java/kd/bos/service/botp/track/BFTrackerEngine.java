// Stand-in for the host platform's source/target bill tracking: records in "botp_bfrelation" which source
// bills a bill was drawn from, read from the bill's link entries ("<entry>_lk" rows).
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerEngine {

    private final MainEntityType entityType;
    private final List<DynamicObject> relations = new ArrayList<>();
    private final List<Object> targetIds = new ArrayList<>();

    public BFTrackerEngine(MainEntityType entityType, BFTrackerOpType opType, Map<String, Object> operateMeta, OperationContext context) {
        this.entityType = entityType;
    }

    public void preparePropertys(List<String> fieldKeys) {
        fieldKeys.add("billhead_lk");
    }

    /** Reads the links of each bill into relation records. */
    public void execute(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            targetIds.add(bill.getPkValue());
            for (Map.Entry<String, Object> e : bill.values().entrySet()) {
                if (e.getKey().endsWith("_lk") && e.getValue() instanceof DynamicObjectCollection) {
                    for (DynamicObject link : (DynamicObjectCollection) e.getValue()) {
                        DynamicObject relation = new DynamicObject(Store.type("botp_bfrelation"));
                        relation.set("sbillid", link.get(e.getKey() + "_sbillid"));
                        relation.set("stableid", link.get(e.getKey() + "_stableid"));
                        relation.set("tentity", entityType.getName());
                        relation.set("tbillid", bill.getPkValue());
                        relations.add(relation);
                    }
                }
            }
        }
    }

    /** Drops the relations stored earlier for these bills. */
    public void saveBeforeTrans() {
        DeleteServiceHelper.delete("botp_bfrelation", new QFilter[]{new QFilter("tentity", "=", entityType.getName()),
                new QFilter("tbillid", "in", targetIds)});
    }

    public void saveTrans() {
        Store.save(relations.toArray(new DynamicObject[0]));
    }

    public void saveAfterTrans() {
        relations.clear();
        targetIds.clear();
    }
}
