package kd.fi.er.common.sysparam;

/**
 * 项目预算单位的显示方式
 */
public enum UnitShowTypeEnum {
    /** 单头显示 */
    HEAD
}
