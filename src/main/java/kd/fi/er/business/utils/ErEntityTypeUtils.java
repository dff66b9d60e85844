package kd.fi.er.business.utils;

/**
 * 按实体编码判断单据类型
 */
public class ErEntityTypeUtils {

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
}
