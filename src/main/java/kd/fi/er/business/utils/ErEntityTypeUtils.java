package kd.fi.er.business.utils;

/**
 * 单据实体类型
 */
public class ErEntityTypeUtils {

    public static boolean isCheckingpayBill(String entity) {
        return "er_checkingpaybill".equals(entity);
    }

    public static boolean isRepaymentBill(String entity) {
        return "er_repaymentbill".equals(entity);
    }

    public static boolean isTripReimburseBill(String entity) {
        return "er_tripreimbursebill".equals(entity);
    }

    public static boolean isTripReqBill(String entity) {
        return "er_tripreqbill".equals(entity);
    }
}
