package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import invoicecloud.InvoiceCloudServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据发票信息：发票分录（invoiceentry）、发票与费用关联分录（invoiceandexpense）、费用明细上的发票号（invoiceno_entry）
 */
public class InvoiceUtils {

    public enum BillEntityType {
        DailyReimburse
    }

    /** 各行费用明细的核定金额不得大于其关联发票的价税合计 */
    public static List<String> checkAmount(DynamicObject bill, BillEntityType type) {
        List<String> results = new ArrayList<>();
        DynamicObjectCollection expenses = bill.getDynamicObjectCollection("expenseentryentity");
        for (int i = 0; i < expenses.size(); i++) {
            List<DynamicObject> invoices = invoicesOf(bill, expenses.get(i));
            if (!invoices.isEmpty() && expenses.get(i).getBigDecimal("expeapproveamount").compareTo(sum(invoices, "totalamount")) > 0) {
                results.add(ResManager.loadKDString("第%s行费用明细的核定金额大于关联发票金额。", "InvoiceUtils_0", "fi-er-business", i + 1));
            }
        }
        return results;
    }

    /** 发票购买方与开票公司（bos_org 记录）不一致的发票：taxNo 为 false 比较名称，为 true 比较税号 */
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject org, boolean taxNo) {
        List<String> results = new ArrayList<>();
        DynamicObject company = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (company == null) {
            return results;
        }
        String field = taxNo ? "buyertaxno" : "buyername";
        String expected = company.getString(taxNo ? "taxno" : "name");
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        for (int i = 0; i < invoices.size(); i++) {
            String buyer = invoices.get(i).getString(field);
            if (buyer != null && !buyer.isEmpty() && !buyer.equals(expected)) {
                results.add(taxNo ? ResManager.loadKDString("第%s行发票购买方税号与开票公司税号不一致。", "InvoiceUtils_1", "fi-er-business", i + 1)
                        : ResManager.loadKDString("第%s行发票购买方名称与开票公司名称不一致。", "InvoiceUtils_2", "fi-er-business", i + 1));
            }
        }
        return results;
    }

    /** 各行费用明细的可抵扣税额不得大于其关联发票的税额 */
    public static List<String> checkOffsetTaxAmount(DynamicObject bill, BillEntityType type) {
        List<String> results = new ArrayList<>();
        DynamicObjectCollection expenses = bill.getDynamicObjectCollection("expenseentryentity");
        for (int i = 0; i < expenses.size(); i++) {
            if (expenses.get(i).getBigDecimal("deductibletax").compareTo(sum(invoicesOf(bill, expenses.get(i)), "tax")) > 0) {
                results.add(ResManager.loadKDString("第%s行费用明细的可抵扣税额大于关联发票税额。", "InvoiceUtils_3", "fi-er-business", i + 1));
            }
        }
        return results;
    }

    /** 各行费用明细记下其关联发票的税额合计（taxamount_invoice），以便与明细税额比对 */
    public static void checkTaxAmount(DynamicObject bill, BillEntityType type) {
        for (DynamicObject expense : bill.getDynamicObjectCollection("expenseentryentity")) {
            expense.set("taxamount_invoice", sum(invoicesOf(bill, expense), "tax"));
        }
    }

    /** 未关联任何费用明细的发票 */
    public static List<String> checkUnbindInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        List<String> results = new ArrayList<>();
        Set<Object> bound = bill.getDynamicObjectCollection("expenseentryentity").stream()
                .flatMap(expense -> invoicesOf(bill, expense).stream()).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            if (!bound.contains(invoice.getPkValue())) {
                results.add(ResManager.loadKDString("发票%s未关联费用明细。", "InvoiceUtils_4", "fi-er-business", invoice.getString("invoiceno")));
            }
        }
        return results;
    }

    /** 发票与费用关联分录中关联到该费用明细的发票 */
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(DynamicObject bill, Long expenseEntryId) {
        Set<Long> invoiceIds = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                .filter(row -> expenseEntryId.equals(row.getLong("expenseentryid"))).map(row -> row.getLong("invoiceentryid")).collect(Collectors.toSet());
        return bill.getDynamicObjectCollection("invoiceentry").stream().filter(row -> invoiceIds.contains(row.getLong("id"))).collect(Collectors.toList());
    }

    /** 该费用明细上录入的发票号（逗号分隔）对应的发票 */
    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(DynamicObject bill, Long expenseEntryId) {
        DynamicObject expense = bill.getDynamicObjectCollection("expenseentryentity").stream()
                .filter(row -> expenseEntryId.equals(row.getLong("id"))).findFirst().orElse(null);
        String numbers = expense == null ? null : expense.getString("invoiceno_entry");
        List<String> invoiceNos = numbers == null ? new ArrayList<>() : Arrays.asList(numbers.split(","));
        return bill.getDynamicObjectCollection("invoiceentry").stream().filter(row -> invoiceNos.contains(row.getString("invoiceno")))
                .collect(Collectors.toList());
    }

    /** 在发票云解除单据对标记为解绑（invoiceisunbind）的发票的占用；全部成功时为 "ok"，否则为失败的发票流水号 */
    public static String unbindInvoiceAefTicket(DynamicObject bill) {
        List<String> failed = bill.getDynamicObjectCollection("invoiceentry").stream().filter(row -> row.getBoolean("invoiceisunbind"))
                .map(row -> row.getString("serialno")).filter(serialNo -> !InvoiceCloudServer.unbind(serialNo, bill.getPkValue()))
                .collect(Collectors.toList());
        return failed.isEmpty() ? "ok" : String.join(",", failed);
    }

    private static List<DynamicObject> invoicesOf(DynamicObject bill, DynamicObject expense) {
        return bill.getBoolean("automapinvoice") ? getAutoInvoiceInfoByItemId(bill, expense.getLong("id"))
                : getNonAutoInvoiceInfoByItemId(bill, expense.getLong("id"));
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
