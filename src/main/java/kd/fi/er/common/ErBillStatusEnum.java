package kd.fi.er.common;

/**
 * 单据状态：A 暂存，B 已提交，C 审核中，D 已收款/待付款前状态，E 审核通过，F 已驳回，G 已付款/已收款，H 已废弃，I 已关闭
 */
public enum ErBillStatusEnum {
    A, B, C, D, E, F, G, H, I
}
