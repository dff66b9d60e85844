/*
 * Shared helpers for background bill data checks. They cover the fields the amount checks read, a
 * runner that applies one check to a bill, and a switch that reads whether a named check runs.
 */
package kd.fi.er.business.task.datacheck.util;

import java.util.Collection;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 单据数据检查公共方法
 */
public class ErDataCheckUtil {

    /** 金额检查读取的字段 */
    public static void addPreparePropertys(Collection<String> fields) {
        fields.add("company");
        fields.add("billstatus");
        fields.add("reimburseamount");
        fields.add("amount");
        fields.add("expenseentryentity.currexpenseamount");
        fields.add("tripentry.tripamount");
        fields.add("tripentry.entryentity.entryamount");
        fields.add("approveamount");
        fields.add("payamount");
        fields.add("encashamount");
        fields.add("accountentry.receiveamount");
    }

    /** 执行一条检查，返回其错误信息 */
    @SuppressWarnings("unchecked")
    public static String assertCondition(DynamicObject bill, Function validator) {
        // The result is cast to String, so a check must return a String or null; anything else
        // throws ClassCastException.
        return (String) validator.apply(bill);
    }

    /** 检查默认执行；标准配置 datacheck.检查名 有值时按其真假 */
    public static boolean whetherExecuteValidator(String name) {
        String config = ErStdConfig.get("datacheck." + name);
        // A blank or missing setting runs the check. Otherwise only "true" in any case runs it, so
        // "1" or "yes" turns it off.
        return StringUtils.isBlank(config) || Boolean.parseBoolean(config);
    }
}
