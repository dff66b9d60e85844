/*
 * Fills one relation group of a pool record. Here the related bill id is a String, while the
 * related entry id is a Long.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 账单池关联的单据与发票分录（字段名到值）
 */
public class PoolRelationModel extends PoolModel {

    public void setRelBillId(String value) {
        set("relbillid", value);
    }

    public void setRelbills(String value) {
        set("relbills", value);
    }

    public void setEntityId(String value) {
        set("entityid", value);
    }

    public void setRelEntryId(Long value) {
        set("relentryid", value);
    }
}
