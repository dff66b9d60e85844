// Stand-in for the host platform's org field: it shows the orgs of one org view.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgProp extends DynamicProperty {

    private final String orgViewId;

    public OrgProp(String name, String orgViewId) {
        super(name);
        this.orgViewId = orgViewId;
    }

    public OrgViewScheme getOrgViewScheme() {
        return new OrgViewScheme(orgViewId);
    }

    public static class OrgViewScheme {

        private final String id;

        OrgViewScheme(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
