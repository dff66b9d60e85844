/*
 * Links each payee kind to the entity number its records come from.
 */
package kd.fi.er.common;

/**
 * 收款人类型，值为收款人所在的实体编码
 */
public enum PayerTypeEnum {
    PAYER("er_payeer"),
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer"),
    CASORG("bos_org");



    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Reverse lookup by entity number; null or unmatched input returns null rather than throwing.
     */
    public static PayerTypeEnum getValue(String type) {
        for (PayerTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
