package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据发票（invoiceentry）的校验：发票与费用明细的关联（invoiceandexpense 手工关联，invoiceitementry 自动关联）、金额、税额、购方
 */
public class InvoiceUtils {

    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    /** 单据类型：费用明细所在分录与其金额字段 */
    public enum BillEntityType {
        DailyReimburse("expenseentryentity", "expenseamount"),
        PublicReimburse("expenseentryentity", "expenseamount"),
        TripReimburse("tripentry.entryentity", "orientryamount"),
        CheckingPayBill("entryentity", "actentryamount");

        private final String entry;
        private final String amount;

        BillEntityType(String entry, String amount) {
            this.entry = entry;
            this.amount = amount;
        }
    }

    /** 费用明细合计超过发票合计时的提示 */
    public static List<String> checkAmount(DynamicObject bill, BillEntityType type) {
        List<String> results = new ArrayList<>();
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        BigDecimal invoiceAmount = AmountUtils.getEntryAmount(invoices, "totalamount");
        BigDecimal expenseAmount = expenseRows(bill, type).stream().map(row -> row.getBigDecimal(type.amount)).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (!invoices.isEmpty() && expenseAmount.compareTo(invoiceAmount) > 0) {
            results.add(String.format("费用明细金额合计%s大于发票金额合计%s。", expenseAmount.stripTrailingZeros().toPlainString(),
                    invoiceAmount.stripTrailingZeros().toPlainString()));
        }
        return results;
    }

    /**
     * 发票购方与发票组织的发票云配置比对：严格时比对税号（错误），宽松时比对名称（提示）；单据上勾选了跳过的不比对
     */
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject orgDO, boolean lenient) {
        List<String> results = new ArrayList<>();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (config == null || bill.getBoolean(lenient ? "passverifybuyername" : "passverifybuyertaxno")) {
            return results;
        }
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        for (int i = 0; i < invoices.size(); i++) {
            DynamicObject invoice = invoices.get(i);
            if (lenient && !StringUtils.equals(invoice.getString("buyername"), config.getFirmname())) {
                results.add(String.format("第%s行发票的购方名称与%s不一致。", i + 1, config.getFirmname()));
            } else if (!lenient && !Arrays.asList(config.getTaxRegnum().split("=")).contains(invoice.getString("buyertaxno"))) {
                results.add(String.format("第%s行发票的购方税号与%s的税号不一致。", i + 1, config.getFirmname()));
            }
        }
        return results;
    }

    /** 每行费用明细的某金额不能超过其关联发票的金额 */
    public static List<String> checkKeyAmount(DynamicObject bill, BillEntityType type, String amountField, String amountName) {
        List<String> results = new ArrayList<>();
        List<DynamicObject> rows = expenseRows(bill, type);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Long rowId = ErCommonUtils.getPk(row.getPkValue());
            List<DynamicObject> invoices = bill.getBoolean("automapinvoice") ? getAutoInvoiceInfoByItemId(bill, rowId) : getNonAutoInvoiceInfoByItemId(bill, rowId);
            BigDecimal invoiceAmount = invoices.stream().map(invoice -> invoice.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (!invoices.isEmpty() && row.getBigDecimal(amountField).compareTo(invoiceAmount) > 0) {
                results.add(String.format("第%s行费用明细的%s大于关联发票金额。", i + 1, amountName));
            }
        }
        return results;
    }

    /** 发票的抵扣税额不能大于发票税额 */
    public static void checkTaxAmount(DynamicObject bill, BillEntityType type) {
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        for (int i = 0; i < invoices.size(); i++) {
            if (invoices.get(i).getBigDecimal("offsetamount").compareTo(invoices.get(i).getBigDecimal("taxamount")) > 0) {
                throw new KDBizException(String.format("第%s行发票的抵扣税额大于发票税额。", i + 1));
            }
        }
    }

    /** 未关联任何费用明细的发票 */
    public static List<String> checkUnbindInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        Set<Long> bound = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                .map(row -> row.getLong("invoiceentryid")).collect(Collectors.toSet());
        bill.getDynamicObjectCollection("invoiceitementry").forEach(row -> bound.add(row.getLong("invoiceheadentryid")));
        List<String> results = new ArrayList<>();
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            if (!bound.contains(ErCommonUtils.getPk(invoice.getPkValue()))) {
                results.add(String.format("发票%s未关联费用明细。", invoice.getString("invoiceno")));
            }
        }
        return results;
    }

    /** 自动关联到该费用明细的发票 */
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        return linked(bill, "invoiceitementry", "itementryid", "invoiceheadentryid", itemId);
    }

    /** 手工关联到该费用明细的发票 */
    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        return linked(bill, "invoiceandexpense", "expenseentryid", "invoiceentryid", itemId);
    }

    public static void outLogInfo(DynamicObject bill) {
        log.info("单据" + bill.getString("billno") + "的发票：" + serialNos(bill));
    }

    public static void outLogInfo(Set<Object> pks, MainEntityType entityType) {
        for (DynamicObject bill : BusinessDataServiceHelper.load(pks.toArray(), entityType)) {
            log.info("数据库中单据" + bill.getString("billno") + "的发票：" + serialNos(bill));
        }
    }

    private static List<String> serialNos(DynamicObject bill) {
        return bill.getDynamicObjectCollection("invoiceentry").stream().map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());
    }

    private static List<DynamicObject> linked(DynamicObject bill, String relation, String itemField, String invoiceField, Long itemId) {
        Set<Long> invoiceIds = bill.getDynamicObjectCollection(relation).stream().filter(row -> itemId != null && itemId == row.getLong(itemField))
                .map(row -> row.getLong(invoiceField)).collect(Collectors.toSet());
        return bill.getDynamicObjectCollection("invoiceentry").stream()
                .filter(invoice -> invoiceIds.contains(ErCommonUtils.getPk(invoice.getPkValue()))).collect(Collectors.toList());
    }

    private static List<DynamicObject> expenseRows(DynamicObject bill, BillEntityType type) {
        if (type == BillEntityType.TripReimburse) {
            return bill.getDynamicObjectCollection("tripentry").stream()
                    .flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        }
        return new ArrayList<>(bill.getDynamicObjectCollection(type.entry));
    }
}
