/*
 * Fills the buyer and seller part of a pool record. Organisations go in as Long ids, under keys
 * without the Id suffix; names and tax numbers go in as Strings.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 账单池的购销方（字段名到值）
 */
public class PoolSellerPurchaserModel extends PoolModel {

    public void setBuyerOrgId(Long value) {
        set("buyerorg", value);
    }

    public void setBuyerOrgName(String value) {
        set("buyerorgname", value);
    }

    public void setBuyerTaxNo(String value) {
        set("buyertaxno", value);
    }

    public void setSellerOrgId(Long value) {
        set("sellerorg", value);
    }

    public void setMakeOutCompName(String value) {
        set("makeoutcompname", value);
    }

    public void setSalerTaxNo_h(String value) {
        set("salertaxno_h", value);
    }
}
