/*
 * Manages payee accounts (er_payeer) and their display. It finds or demotes a payer's other
 * default accounts, apart from one excluded id, and formats account numbers two ways. It also
 * reads bank logo rows by bank number, and clears or reads limit-related values on a bill.
 */
package kd.fi.er.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.HashMap;
import java.util.Map;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 收款人服务
 */
public class PayeeServiceHelper {

    /**
     * 该职员除指定收款信息外的默认收款信息
     */
    public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerId, long exceptAccountId, boolean fromCache) {
        // Arrays.asList gives a fixed-size view of the loaded array, so callers cannot add or
        // remove entries.
        return Arrays.asList(BusinessDataServiceHelper.load("er_payeer", "id,payer,isdefault",
                new QFilter[]{new QFilter("payer", "=", payerId), new QFilter("isdefault", "=", true),
                        new QFilter("id", "!=", exceptAccountId)}));
    }

    /**
     * 收款人的其他默认收款信息改为非默认
     */
    public static void changeIsDefaultPayers(Long payerId, Object pk) {
        // Only isdefault is loaded, because that is the one field changed and saved below. The
        // account pk is excluded so it keeps its flag.
        DynamicObject[] others = BusinessDataServiceHelper.load("er_payeer", "isdefault", new QFilter[]{
                new QFilter("payer", "=", payerId), new QFilter("isdefault", "=", true), new QFilter("id", "!=", pk)});
        for (DynamicObject other : others) {
            other.set("isdefault", false);
        }
        // All demoted rows are saved in one call. When no other default exists, an empty array is
        // passed.
        SaveServiceHelper.save(others);
    }

    /**
     * 账号的各种写法：payeraccount01 每四位空一格，payeraccount02 只露后四位
     */
    public static Map<String, String> getAllTypePayerAccount(String account) {
        Map<String, String> result = new HashMap<>();
        // Inserts a space after every four characters that still have something after them.
        // "1234567890" becomes "1234 5678 90" and "12345678" becomes "1234 5678", with no trailing
        // space.
        result.put("payeraccount01", account.replaceAll("(.{4})(?=.)", "$1 "));
        // Accounts of four characters or fewer come back unmasked. "1234567890" gives "****7890".
        result.put("payeraccount02", account.length() > 4 ? "****" + account.substring(account.length() - 4) : account);
        return result;
    }

    /**
     * 银行图标：按银行编码取 er_banklogo 的 logo、backgroundimg，没有则为空
     */
    public static Map<String, String> getPayerBankPicUrl(String bankNumber) {
        Map<String, String> result = new HashMap<>();
        DynamicObject pic = QueryServiceHelper.queryOne("er_banklogo", "logo,backgroundimg",
                new QFilter[]{new QFilter("number", "=", bankNumber)});
        // With no logo row the map stays empty instead of holding null values.
        if (pic != null) {
            result.put("logo", pic.getString("logo"));
            result.put("backgroundimg", pic.getString("backgroundimg"));
        }
        return result;
    }

    /** 清空单据上的限额标记 */
    public static void clearLimitInfo(DynamicObject bill) {
        // The property check lets the method run on bill types that have no limitinfo field.
        if (bill.containsProperty("limitinfo")) {
            bill.set("limitinfo", "");
        }
    }

    /** 单据公司是否启用了收款额度存储（参数 storagelimits） */
    public static boolean storageLimits(DynamicObject bill) {
        Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(bill.get("company")), "storagelimits");
        // Only "true" in any case or "1" counts as on. A null or any other value counts as off.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
