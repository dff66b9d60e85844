/*
 * Lists the reimbursement bill types, each with the entity number that identifies that bill's
 * entity; getEntityNumber returns that code, e.g. TRIPREQBILL gives er_tripreqbill.
 */
package kd.fi.er.common;

/**
 * 报销单据实体类型，各带其实体编码
 */
public enum EntityTypeEnum {
    DAILYAPPLYBILL("er_dailyapplybill"),
    DAILYLOANBILL("er_dailyloanbill"),
    DAILYREIMBURSEBILL("er_dailyreimbursebill"),
    PUBLICREIMBURSEBILL("er_publicreimbursebill"),
    REIMCTLAPPLYBILL("er_reimctlapplybill"),
    TRIPREIMBURSEBILL("er_tripreimbursebill"),
    TRIPREQBILL("er_tripreqbill");

    private final String entityNumber;

    EntityTypeEnum(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
