// Stand-in for the host platform's table definition of a bill in source/target tracking.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityKey() {
        return entityNumber;
    }
}
