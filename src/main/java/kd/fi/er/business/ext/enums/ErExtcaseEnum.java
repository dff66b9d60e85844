/*
 * Extension point keys. Each constant carries the configuration key under which its implementation
 * classes are registered.
 */
package kd.fi.er.business.ext.enums;

/** 扩展点 */
public enum ErExtcaseEnum {
    /** 额度控制：返回 false 时不做额度校验 */
    ER_EXTCASE_AMOUNTCT("er.extcase.amountctl"),
    /** 差旅标准控制：返回 false 时不做差旅标准校验 */
    ER_EXTCASE_TRIPSTANDARDCTL("er.extcase.tripstandardctl");

    private final String value;

    ErExtcaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
