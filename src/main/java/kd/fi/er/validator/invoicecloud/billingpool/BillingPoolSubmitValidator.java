/*
 * Checks billing-pool bills before they are submitted. Each bill needs a non-zero total or at
 * least one detail row. A bill whose pool type is flagged isinvoice also needs an invoice type,
 * and an invoice number and date unless a configurable list exempts that type number. After the
 * per-bill pass, validate sends the whole batch to checkDup. For qualifying bills, checkDup uses
 * UniQueDimensionMonster to build a key and a query filter from the fields named in the invoice
 * type's uniquecondition. Stored bills that match a filter are loaded and compared field by field,
 * then grouped under the same key; a group holding another bill number raises an error on the
 * submitted bill.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 账单池提交校验器
 */
public class BillingPoolSubmitValidator extends AbstractValidator {
    private final static Log logger = LogFactory.getLog(BillingPoolSubmitValidator.class);

    private final static String TOTAL_AMOUNT               = "totalamount";

    /**
     * Runs the per-bill checks over every entity and then the duplicate check once over the same
     * array; errors are collected per entity and none of them stops the later checks.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] billEntitys = this.getDataEntities();
        // Turns off adding the bill number to message content; the invoice messages below format
        // the bill number into their own text.
        setAddBillNoForContent(false);
        for (int i = 0; i < billEntitys.length; i++) {
            ExtendedDataEntity billEntity = billEntitys[i];
            DynamicObject srcBill = billEntity.getDataEntity();

            BigDecimal total = srcBill.getBigDecimal(TOTAL_AMOUNT);
            // A bill fails only when the total is null or zero and entryentity is empty too; a
            // zero total with one row, or a non-zero total with no rows, passes. A null total
            // short-circuits before compareTo.
            if ((null == total || BigDecimal.ZERO.compareTo(srcBill.getBigDecimal(TOTAL_AMOUNT))==0) && CollectionUtils.isEmpty(srcBill.getDynamicObjectCollection("entryentity"))){
                this.addErrorMessage(billEntity, ResManager.loadKDString("请至少填写一行账单明细。", "BillingPoolGenericValidator_0", "fi-er-formplugin"));
            }
            DynamicObject billpooltype = srcBill.getDynamicObject("billpooltype");
            // Only pools whose type has isinvoice set get the invoice field checks; a missing pool
            // type skips them.
            if (billpooltype!=null && billpooltype.getBoolean("isinvoice")) {
                // When set, the config is parsed as JSON whose noInvoiceNo and noInvoiceDate
                // entries are comma-separated invoice type numbers exempt from the number and date
                // checks respectively.
                String strConfig = ErStdConfig.get("billingpool.mustinput.config");
                JSONObject config = new JSONObject();
                // 为空情况下走默认的值
                if (StringUtils.isNotBlank(strConfig)){
                    config = JSONObject.parseObject(strConfig);
                }else{
                    // Defaults: type numbers 24 and 11 need no invoice number; 24, 11 and 14 need
                    // no invoice date.
                    config.put("noInvoiceNo", "24,11");
                    config.put("noInvoiceDate", "24,11,14");
                }
                String noInvoiceNo = config.getString("noInvoiceNo");
                String noInvoiceDate = config.getString("noInvoiceDate");
                // Entries are compared with the invoice type's number exactly as split, with no
                // trimming.
                List<String> noInvoiceNos = Arrays.asList(noInvoiceNo.split(","));
                List<String> noInvoiceDates = Arrays.asList(noInvoiceDate.split(","));

                // 当发票类型为这些发票类型时，发票日期、发票号不必填
                String invoiceNo = srcBill.getString("invoiceno");
                Date invoiceDate = srcBill.getDate("invoicedate");
                DynamicObject invoiceType = srcBill.getDynamicObject("invoicetype");
                if (null != invoiceType) {
                    String typeNum = invoiceType.getString("number");
                    String billNo = billEntity.getBillNo();
                    boolean isPass = true;
                    // A number that is blank or a single hyphen counts as missing; under the
                    // defaults, type 24 with invoiceno "-" passes, while a type outside the list
                    // with the same value fails.
                    if (!noInvoiceNos.contains(typeNum) && (StringUtils.isBlank(invoiceNo) || "-".equals(invoiceNo))) {
                        String tip = ResManager.loadKDString("账单%1$s发票类型为%2$s,“发票号码”必填。", "BillingPoolSubmitValidator_0", "fi-er-opplugin");
                        // Both messages can be added for one bill before moving on to the next.
                        this.addErrorMessage(billEntity, String.format(tip, billNo, invoiceType.getString("name")));
                        isPass = false;
                    }

                    // Under the defaults type 14 is exempt here but still needs an invoice number
                    // above.
                    if (!noInvoiceDates.contains(typeNum) && null == invoiceDate) {
                        String tip = ResManager.loadKDString("账单%1$s发票类型为%2$s,“发票/账单日期”必填。", "BillingPoolSubmitValidator_1", "fi-er-opplugin");
                        this.addErrorMessage(billEntity, String.format(tip, billNo, invoiceType.getString("name")));
                        isPass = false;
                    }
                    // Moves on to the next bill; later bills are still checked and the duplicate
                    // check still runs for the batch.
                    if (!isPass) {
                        continue;
                    }
                }else{
                    // An invoice-pool bill with no invoice type gets only this message instead of
                    // the number and date checks.
                    String tip = ResManager.loadKDString("发票类型账单池,“发票类型”必填。", "BillingPoolSubmitValidator_9", "fi-er-opplugin");
                    this.addErrorMessage(billEntity, tip);
                    // Same as above: a bill without an invoice type only ends validation for
                    // itself; later bills and the duplicate check still run.
                    continue;

                }
            }
        }
        // Runs once for the whole batch, including bills that already failed above.
        checkDup(billEntitys);
    }

    /**
     * Groups submitted bills and matching stored bills by a dimension key, storing one (bill
     * number, invoice number) pair per bill. It then reports, for each checked bill, any pair in
     * its group with a different bill number.
     */
    private void checkDup(ExtendedDataEntity[] billEntitys) {
        // Only bills whose pool type has isinvoice set take part in the duplicate search.
        List<ExtendedDataEntity> lists = Stream.of(billEntitys).filter(v->{
            DynamicObject billpooltype = v.getDataEntity().getDynamicObject("billpooltype");
            if (billpooltype != null) {
                return  billpooltype.getBoolean("isinvoice");
            }else{
                return false;
            }
        }).collect(Collectors.toList());

        // Keys are dimension strings; a key with more than one value is a duplicate candidate.
        ArrayListMultimap<Object, ImmutablePair<String,String>> multimap = ArrayListMultimap.create();

        List<QFilter[]> qFilters = Lists.newArrayListWithExpectedSize(lists.size());
        // Bills skipped below never enter this map and so never get a duplicate message.
        Map<ExtendedDataEntity, UniQueDimensionMonster> validatorMap = Maps.newHashMapWithExpectedSize(lists.size());
        for (ExtendedDataEntity billEntity : lists) {
            // 查询唯一校验配置
            boolean uniqueCon = false;
            DynamicObject costCompany = billEntity.getDataEntity().getDynamicObject("costcompany");
            if (null != costCompany) {
                Long pk = ErCommonUtils.getPk(costCompany);
                // Only the first config returned for the cost company decides; with no cost
                // company or no config, uniqueCon stays false and the bill is skipped.
                List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(pk);
                if (!billingPoolConfigModels.isEmpty()) {
                    uniqueCon = billingPoolConfigModels.get(0).isUniqueCon();
                }
            }
            if (!uniqueCon){
                // 如果配置了不校验重复 则直接跳过
                continue;
            }
            // Bills with no invoice type, or a blank uniquecondition on it, are skipped, so the
            // constructor below always sets the key, filter and field list.
            if (billEntity.getDataEntity().get("invoicetype")==null){
                continue;
            }

            // 发票类型未配置唯一条件时不校验
            if (billEntity.getDataEntity().get("invoicetype") != null){
                DynamicObject invoicetype = billEntity.getDataEntity().getDynamicObject("invoicetype");
                if (invoicetype!=null){
                    String uniquecondition = invoicetype.getString("uniquecondition");
                    if (StringUtils.isBlank(uniquecondition)){
                        continue;
                    }
                }
            }

            // Key and filter come from the same uniquecondition fields, so two submitted bills
            // with equal values share a key and flag each other even when no stored bill matches.
            UniQueDimensionMonster uniQueDimension = new UniQueDimensionMonster(billEntity.getDataEntity());
            multimap.put(uniQueDimension.getDimensionValue(), genVal(billEntity.getDataEntity()));
            qFilters.add(uniQueDimension.getDBFilter());

            validatorMap.put(billEntity, uniQueDimension);
        }

        // All filters run together and every loaded bill is matched against every checked bill,
        // because the merged keys no longer show which filter found each stored bill.
        Object[] existFromDB = getExistBillingFromDB(qFilters);
        for (Object existBilling : existFromDB) {
            DynamicObject billEntity = (DynamicObject)existBilling;
            Set<Map.Entry<ExtendedDataEntity, UniQueDimensionMonster>> entries = validatorMap.entrySet();
            for (Map.Entry<ExtendedDataEntity, UniQueDimensionMonster> entry : entries) {
                String[] uniqueDimension = entry.getValue().getUniqueDimension();
                // 取出维度字段判断
                if (matchingDimension(uniqueDimension, billEntity, entry.getKey())) {
                    multimap.put(entry.getValue().getDimensionValue(), genVal(billEntity));
                }
            }
        }

        Set<Map.Entry<ExtendedDataEntity, UniQueDimensionMonster>> entries = validatorMap.entrySet();
        for (Map.Entry<ExtendedDataEntity, UniQueDimensionMonster> entry : entries) {
            String dimensionValue = entry.getValue().getDimensionValue();
            List<ImmutablePair<String,String>> dupBillNos = multimap.get(dimensionValue);
            // One value is the bill's own pair, so fewer than two leaves nothing to report.
            if (dupBillNos.size()>1){
                //先排除自己
                Set<ImmutablePair<String, String>> dupBillSet = removeSelf(dupBillNos, genVal(entry.getKey().getDataEntity()));
                if (dupBillSet.isEmpty()){
                    continue;
                }
                // Bills flagged isexpensesync list the distinct invoice numbers with the bill
                // numbers and skip the generic message below.
                boolean isExpenseSync = entry.getKey().getDataEntity().getBoolean("isexpensesync");
                // Joined bill numbers follow hash set order, not submission order.
                String bills = dupBillSet.stream().map(ImmutablePair::getLeft).collect(Collectors.joining(","));
                // 同步过来的账单提示从账单池导入
                if (isExpenseSync){
                    String invoiceNos = dupBillSet.stream().map(ImmutablePair::getRight).distinct().collect(Collectors.joining(","));
                    String tip = ResManager.loadKDString("发票（%1$s）已生成账单（%2$s），请从账单池导入。", "BillingPoolSubmitValidator_10", "fi-er-opplugin");
                    tip = String.format(tip, invoiceNos, bills);
                    addErrorMessage(entry.getKey(), tip + "\r\n");
                    continue;
                }

                String tip = ResManager.loadKDString("发票或消费账单疑似已生成账单(%s)。", "BillingPoolBaseValidator_checkDup", "fi-er-opplugin");
                addErrorMessage(entry.getKey(), String.format(tip, bills) + "\r\n");
            }
        }
    }

    /**
     * 生成值（单据编号、发票号码）
     */
    private ImmutablePair<String,String> genVal(DynamicObject bill) {
        // The left value is what removeSelf compares and what messages list; the right value is
        // listed only for synced bills.
        String billno = bill.getString("billno");
        String invoiceno = bill.getString("invoiceno");
        return ImmutablePair.of(billno, invoiceno);
    }

    /**
     * 维度是否相等
     */
    private boolean matchingDimension(String[] uniqueDimension, DynamicObject matchEntityFromDB, ExtendedDataEntity srcEntity) {
        final DynamicObject srcDataEntity = srcEntity.getDataEntity();
        // Every configured field must agree; an empty field list returns true.
        for (String dimension : uniqueDimension) {
            if (!equals(dimension, srcDataEntity, matchEntityFromDB)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断维度值是否相同
     */
    private boolean equals(String dimension, DynamicObject srcDataEntity, DynamicObject matchEntityFromDB) {
        // A field missing from either entity's type counts as unequal, so an unknown name in
        // uniquecondition never matches.
        DynamicProperty srcProp = srcDataEntity.getDynamicObjectType().getProperty(dimension);
        DynamicProperty matchProp = matchEntityFromDB.getDynamicObjectType().getProperty(dimension);
        if (srcProp != null && matchProp != null) {
            Object srcValue = srcProp.getValueFast(srcDataEntity);
            Object matchValue = matchProp.getValueFast(matchEntityFromDB);

            // A null or blank source value counts as equal to anything; for null this lines up
            // with getDBFilter, which adds no condition for it.
            if (srcValue == null || StringUtils.isBlank(srcValue.toString())) {
                // 如果源数据为空不进行比较
                return true;
            }

            // 目标值为空， 或者源值不等于目标值，都返回false
            if (srcValue instanceof DynamicObject && matchValue instanceof DynamicObject) {
                // Reference fields compare by primary key because source and loaded entities are
                // separate objects. Other values use equals, so a null stored value never matches
                // a non-blank source value.
                return  ((DynamicObject) srcValue).getPkValue().equals(((DynamicObject) matchValue).getPkValue());
            }else{
                return srcValue.equals(matchValue);
            }
        }
        return false;
    }

    /**
     * 移除自身数据
     */
    private Set<ImmutablePair<String, String>> removeSelf(List<ImmutablePair<String, String>> dupBillNos, ImmutablePair<String, String> billNo) {
        // A set, so a stored bill found by several filters collapses to one pair.
        Set<ImmutablePair<String, String>> dupBills = Sets.newHashSetWithExpectedSize(8);
        for (ImmutablePair<String, String> dupBillNo : dupBillNos) {
            if (!dupBillNo.left.equals(billNo.left)){
                dupBills.add(dupBillNo);
            }
        }
        return dupBills;
    }

    /**
     * 批量查询已存在的账单信息
     */
    private Object[] getExistBillingFromDB(List<QFilter[]> qFilters) {
        // Keys from every filter are gathered first and loaded in one call, using the data type of
        // the first validated entity.
        List<Object> pks = Lists.newArrayListWithExpectedSize(qFilters.size());
        for (QFilter[] qfilter : qFilters) {
            pks.addAll(getPkByFilter(qfilter));
        }
        // With no keys nothing is loaded, and the caller's match loop does no work.
        if (!pks.isEmpty()) {
            return BusinessDataServiceHelper.load(pks.toArray(),
                    this.getDataEntities()[0].getDataEntity().getDataEntityType());
        }else {
            return new Object[0];
        }
    }

    /**
     * 根据过滤器，查询满足条件的账单
     */
    private List<Object> getPkByFilter(QFilter[] qfilter) {
        // A null filter array yields an empty list without a query.
        if (qfilter == null) {
            return Collections.EMPTY_LIST;
        }
        // Queries er_billingpool ids for one bill's filter array.
        return QueryServiceHelper.queryPrimaryKeys("getBillingPkByFilter", "er_billingpool", qfilter,
                "id", 100);
    }


    /**
     * 获取账单池的唯一维度，及根据维度生成的维度值和查询条件
     */
    private static class UniQueDimensionMonster {
        /**
         * Field names from the invoice type's uniquecondition, in configured order.
         */
        private String[] uniqueDimension;
        private String dimensionValue;

        private QFilter[] DBFilter;

        /**
         * All three fields stay null unless invoicetype is present with a non-blank
         * uniquecondition.
         */
        private UniQueDimensionMonster(DynamicObject billingPool) {
            DynamicObject invoicetype = billingPool.getDynamicObject("invoicetype");
            if (invoicetype != null) {
                String uniquecondition = invoicetype.getString("uniquecondition");
                if (StringUtils.isNotBlank(uniquecondition)) {
                    this.uniqueDimension = uniquecondition.split(",");
                    this.dimensionValue = getDimensionValue(billingPool, invoicetype, this.uniqueDimension);
                    this.DBFilter = getDBFilter(billingPool, invoicetype, this.uniqueDimension);
                }
            }
        }

        private QFilter[] getDBFilter(DynamicObject dataEntity, DynamicObject invoicetype, String[] uniqueDimension) {
            // Three fixed slots are the invoice type plus creation time between one year before
            // today and now, with one extra slot per field. Fields that are missing or null leave
            // trailing slots null; e.g. fields [invoiceno, invoicedate] with only invoiceno set
            // fill four of five slots.
            QFilter[] qfilter = new QFilter[uniqueDimension.length + 3];
            int rowIndex = 0;
            qfilter[rowIndex++] = new QFilter("invoicetype", "=", invoicetype.getPkValue());
            qfilter[rowIndex++] = new QFilter("billcreatetime", "<=", LocalDateTime.now());
            qfilter[rowIndex++] = new QFilter("billcreatetime", ">=", LocalDate.now().minusYears(1));
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            for (String dimension : uniqueDimension) {
                DynamicProperty property = dynamicObjectType.getProperty(dimension);
                if (property != null) {
                    Object valueFast = property.getValueFast(dataEntity);
                    if (valueFast != null) {
                        // Reference values are filtered by primary key.
                        qfilter[rowIndex++] = new QFilter(dimension, "=", toObj(valueFast));
                    }
                }
            }
            return qfilter;
        }

        private Object toObj(Object obj) {
            if (obj instanceof DynamicObject) {
                return ((DynamicObject) obj).getPkValue();
            }
            return obj;
        }

        /**
         * Missing fields are skipped but the array keeps its full length, so trailing slots stay
         * null. E.g. type pk 7 with invoiceno "A1" and a null second field gives "7,A1,null,".
         */
        private String getDimensionValue(DynamicObject dataEntity, DynamicObject invoicetype, String[] uniqueDimension) {
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            Object[] values = new Object[uniqueDimension.length];
            int index = 0;
            for (String dimension : uniqueDimension) {
                DynamicProperty property = dynamicObjectType.getProperty(dimension);
                if (property != null) {
                    Object valueFast = property.getValueFast(dataEntity);
                    values[index++] = valueFast;
                }
            }
            return toString(invoicetype, values);
        }

        private String toString(DynamicObject invoicetype, Object[] values) {
            // Starting with the type's primary key keeps equal field values under different
            // invoice types apart.
            StringBuilder sb = new StringBuilder(invoicetype.getPkValue().toString());
            sb.append(",");
            for (Object obj : values) {
                sb.append(toString(obj)).append(",");
            }
            return sb.toString();
        }

        /**
         * Reference values contribute their primary key, so bills pointing to the same record give
         * the same key.
         */
        private Object toString(Object obj) {
            if (obj instanceof DynamicObject) {
                return ((DynamicObject) obj).getPkValue();
            }
            if (obj == null) {
                return null;
            }
            return obj.toString();
        }

        public String getDimensionValue() {
            return dimensionValue;
        }

        public QFilter[] getDBFilter() {
            return DBFilter;
        }

        public String[] getUniqueDimension() {
            return uniqueDimension;
        }
    }
}
