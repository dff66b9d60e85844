/*
 * Bill status codes, each a bare single-letter constant carrying no data.
 */
package kd.fi.er.common;

/**
 * 单据状态
 */
public enum ErBillStatusEnum {
    A,
    B,
    C,
    D,
    E,
    G,
    H,
    I,
    F;

}
