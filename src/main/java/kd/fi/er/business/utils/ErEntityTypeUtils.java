/*
 * Classifies an entity number as one of the expense bill types. getEntityType scans EntityTypeEnum
 * for the constant with that number, and isDailyApplyBill is the only check built on it. All other
 * checks compare against a fixed entity number.
 */
package kd.fi.er.business.utils;

import kd.fi.er.common.EntityTypeEnum;

/**
 * 按实体编码判断单据类型
 */
public class ErEntityTypeUtils {

    /**
     * Putting the literal first in equals makes null input return false rather than throw; every
     * literal check here follows this form.
     */
    public static boolean isDailyLoanBill(String entityName) {
        return "er_dailyloanbill".equals(entityName);
    }

    public static boolean isDailyReimburseBill(String entityName) {
        return "er_dailyreimbursebill".equals(entityName);
    }

    public static boolean isPublicReimburseBill(String entityName) {
        return "er_publicreimbursebill".equals(entityName);
    }

    public static boolean isRepaymentBill(String entityName) {
        return "er_repaymentbill".equals(entityName);
    }

    public static boolean isTripReimburseBill(String entityName) {
        return "er_tripreimbursebill".equals(entityName);
    }

    public static boolean isTripReqBill(String entityName) {
        return "er_tripreqbill".equals(entityName);
    }

    public static boolean isCheckingpayBill(String entity) {
        return "er_checkingpaybill".equals(entity);
    }

    /** 实体编码对应的单据类型，不是报销单据时为 null */
    public static EntityTypeEnum getEntityType(String entityNumber) {
        // A linear scan in declaration order; if two constants shared a number, the first would
        // win.
        for (EntityTypeEnum type : EntityTypeEnum.values()) {
            if (type.getEntityNumber().equals(entityNumber)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isApplyPayBill(String entityNumber) {
        return "er_applypaybill".equals(entityNumber);
    }

    public static boolean isApplyProjectBill(String entityNumber) {
        return "er_applyprojectbill".equals(entityNumber);
    }


    public static boolean isContractBill(String entityNumber) {
        return "er_contractbill".equals(entityNumber);
    }

    public static boolean isCostEstimateBill(String entityNumber) {
        return "er_costestimatebill".equals(entityNumber);
    }

    public static boolean isDailyApplyBill(String entityNumber) {
        // Compares enum constants by identity, so a number with no constant maps to null and
        // therefore to false.
        return getEntityType(entityNumber) == EntityTypeEnum.DAILYAPPLYBILL;
    }

    public static boolean isDailyVehicleBill(String entityNumber) {
        return "er_dailyvehiclebill".equals(entityNumber);
    }

    public static boolean isPrePayBill(String entityNumber) {
        return "er_prepaybill".equals(entityNumber);
    }

    public static boolean isShareBill(String entityNumber) {
        return "er_expensesharebill".equals(entityNumber);
    }

    public static boolean isWithholdingBill(String entityNumber) {
        return "er_withholdingbill".equals(entityNumber);
    }
}
