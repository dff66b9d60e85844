/*
 * Validates invoices attached to expense bills and reads the links between invoices and expense
 * rows. BillEntityType tells where each bill kind keeps its expense rows, and the row checks walk
 * those rows by index so that messages carry 1-based row numbers. A row's invoices come from
 * invoicesOf, which follows invoice item links when the bill's automapinvoice flag is set and
 * manual invoice-expense links otherwise. Both paths end in invoices, which maps link rows back to
 * invoiceentry rows. The check methods return message lists, except checkTaxAmount, which throws
 * at the first failing row. The remaining methods log invoice serial numbers and release invoices
 * through InvoiceCloudServer.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import java.util.Arrays;
import java.util.Set;
import invoicecloud.InvoiceCloudServer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据发票校验：发票分录 invoiceentry，发票商品与费用明细的关联 invoiceitementry（itementryid、invoiceheadentryid），
 * 发票与费用明细的关联 invoiceandexpense（expenseentryid、invoiceentryid）
 */
public class InvoiceUtils {

    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    /** 带发票的单据及其费用明细的位置 */
    public enum BillEntityType {
        TripReimburse, DailyReimburse, PublicReimburse, CheckingPayBill;

        /** 费用明细行：差旅报销单在各行程的明细中，日常、对公报销单在费用明细中，结算单在结算单关联信息中 */
        List<DynamicObject> expenseRows(DynamicObject bill) {
            // Identity checks on the constant; TripReimburse is the remaining case.
            if (this == CheckingPayBill) {
                return bill.getDynamicObjectCollection("entryentity");
            }
            if (this == DailyReimburse || this == PublicReimburse) {
                return bill.getDynamicObjectCollection("expenseentryentity");
            }
            // Trip rows are flattened in trip order, then row order, so row numbers count across
            // trips. Example: trips with 2 and 3 rows give rows 1 to 5, and the second trip's
            // first row is row 3.
            return bill.getDynamicObjectCollection("tripentry").stream()
                    .flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        }
    }

    /** 费用明细金额不能大于关联发票的价税合计 */
    public static List<String> checkAmount(DynamicObject bill, BillEntityType type) {
        List<String> messages = new ArrayList<>();
        List<DynamicObject> rows = type.expenseRows(bill);
        for (int i = 0; i < rows.size(); i++) {
            List<DynamicObject> invoices = invoicesOf(bill, rows.get(i));
            BigDecimal total = invoices.stream().map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The isEmpty test skips rows with no linked invoice, which would otherwise be
            // compared against zero.
            if (!invoices.isEmpty() && rows.get(i).getBigDecimal("orientryamount").compareTo(total) > 0) {
                messages.add(String.format("第%s行费用明细金额大于关联发票金额。", i + 1));
            }
        }
        return messages;
    }

    /**
     * 发票购方名称、税号须与开票组织一致（个人发票、已确认的除外）；onlyTaxNo 为 false 时查名称，为 true 时查税号
     */
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject org, boolean onlyTaxNo) {
        List<String> messages = new ArrayList<>();
        // A null org means no messages and no check.
        if (org == null) {
            return messages;
        }
        String field = onlyTaxNo ? "buyertaxno" : "buyername";
        String orgField = onlyTaxNo ? "ftaxregnum" : "name";
        // The passed org is used when it carries the needed property; otherwise bos_org is loaded
        // from the cache by orgId.
        DynamicObject stored = org.containsProperty(orgField) ? org : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        // With no stored value, expected is null, and only invoices whose buyer field is also null
        // pass.
        String expected = stored == null ? null : stored.getString(orgField);
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            // Personal invoices and invoices already verified for this field are exempt; name and
            // tax number have separate verification flags.
            if (!invoice.getBoolean("personalinvoice") && !invoice.getBoolean(onlyTaxNo ? "passverifybuyertaxno" : "passverifybuyername")
                    && !Objects.equals(expected, invoice.getString(field))) {
                messages.add(String.format(onlyTaxNo ? "发票%s的购方税号与开票组织不一致。" : "发票%s的购方名称与开票组织不一致。",
                        invoice.getString("invoiceno")));
            }
        }
        return messages;
    }

    /** 每行费用明细的某金额不能大于其关联发票的价税合计 */
    public static List<String> checkKeyAmount(DynamicObject bill, BillEntityType type, String amountField, String amountName) {
        List<String> messages = new ArrayList<>();
        List<DynamicObject> rows = type.expenseRows(bill);
        for (int i = 0; i < rows.size(); i++) {
            List<DynamicObject> invoices = invoicesOf(bill, rows.get(i));
            // Works like checkAmount, but the compared field and its display name come from the
            // caller.
            if (!invoices.isEmpty() && rows.get(i).getBigDecimal(amountField).compareTo(sum(invoices, "totalamount")) > 0) {
                messages.add(String.format("第%s行费用明细的%s大于关联发票金额。", i + 1, amountName));
            }
        }
        return messages;
    }

    /** 费用明细的抵扣税额不能大于其税额 */
    public static List<String> checkOffsetTaxAmount(DynamicObject bill, BillEntityType type) {
        List<String> messages = new ArrayList<>();
        List<DynamicObject> rows = type.expenseRows(bill);
        for (int i = 0; i < rows.size(); i++) {
            // Uses no invoice link; each row's deductibletax is compared with its own taxamount.
            if (rows.get(i).getBigDecimal("deductibletax").compareTo(rows.get(i).getBigDecimal("taxamount")) > 0) {
                messages.add(String.format("第%s行费用明细的抵扣税额不能大于税额。", i + 1));
            }
        }
        return messages;
    }

    /** 费用明细的税额不能大于所关联发票商品的税额合计，否则中止操作 */
    public static void checkTaxAmount(DynamicObject bill, BillEntityType type) {
        List<DynamicObject> rows = type.expenseRows(bill);
        for (int i = 0; i < rows.size(); i++) {
            // A row without a primary key matches no item link, so its check is skipped.
            Object rowId = rows.get(i).getPkValue();
            List<DynamicObject> items = bill.getDynamicObjectCollection("invoiceitementry").stream()
                    .filter(v -> rowId != null && QFilter.same(rowId, v.get("itementryid"))).collect(Collectors.toList());
            BigDecimal itemTax = items.stream().map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Throws at the first failing row, so later rows go unchecked.
            if (!items.isEmpty() && rows.get(i).getBigDecimal("taxamount").compareTo(itemTax) > 0) {
                throw new KDBizException(String.format("第%s行费用明细的税额大于关联发票的税额。", i + 1));
            }
        }
    }

    /** 未与任何费用明细关联的发票 */
    public static List<String> checkUnbindInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        List<String> messages = new ArrayList<>();
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            // Only manual links in invoiceandexpense count here; item links in invoiceitementry
            // are not consulted.
            if (bill.getDynamicObjectCollection("invoiceandexpense").stream()
                    .noneMatch(v -> QFilter.same(invoice.getPkValue(), v.get("invoiceentryid")))) {
                messages.add(String.format("发票%s未关联费用明细。", invoice.getString("invoiceno")));
            }
        }
        return messages;
    }

    /** 经发票商品自动关联到费用明细的发票 */
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        return invoices(bill, "invoiceitementry", "itementryid", "invoiceheadentryid", itemId);
    }

    /** 手工关联到费用明细的发票 */
    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        return invoices(bill, "invoiceandexpense", "expenseentryid", "invoiceentryid", itemId);
    }

    private static List<DynamicObject> invoices(DynamicObject bill, String linkEntry, String expenseKey, String invoiceKey, Long itemId) {
        // A null itemId matches no link, so the result is empty.
        List<Object> invoiceIds = bill.getDynamicObjectCollection(linkEntry).stream()
                .filter(v -> itemId != null && QFilter.same(itemId, v.get(expenseKey))).map(v -> v.get(invoiceKey)).collect(Collectors.toList());
        // Results follow invoiceentry order, and each invoice appears once even when it is linked
        // several times.
        return bill.getDynamicObjectCollection("invoiceentry").stream()
                .filter(v -> invoiceIds.stream().anyMatch(id -> QFilter.same(id, v.getPkValue()))).collect(Collectors.toList());
    }

    public static void outLogInfo(DynamicObject bill) {
        log.info("单据" + bill.getString("billno") + "的发票：" + serialNos(bill));
    }

    public static void outLogInfo(Set<Object> pks, MainEntityType entityType) {
        // Bills are loaded by pk, so the logged invoices are the stored ones rather than those in
        // memory.
        for (DynamicObject bill : BusinessDataServiceHelper.load(pks.toArray(), entityType)) {
            log.info("数据库中单据" + bill.getString("billno") + "的发票：" + serialNos(bill));
        }
    }

    /** 在发票云解除单据对标记为解绑（invoiceisunbind）的发票的占用；全部成功时为 "ok"，否则为失败的发票流水号 */
    public static String unbindInvoiceAefTicket(DynamicObject bill) {
        // Only rows flagged invoiceisunbind are sent, and a serial number is kept when unbind
        // returns false. Example: with three flagged rows where only the second fails, the result
        // is that row's serial number. With no flagged rows, the result is ok.
        List<String> failed = bill.getDynamicObjectCollection("invoiceentry").stream().filter(row -> row.getBoolean("invoiceisunbind"))
                .map(row -> row.getString("serialno")).filter(serialNo -> !InvoiceCloudServer.unbind(serialNo, bill.getPkValue()))
                .collect(Collectors.toList());
        return failed.isEmpty() ? "ok" : String.join(",", failed);
    }

    private static List<DynamicObject> invoicesOf(DynamicObject bill, DynamicObject expense) {
        // The expense row's id is the key passed to either lookup.
        return bill.getBoolean("automapinvoice") ? getAutoInvoiceInfoByItemId(bill, expense.getLong("id"))
                : getNonAutoInvoiceInfoByItemId(bill, expense.getLong("id"));
    }

    private static List<String> serialNos(DynamicObject bill) {
        return bill.getDynamicObjectCollection("invoiceentry").stream().map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        // An empty list sums to BigDecimal.ZERO.
        return rows.stream().map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
