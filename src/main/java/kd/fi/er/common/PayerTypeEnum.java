package kd.fi.er.common;

/**
 * 收款人类型，各带其基础资料实体编码（收款信息的 payertype 取此编码）
 */
public enum PayerTypeEnum {
    CASORG("bos_org"),
    CUSTOMER("bd_customer"),
    PAYER("er_payeer"),
    SUPPLIER("bd_supplier");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** 实体编码对应的收款人类型，没有时为 null */
    public static PayerTypeEnum getValue(String type) {
        for (PayerTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
