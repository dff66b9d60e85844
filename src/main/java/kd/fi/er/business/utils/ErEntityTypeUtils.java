package kd.fi.er.business.utils;

/** 按实体编码判断单据种类 */
public class ErEntityTypeUtils {

    public static boolean isDailyReimburseBill(String entityName) {
        return "er_dailyreimbursebill".equals(entityName);
    }

    public static boolean isPublicReimburseBill(String entityName) {
        return "er_publicreimbursebill".equals(entityName);
    }
}
