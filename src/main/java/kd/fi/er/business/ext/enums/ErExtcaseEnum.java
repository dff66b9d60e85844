package kd.fi.er.business.ext.enums;

/** 扩展点 */
public enum ErExtcaseEnum {
    /** 额度控制：返回 false 时不做额度校验 */
    ER_EXTCASE_AMOUNTCT("er.extcase.amountctl");

    private final String value;

    ErExtcaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
