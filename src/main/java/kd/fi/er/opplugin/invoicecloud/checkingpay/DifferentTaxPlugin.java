/*
 * Before the operation transaction, sets differenttax on each bill as the offset tax of its
 * invoices minus the non-deductible tax of its expense rows, but only when the invoice amounts
 * equal the expense amounts. Only invoices whose invoicetype appears in the comma-separated trip
 * sync setting invoice_deductibleTax_difference are counted. Operation types 1, 3 and 5 compare
 * against all expense rows, while 2, 4 and 6 compare only against rows whose serviceitem is
 * SERVICE. In every other case differenttax is written as zero. The two getSumAmount overloads do
 * the summing and skip null values.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * description: 差异税额计算
 *
 **/
public class DifferentTaxPlugin extends AbstractOperationServicePlugIn {

    private static final String ENTRYENTITY = "entryentity";
    private static final String INVOICEENTRY = "invoiceentry";
    private static final String OPERATIONTYPE = "operationtype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add(OPERATIONTYPE);
        list.add("differenttax");
        // Loads the entry fields that the sums below read.
        list.add("entryentity.serviceitem");//服务项目
        list.add("entryentity.actentryamount");//实际金额
        list.add("entryentity.taxamount");//不可抵扣税额
        list.add("invoiceentry.invoicetype");
        list.add("invoiceentry.offsetamount");//抵扣税额
        list.add("invoiceentry.totalamount");//金额
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject d : e.getDataEntities()) {
            // The setting is read again for each bill; an empty setting returns from the whole
            // method, so no bill in the batch gets differenttax set.
            String paramStr = TripSyncConfigUtil.getTripsyncSettingByKey("invoice_deductibleTax_difference");
            if (StringUtils.isEmpty(paramStr)) {
                return;
            }
            // Split without trimming, so a setting of "1, 2" yields " 2", which matches no
            // invoicetype.
            List<String> invoiceTypes = Arrays.asList(paramStr.split(","));
            // Stays zero when the operation type is in neither group or the amounts differ, and
            // that zero is still written at the end.
            BigDecimal differenttax = BigDecimal.ZERO;
            // For types 1, 3 and 5, offsetamount and totalamount are summed only over the
            // configured types.
            if (Arrays.asList("1", "5", "3").contains(d.getString(OPERATIONTYPE))) {
                //金额
                BigDecimal totalAmount = getSumAmount(d.getDynamicObjectCollection(INVOICEENTRY).stream().filter(m -> invoiceTypes.contains(m.getString("invoicetype"))), "totalamount");
                //抵扣税额
                BigDecimal offsetamount = getSumAmount(d.getDynamicObjectCollection(INVOICEENTRY).stream().filter(m -> invoiceTypes.contains(m.getString("invoicetype"))), "offsetamount");
                //实际金额
                BigDecimal actentryamount = getSumAmount(d, ENTRYENTITY, "actentryamount");
                // Example: configured invoices total 200 with 12 of offset tax, expense rows total
                // 200 with 5 of tax, so differenttax is 7; with expense rows of 180 it stays 0.
                if (totalAmount.compareTo(actentryamount) == 0) {
                    //不可抵扣税额
                    BigDecimal taxamount = getSumAmount(d, ENTRYENTITY, "taxamount");
                    //差异金额公式=抵扣税额-不可抵扣税额
                    differenttax = offsetamount.subtract(taxamount);
                }

            } else if (Arrays.asList("2", "4", "6").contains(d.getString(OPERATIONTYPE))) {
                //金额
                BigDecimal totalAmount = getSumAmount(d.getDynamicObjectCollection(INVOICEENTRY).stream().filter(m -> invoiceTypes.contains(m.getString("invoicetype"))), "totalamount");
                //抵扣税额
                BigDecimal offsetamount = getSumAmount(d.getDynamicObjectCollection(INVOICEENTRY).stream().filter(m -> invoiceTypes.contains(m.getString("invoicetype"))), "offsetamount");
                //服务项的实际金额
                Stream<DynamicObject> serviceStream = d.getDynamicObjectCollection(ENTRYENTITY).stream().filter(m -> "SERVICE".equals(m.getString("serviceitem")));
                // The filtered stream is consumed here, so the tax sum below builds a fresh one.
                BigDecimal serviceAmount = getSumAmount(serviceStream, "actentryamount");
                // Only SERVICE rows are matched against the invoice total; other expense rows are
                // ignored for these types.
                if (totalAmount.compareTo(serviceAmount) == 0) {
                    //服务项的不可抵扣税额
                    BigDecimal taxamount = getSumAmount(d.getDynamicObjectCollection(ENTRYENTITY).stream().filter(m -> "SERVICE".equals(m.getString("serviceitem"))), "taxamount");
                    //差异金额公式=抵扣税额-不可抵扣税额
                    differenttax = offsetamount.subtract(taxamount);
                }
            }
            d.set("differenttax", differenttax);
        }
    }

    /**
     * Sums a field over the named entry of the bill, skipping rows where it is null; an empty
     * entry gives zero through the identity.
     */
    private BigDecimal getSumAmount(DynamicObject d, String entryName, String field) {
        return d.getDynamicObjectCollection(entryName).stream().filter(m -> m.getBigDecimal(field) != null).map(n -> n.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Same sum over a stream the caller supplies; the stream is consumed, so each sum needs its
     * own stream.
     */
    private BigDecimal getSumAmount(Stream<DynamicObject> stream, String field) {
        return stream.filter(m -> m.getBigDecimal(field) != null).
                map(n -> n.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

}
