// Stand-in for the host platform's org service over the stored bos_org records: an org's parent is "parent",
// a company has "iscompany" set.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import java.util.LinkedHashMap;

public class OrgUnitServiceHelper {

    /** The company that an org (given by id, or by number as text) belongs to: itself or its nearest parent company. */
    public static Map<String, Object> getCompanyfromOrg(Object org) {
        List<DynamicObject> found = Store.find("bos_org", org instanceof String ? new QFilter("number", "=", org) : new QFilter("id", "=", org));
        DynamicObject current = found.isEmpty() ? null : found.get(0);
        while (current != null && !current.getBoolean("iscompany")) {
            Object parent = DynamicObject.refId(current.get("parent"));
            current = parent == null ? null : Store.load("bos_org", parent);
        }
        if (current == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        company.put("id", current.getPkValue());
        company.put("number", current.getString("number"));
        company.put("name", current.getString("name"));
        return company;
    }

    /** The ids of the orgs below the given ones, at any depth, with the given ones when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = orgIds;
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject child : Store.find("bos_org", new QFilter("parent", "in", level))) {
                next.add((Long) child.getPkValue());
            }
            result.addAll(next);
            level = next;
        }
        return result;
    }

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
