package kd.fi.er.business.ext.enums;

/**
 * 费用扩展点
 */
public enum ErExtcaseEnum {
    ER_EXTCASE_AMOUNTCT, ER_EXTCASE_TRIPSTANDARDCTL
}
