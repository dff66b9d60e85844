// Stand-in for the host platform's table definition of an entity in bill tracking.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final String entityKey;

    public TableDefine(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
