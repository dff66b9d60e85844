/*
 * Helpers for fee-standard checks on expense bills. The stage-based methods load the usage stage
 * record (er_bizitem) through a cache and fall back to a new empty object when it is not found,
 * then turn its dimension, attachment and sensitive-field rows into lists and maps. The remaining
 * methods give field keys, the control period around a business date, and tests on company
 * parameters, amounts and equality by primary key. No state is kept between calls beyond what the
 * platform cache holds.
 */
package kd.fi.er.business.amount.control.feestandard;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.OutValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 费用标准：使用环节（er_bizitem）上设置的标准维度（dimension）、必填附件（attachmententry）和敏感字段（sensetiveentry），
 * 分录上的报销金额与标准金额
 */
public class FeeStandardHelper {

    /** 附件名与必填附件名不同（不是该附件） */
    public static boolean check(String attachmentName, String fileName) {
        // A null attachmentName throws NullPointerException; a null fileName gives true.
        return !attachmentName.equals(fileName);
    }

    /** 敏感费用项目（issensitive）的行须填写每个敏感字段，未填的各得一条提示 */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean checkSensetive(DynamicObject bill, Map<String, String> sensetiveFields, OutValue<List> messages) {
        List<String> missing = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("expenseentryentity")) {
            DynamicObject item = entry.getDynamicObject("expenseitem");
            // Lines with no expense item, or whose item is not flagged sensitive, add no messages.
            if (item == null || !item.getBoolean("issensitive")) {
                continue;
            }
            for (Map.Entry<String, String> field : sensetiveFields.entrySet()) {
                // The value is read from the entry when the entry type declares the field;
                // otherwise it is read from the bill header. For example, a field that exists only
                // on the header is checked against the header value for every sensitive line.
                Object value = entry.getDynamicObjectType().getProperty(field.getKey()) != null ? entry.get(field.getKey()) : bill.get(field.getKey());
                // An empty string counts as missing, as does null; other values are tested through
                // toString.
                if (value == null || value.toString().isEmpty()) {
                    missing.add(String.format(ResManager.loadKDString("第%1$s行，“%2$s”是敏感费用项目，请填写“%3$s”。",
                            "FeeStandardHelper_0", "fi-er-business"), entry.get("seq"), item.getString("name"), field.getValue()));
                }
            }
        }
        // The list is always stored, even when empty, so on success the caller gets an empty list
        // rather than a leftover value.
        messages.set(missing);
        return missing.isEmpty();
    }

    /** 使用环节的标准维度：各维度的编码即单据上的字段 */
    public static List<String> collectDimension(DynamicObject bizItem) {
        List<String> dimensions = new ArrayList<>();
        // The stage is reloaded by its primary key; a stage that is not found yields the fallback
        // object, whose collection is empty, so no dimensions are returned.
        for (DynamicObject row : bizItem(ErCommonUtils.getPk(bizItem)).getDynamicObjectCollection("dimension")) {
            dimensions.add(row.getString("fbasedataid.number"));
        }
        return dimensions;
    }

    /** 同一数据：数据对象按主键比较 */
    public static boolean equals(Object a, Object b) {
        // Values that are not data objects are compared as they are, so a data object with primary
        // key 100L equals the Long 100L, and two nulls are equal.
        return Objects.equals(a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a,
                b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b);
    }

    /** 使用环节的必填附件名 */
    public static Map<String, String> getAttachmentCheckName(Long bizItemId) {
        Map<String, String> names = new LinkedHashMap<>();
        for (DynamicObject row : bizItem(bizItemId).getDynamicObjectCollection("attachmententry")) {
            // Keys are the attachment rows' primary keys as strings; the LinkedHashMap keeps the
            // row order.
            names.put(String.valueOf(row.getPkValue()), row.getString("attachmentname"));
        }
        return names;
    }

    public static String getControlAmtKey() {
        return "controlamt";
    }

    public static String getOtherControlAmtKey() {
        return "othercontrolamt";
    }

    public static String getOtherFeeAmtKey() {
        return "otherfeeamount";
    }

    /** 含业务日期的控制期间（D 日，M 月，Q 季，其他为年）的首日零时与末日末时 */
    public static Date[] getPeriodDate(String ctlPeriod, Date bizdate) {
        LocalDate date = ErCommonUtils.getLocalDateFromDate(bizdate);
        // The whole year is the default bounds; the D, M and Q branches overwrite them, and any
        // other code keeps the year.
        LocalDate start = date.withDayOfYear(1);
        LocalDate end = date.withDayOfYear(date.lengthOfYear());
        if ("D".equals(ctlPeriod)) {
            start = date;
            end = date;
        } else if ("M".equals(ctlPeriod)) {
            start = date.withDayOfMonth(1);
            end = date.withDayOfMonth(date.lengthOfMonth());
        } else if ("Q".equals(ctlPeriod)) {
            // Quarter start month: for August, (8 - 1) / 3 * 3 + 1 = 7, so the quarter runs from 1
            // July to 1 October minus one day, which is 30 September.
            start = date.withMonth((date.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1);
            end = start.plusMonths(3).minusDays(1);
        }
        // Both bounds use the system default time zone. The end uses LocalTime.MAX, which Date
        // keeps only to the millisecond, giving 23:59:59.999 of the last day.
        return new Date[]{Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()),
                Date.from(end.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant())};
    }

    /** 报销金额字段：按本位币控制时取本位币金额 */
    public static String getReimburseAmtKey() {
        return headCurrencyControl() ? "currexpenseamount" : "expenseamount";
    }

    /** 使用环节的敏感字段：字段 - 字段名 */
    public static Map<String, String> getSensetiveField(Long bizItemId) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject row : bizItem(bizItemId).getDynamicObjectCollection("sensetiveentry")) {
            // If two rows name the same field, the later row's name replaces the earlier one.
            fields.put(row.getString("field"), row.getString("fieldname"));
        }
        return fields;
    }

    /** 按本位币（费用标准币别）控制 */
    public static boolean headCurrencyControl() {
        return ErStdConfig.getBoolean("feestand.headCurrencyControl");
    }

    /** 公司启用了费用标准控制（feestandardcontroltype 2 严格控制，3 只提示），且单据有使用环节 */
    public static boolean isOpenFeeStand(DynamicObject bizItem, Long companyId) {
        Object type = ErCommonUtils.getEMParameter(companyId, "feestandardcontroltype");
        // A null stage gives false whatever the parameter holds. The parameter is compared as a
        // string, so only the values "2" and "3" enable control.
        return bizItem != null && ("2".equals(type) || "3".equals(type));
    }

    public static boolean overFeeAmount(BigDecimal amount, BigDecimal controlAmount) {
        // Strictly greater: an amount equal to the control amount is not over. Null arguments
        // throw.
        return amount.compareTo(controlAmount) > 0;
    }

    private static DynamicObject bizItem(Long id) {
        // The fallback object is not saved; it only lets callers read empty collections.
        DynamicObject bizItem = BusinessDataServiceHelper.loadSingleFromCache(id, "er_bizitem");
        return bizItem == null ? BusinessDataServiceHelper.newDynamicObject("er_bizitem") : bizItem;
    }
}
