package kd.fi.er.common;

/**
 * 收款人类型：取值为其基础资料的实体
 */
public enum PayerTypeEnum {
    CASORG("bos_org"), PAYER("er_payeer");

    private final String value;

    PayerTypeEnum(String value) {
        this.value = value;
    }

    public static PayerTypeEnum getValue(String value) {
        for (PayerTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
