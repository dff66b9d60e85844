// Stand-in for the host platform's mapping of an import template to the entity it fills. The stand-in's
// templates name no entries and no columns, so no column is marked as must-input.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class ImportEntityMapping {

    private final MainEntityType entityType;

    public ImportEntityMapping(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return new HashMap<>();
    }

    public Map<String, ColInfo> getCols() {
        return new HashMap<>();
    }

    public static class ColInfo {

        public boolean isMustInput() {
            return false;
        }
    }
}
