// Stand-in for the host platform's org unit service: the org tree of a view is the "bos_org_structure"
// records (org, parent, view) in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** For each org, the orgs under it in the view, at any depth (and itself when includeSelf). */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            List<Long> subs = new ArrayList<>();
            if (includeSelf) {
                subs.add(orgId);
            }
            for (int i = includeSelf ? 0 : -1; i < subs.size(); i++) {
                Long parent = i < 0 ? orgId : subs.get(i);
                for (DynamicObject node : Store.find("bos_org_structure", new QFilter("parent", "=", parent), new QFilter("view", "=", viewId))) {
                    subs.add(node.getLong("org.id"));
                }
            }
            result.put(orgId, subs);
        }
        return result;
    }
}
