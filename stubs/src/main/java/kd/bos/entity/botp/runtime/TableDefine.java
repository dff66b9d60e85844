// Stand-in for the host platform's table definition of an entity; the stand-in numbers a table by its entity number.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityKey() {
        return entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getTableId() {
        return (long) Math.abs(entityNumber.hashCode());
    }
}
