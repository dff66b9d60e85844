/*
 * Checks expense bills on submit against their configured fee standards, and either blocks them or
 * only warns, depending on a company parameter. The validator first checks that each controlled
 * row has its dimension fields filled. It then compares each row's amounts with its control
 * amounts and counts earlier bills in the same dimensions against a usage limit. Last, it totals
 * rows that share a summary standard or a full dimension key. Bills that go over through those
 * totals are recorded in a set shared with beginOperationTransaction. That method combines the set
 * with each row's isover flag to set the bill's stdover flag, so it relies on the validator having
 * run first.
 */
package kd.fi.er.opplugin.amount.control;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.AttachmentSubmitValidator;
import kd.fi.er.validator.ReimburseTypeSettingValidator;
import kd.fi.er.validator.SensetiveFieldSubmitValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用标准卡点，申请，报销
 */
public class FeeStandControlOp extends AbstractOperationServicePlugIn {

    /**
     * Keeps bills whose billstatus is one of the three listed codes out of the usage-count query;
     * every DimensionMonster filter appends this one static instance.
     */
    private static final QFilter statusFilter = new QFilter("billstatus", "not in", new String[]{"A", "D", "H"});

    /**
     * Set by the summary and duplicate checks inside the validator and read later when the
     * transaction begins, so validation must run first. The bills that went over are kept in
     * summaryOverBills, by identity since a new bill gets its id only when saved, so only those
     * bills are marked stdover.
     */
    private final Set<DynamicObject> summaryOverBills = Sets.newIdentityHashSet();

    /**
     * firing when call prepare operation data
     *
     * @param e the prepare property event args
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Add fields
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
        // Rows are keyed and reported by seq, and checkDupEntryByNotSumControl turns seq into an
        // index with seq - 1, so seq must be loaded even if the operation metadata leaves it out.
        e.getFieldKeys().add("expenseentryentity.seq");
    }

    /**
     * firing when add operation vaildators
     *
     * @param e the addValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // FeeStandControlValidate is the validator that fills summaryOverBills and sets row isover
        // flags, both of which are read when the transaction begins.
        e.addValidator(new FeeStandControlValidate());
        e.addValidator(new ReimburseTypeSettingValidator());
        e.addValidator(new SensetiveFieldSubmitValidator());
        e.addValidator(new AttachmentSubmitValidator());
    }

    /**
     * firing when begin operation transaction
     *
     * @param e the BeginOperationTransactionArgs
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Set isOver flag field
        super.beginOperationTransaction(e);
        // stdover becomes true when any row has isover true or the bill is in summaryOverBills.
        // Nothing here or in the validator sets isover back to false, so a row that already
        // carried true keeps the bill flagged.
        for (DynamicObject bill : e.getDataEntities()) {
            Optional<DynamicObject> findAny = bill.getDynamicObjectCollection(
                "expenseentryentity").stream().filter(v -> v.getBoolean("isover")).findAny();
            if (!findAny.isPresent() && !this.summaryOverBills.contains(bill)) {
                bill.set("stdover", Boolean.FALSE);
            } else {
                bill.set("stdover", Boolean.TRUE);
            }
        }
    }

    /**
     * Fee standard control validator. Batch control check.
     */
    class FeeStandControlValidate extends AbstractValidator {

        @Override
        public void validate() {
            // Ids of every bill in this batch, used later to drop them from the database query so
            // in-batch bills are not counted both from the database and from the current
            // submission.
            Set<Object> pks = Stream.of(getDataEntities()).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());
            for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                // A missing company is reported as an error for this bill only, and the other
                // checks are not run for it.
                if (bill.getDynamicObject("company") == null) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                        "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
                    // Skips only this bill; the remaining bills are still checked.
                    continue;
                }
                // The company primary key is cast to Long, so it must be a Long. Bills whose
                // bizitem and company have no fee standard turned on skip every check below.
                boolean openFeeStand = FeeStandardHelper.isOpenFeeStand(bill.getDynamicObject("bizitem"), (Long) bill.getDynamicObject("company").getPkValue());
                if (!openFeeStand) {
                    continue;
                }
                DynamicObject company = bill.getDynamicObject("company");
                Date bizdate = bill.getDate("bizdate");
                DynamicObject bizItem = bill.getDynamicObject(
                    "bizitem");
                // Dimension field keys for this bizitem. A key may name an entry field or a head
                // field, since getValueSafe falls back to the parent bill.
                List<String> dimensions = FeeStandardHelper.collectDimension(
                    bizItem);
                // Only rows whose expense item has isreimburseamountctl equal to "3" are
                // controlled; a row without an expense item maps to "null" and is dropped. Indexes
                // into this list are not seq values.
                List<DynamicObject> expenseentryentity = bill.getDynamicObjectCollection(
                    "expenseentryentity").stream().filter(v -> {
                    DynamicObject expenseitem = v.getDynamicObject("expenseitem");
                    return "3".equals(
                        expenseitem == null ? "null" : expenseitem.getString("isreimburseamountctl"));
                }).collect(Collectors.toList());
                // If any dimension is empty, the amount, count, summary and duplicate checks are
                // all skipped for this bill.
                if (checkMustInput(extendedDataEntity, dimensions, expenseentryentity)) {
                    continue; // Don't check next while occur mustInput error.
                }
                // Groups seqs by full dimension key (company, expense item, currency, bizitem and
                // dimension values). For example, rows 1 and 3 with identical values give one key
                // mapped to [1, 3].
                ArrayListMultimap<String, Integer> dimensionKeyMap = ArrayListMultimap.create();
                Map<Integer, DimensionMonster> dimensionMonsterMap = Maps.newHashMapWithExpectedSize(
                    expenseentryentity.size());
                for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
                    DynamicObject entry = expenseentryentity.get(rowIndex);
                    int seq = entry.getInt("seq");
                    DimensionMonster dimensionMonster = new DimensionMonster(entry, dimensions,
                        company, bizItem, 
                        entry.getDynamicObject(
                            "feestandid"), bill.getDynamicObject("applier"), bizdate);
                    // Keyed by seq, not list index, because the second loop looks the monster up
                    // by the row's seq.
                    dimensionMonsterMap.put(seq, dimensionMonster);
                    // Group row seqs by their full dimension key.
                    dimensionKeyMap.put(dimensionMonster.getTotolDimensionKey(), seq);
                }
                for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
                    DynamicObject entry = expenseentryentity.get(rowIndex);
                    int seq = entry.getInt("seq");
                    // A row is over here when its amount exceeds its control amount and it has no
                    // standard, or a standard that is neither summary nor actual-expense. The row
                    // is marked isover, a tip is added, and the other-standard and usage-count
                    // checks are skipped for that row.
                    if (FeeStandardHelper.overFeeAmount(entry.getBigDecimal(FeeStandardHelper.getReimburseAmtKey()), entry.getBigDecimal(FeeStandardHelper.getControlAmtKey())) // 超标
                        && (entry.getDynamicObject("feestandid") == null || !entry.getDynamicObject("feestandid").getBoolean("summarycontrol") && !entry.getDynamicObject("feestandid").getBoolean(
                        "actualreimexpense"))) {
                        entry.set("isover", Boolean.TRUE);
                        String tips = String.format(
                            ResManager.loadKDString("第%1s行，“%2s”超出“%3s”。",
                                "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), seq,
                            getDisplayName(entry, getTipAmtKey()),
                            getDisplayName(entry, "controlamt"));
                        addOverStdTips(extendedDataEntity, tips);
                        continue;
                    }
                    // 其他标准存在且勾选计入其他标准
                    if (entry.getDynamicObject("feestandid") != null && entry.getDynamicObject(
                        "feestandid").getBoolean("otherstand") && !entry.getDynamicObject(
                        "feestandid").getBoolean("actualreimexpense")) {
                        if (entry.getBigDecimal(FeeStandardHelper.getOtherFeeAmtKey()).compareTo(
                            entry.getBigDecimal(FeeStandardHelper.getOtherControlAmtKey())) > 0) {
                            entry.set("isover", Boolean.TRUE);
                            String tips = String.format(
                                ResManager.loadKDString("第%1s行，“%2s”超出“%3s”。",
                                    "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), seq,
                                getDisplayName(entry, "otherfeeamount"),
                                getDisplayName(entry, "othercontrolamt"));
                            addOverStdTips(extendedDataEntity, tips);
                        }
                        // 其他费用是否酒费,酒费计入总标准
                        if ("1".equals(entry.get("wineway")) && !(entry.getDynamicObject("feestandid").getBoolean("summarycontrol"))) {// 勾总标准后，酒费金额计入总费用，不需要按照酒费计算
                            BigDecimal totalAmt = entry.getBigDecimal(FeeStandardHelper.getOtherFeeAmtKey()).add(entry.getBigDecimal(FeeStandardHelper.getReimburseAmtKey()));
                            if (totalAmt.compareTo(entry.getBigDecimal(FeeStandardHelper.getControlAmtKey())) > 0) {
                                entry.set("isover", Boolean.TRUE);
                                String tips = String.format(
                                    ResManager.loadKDString("第%1s行，“%2s”超出“%3s”。",
                                        "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), seq,
                                    getDisplayName(entry, "otherfeeamount").concat("+").concat(getDisplayName(entry, getTipAmtKey())),
                                    getDisplayName(entry, "controlamt"));
                                addOverStdTips(extendedDataEntity, tips);
                            }
                        }
                    }
                    DimensionMonster dimensionMonster = dimensionMonsterMap.get(seq);
                    // This is the same object as the row's feestandid, captured when the monster
                    // was built.
                    DynamicObject feeStand = dimensionMonster.getFeeStand();
                    // Check control times. Control times not greater than 0 means not control.
                    if (feeStand != null && !feeStand.getBoolean("actualreimexpense")) {
                        int ctlNum = feeStand.getInt("ctlnumber");
                        // Usage counting applies only when ctlnumber is positive; zero or negative
                        // means there is no count limit.
                        if (ctlNum > 0) {
                            // The query narrows saved bills by the fixed fields, applier, period
                            // and status, and this batch's ids are removed. The full bills are
                            // then loaded and matched again on the dimension values, which the
                            // query does not filter.
                            DynamicObjectCollection query = QueryServiceHelper.query(getEntityKey(), "id",
                                dimensionMonster.getBillFilter());
                            Object[] pkArr = query.stream().filter(v -> !pks.contains(v.get("id"))).map(
                                v -> v.get("id")).collect(Collectors.toList()).toArray();
                            List<DynamicObject> sameDeminsionBillsFromDB = matchSameDeminsionBill(
                                entry, bill, dimensions, BusinessDataServiceHelper.load(pkArr, bill.getDynamicObjectType()));
                            // In-batch bills with the same applier and period are matched the same
                            // way. matchSameDeminsionBill drops the current bill by comparing
                            // primary keys.
                            List<DynamicObject> sameDeminsionBillsFromCurSubmit = matchSameDeminsionBill(
                                entry, bill, dimensions, filterSameApplierAndPeriod(dimensionMonster).toArray());
                            // Reaching the limit already counts as over. For example, with
                            // ctlnumber 2, one saved bill plus one other bill in the batch gives 2
                            // >= 2, and the tip lists both bill numbers.
                            if (sameDeminsionBillsFromDB.size() + sameDeminsionBillsFromCurSubmit.size() >= ctlNum) {
                                String tips = String.format(
                                    ResManager.loadKDString("第[%1s]行已超费用控制次数，已使用单据：[%2s]",
                                        "FeeStandardControlOp_overstdtip_1", "fi-er-opplugin"),
                                    seq, getBillNos(sameDeminsionBillsFromDB,
                                        sameDeminsionBillsFromCurSubmit));
                                addOverStdTips(extendedDataEntity, tips);
                            }
                        }
                    }
                }
                // Runs on the controlled rows after the per-row checks, including rows that were
                // already flagged.
                checkSummaryControl(extendedDataEntity, expenseentryentity);

                // The duplicate-key total is checked only when the feestand.checkDup configuration
                // is true.
                if (checkDup()) {
                    // Check duplicate entries only by not sum control.
                    checkDupEntryByNotSumControl(extendedDataEntity, dimensionKeyMap);
                }
            }
        }

        /**
         * Adds one error for each empty dimension in each row; a null value, or one whose string
         * form is empty, counts as empty. Returns true if any error was added.
         */
        private boolean checkMustInput(ExtendedDataEntity extendedDataEntity,
            List<String> dimensions, List<DynamicObject> expenseentryentity) {
            boolean mustInput = false;
            for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
                DynamicObject entry = expenseentryentity.get(rowIndex);
                for (String field : dimensions) {
                    Object value = getValueSafe(entry, field);
                    if (value != null && !StringUtils.isEmpty(value.toString())) {
                        continue;
                    }
                    mustInput = true;
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                            "第%1s行，请填写“%2s”。", "FeeStandardControlOp_mustinputtips", "fi-er-opplugin"),
                        entry.get("seq"), getDisplayName(entry, field)));
                }
            }
            return mustInput;
        }

        private List<ExtendedDataEntity> filterSameApplierAndPeriod(DimensionMonster dimensionMonster) {
            // The period bounds come from the standard's ctlperiod and the current bill's bizdate.
            // Both bounds are inclusive, and bills with no bizdate are excluded.
            Date[] periodDate = FeeStandardHelper.getPeriodDate(
                dimensionMonster.feeStand.getString("ctlperiod"), dimensionMonster.bizdate);
            // The result includes the current bill itself, which matchSameDeminsionBill removes
            // later.
            return Stream.of(getDataEntities()).filter(v -> {
                DynamicObject other = v.getDataEntity();
                Date otherDate = other.getDate("bizdate");
                return FeeStandardHelper.equals(dimensionMonster.applier, other.get("applier"))
                    && otherDate != null && !otherDate.before(periodDate[0])
                    && !otherDate.after(periodDate[1]);
            }).collect(Collectors.toList());
        }

        /**
         * Saved bill numbers come first, then in-batch ones, all joined with commas.
         */
        private String getBillNos(List<DynamicObject> sameDeminsionBillsFromDB, List<DynamicObject> sameDeminsionBillsFromCurSubmit) {
            List<String> list = Lists.newArrayListWithExpectedSize(
                sameDeminsionBillsFromDB.size() + sameDeminsionBillsFromCurSubmit.size());
            sameDeminsionBillsFromDB.stream().forEach(v -> list.add(v.getString("billno")));
            sameDeminsionBillsFromCurSubmit.stream().forEach(
                v -> list.add(v.getString("billno")));
            return StringUtils.join(list, ",");
        }

        /**
         * 从获取的bills中筛选出同维度的单据, 获取到的单据中必须要过滤掉当前校验的单据。
         */
        private List<DynamicObject> matchSameDeminsionBill(DynamicObject entry,
            DynamicObject curBill, List<String> dimensions, Object[] bills) {
            List<DynamicObject> sameDeminsionBills = Lists.newArrayListWithExpectedSize(4);
            // Accepts both in-batch ExtendedDataEntity wrappers and bills loaded from the
            // database.
            for (Object obj : bills) {
                DynamicObject bill = null;
                if (obj instanceof ExtendedDataEntity) {
                    bill = ((ExtendedDataEntity)obj).getDataEntity();
                } else {
                    bill = (DynamicObject)obj;
                }
                // A bill matches when its primary key differs from the current bill's and its
                // company, bizitem and at least one row agree with the checked row.
                if (!bill.getPkValue().equals(curBill.getPkValue()) && matchDeminsion(entry,
                    curBill, bill, dimensions)) {
                    sameDeminsionBills.add(bill);
                }
            }
            return sameDeminsionBills;
        }

        /**
         * 判断否是同维度
         */
        private boolean matchDeminsion(DynamicObject entry, DynamicObject curBill,
            DynamicObject bill, List<String> dimensions) {
            return FeeStandardHelper.equals(curBill.get("company"),
                bill.get("company")) && FeeStandardHelper.equals(curBill.get("bizitem"),
                bill.get("bizitem")) && existSameEntry(entry, bill.getDynamicObjectCollection(
                "expenseentryentity"), dimensions);
        }

        /**
         * 判断是否存在相同条目
         */
        private boolean existSameEntry(DynamicObject curEntry, DynamicObjectCollection entrys,
            List<String> dimensions) {
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject)entrys.get(i);
                // A row matches when its expense item, its currency (the standard currency under
                // head-currency control, else the entry currency) and every dimension value equal
                // the checked row's.
                boolean dimensionEq =
                    FeeStandardHelper.equals(entry.get("expenseitem"), curEntry.get("expenseitem"))
                        && FeeStandardHelper.equals(entry.get(FeeStandardHelper
                                .headCurrencyControl() ? "feestandcurrency" : "entrycurrency"),
                        curEntry.get(
                        FeeStandardHelper.headCurrencyControl() ? "feestandcurrency" : "entrycurrency"))
                        && dimensionEq(curEntry, entry, dimensions);
                if (dimensionEq) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 判断指定维度是否相同
         */
        private boolean dimensionEq(DynamicObject curEntry, DynamicObject entry,
            List<String> dimensions) {
            // With an empty dimension list this stays true, so rows match on expense item and
            // currency alone.
            boolean dimensionEq = true;
            for (String field : dimensions) {
                if (!FeeStandardHelper.equals(getValueSafe(entry, field),
                    getValueSafe(curEntry, field))) {
                    dimensionEq = false;
                    break;
                }
            }
            return dimensionEq;
        }

        private void addOverStdTips(ExtendedDataEntity extendedDataEntity, String tips) {
            // When the company parameter is "3", the tip becomes a warning with its full stop
            // removed; otherwise it is an error. The company is non-null here because validate
            // skips bills without one.
            if (justWarning((Long) extendedDataEntity.getDataEntity().getDynamicObject(
                "company").getPkValue())) {
                addWarningMessage(extendedDataEntity, tips.replace("。", ""));
            } else {
                addErrorMessage(extendedDataEntity, tips);
            }
        }

        private boolean justWarning(Long companyId) {
            return "3".equals(
                ErCommonUtils.getEMParameter(companyId, "feestandardcontroltype"));
        }

        private void checkSummaryControl(ExtendedDataEntity extendedDataEntity,
            List<DynamicObject> expenseentryList) {
            // Rows without a standard, or whose standard is not summary control or is
            // actual-expense, take no part in this check.
            if (expenseentryList == null || expenseentryList.isEmpty()) {
                return;
            }
            // 未勾实际费用、勾选累计控制的费用标准
            List<DynamicObject> expenseentrys = expenseentryList.stream().filter(
                v -> v.getDynamicObject("feestandid") != null && v.getDynamicObject(
                    "feestandid").getBoolean("summarycontrol") && !v.getDynamicObject(
                    "feestandid").getBoolean("actualreimexpense")).collect(Collectors.toList());
            if (expenseentrys == null || expenseentrys.isEmpty()) {
                return;
            }
            // Rows whose standards list related standards share a group keyed by the sorted ids
            // joined with commas, so related ids 7,3 and 3,7 both give "3,7". A row with no
            // related standards forms its own group, keyed by its primary key.
            Map<String, List<DynamicObject>> summaryControlMap = new HashMap<>();
            for (DynamicObject expense : expenseentrys) {
                //汇总费用控制累计的费用标准，累计同一总标准下的多个费用标准
                DynamicObjectCollection relatedstandards = expense.getDynamicObject(
                    "feestandid").getDynamicObjectCollection("relatedstandard");
                if (relatedstandards != null && !relatedstandards.isEmpty()) {
                    List<Long> ids = Lists.newArrayListWithExpectedSize(relatedstandards.size());
                    for (DynamicObject relatedstandard : relatedstandards) {
                        ids.add(relatedstandard.getLong("FBASEDATAID_id"));
                    }
                    // Sorting makes the key independent of the order in which the related
                    // standards are stored.
                    Collections.sort(ids);
                    String key = StringUtils.join(ids, ",");
                    List<DynamicObject> value = summaryControlMap.get(key);
                    if (value == null) {
                        value = Lists.newArrayListWithExpectedSize(2);
                    }
                    value.add(expense);
                    summaryControlMap.put(key, value);
                    continue;
                }
                //无关联标准时，key为分录的id
                List<DynamicObject> value = summaryControlMap.get(expense.getPkValue().toString());
                if (value == null) {
                    value = Lists.newArrayListWithExpectedSize(2);
                }
                value.add(expense);
                summaryControlMap.put(expense.getPkValue().toString(), value);
            }
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = summaryControlMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = iterator.next();
                List<DynamicObject> summaryExpenseEntryList = entry.getValue();
                // The reimbursed amounts of all rows are summed; other fees are added only for
                // rows with wineway "1".
                BigDecimal expeapproveamount = summaryExpenseEntryList.stream().map(
                    e -> (BigDecimal)e.get(FeeStandardHelper.getReimburseAmtKey())).reduce(
                    (a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                BigDecimal otheramount = summaryExpenseEntryList.stream().filter(
                    l -> "1".equals(l.get("wineway"))).map(
                    e -> (BigDecimal)e.get(FeeStandardHelper.getOtherFeeAmtKey())).reduce(
                    (a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                BigDecimal controlamt = sumControlamt(summaryExpenseEntryList);
                // When a group is over, only the bill is added to summaryOverBills; no row isover
                // flag is set. For example, two rows of 200 and 150 under one standard with
                // control 300 give 350 > 300.
                if (FeeStandardHelper.overFeeAmount((expeapproveamount.add(otheramount)),
                    controlamt)) {
                    FeeStandControlOp.this.summaryOverBills.add(extendedDataEntity.getDataEntity());
                    List<Integer> seqList = summaryExpenseEntryList.stream().map(
                        v -> (v).getInt("seq")).collect(Collectors.toList());
                    // A one-row group uses the per-row message. Several rows get the total message
                    // listing their seqs. The amount label shows other fee plus amount only when
                    // the other total is positive.
                    if (seqList.size() == 1) {
                        addOverStdTips(extendedDataEntity,
                            String.format(
                                ResManager.loadKDString("第%1s行，“%2s”超出“%3s”。",
                                    "FeeStandardControlOp_overstdtip", "fi-er-opplugin"),
                                summaryExpenseEntryList.get(0).getInt("seq"),
                                BigDecimal.ZERO.compareTo(otheramount) < 0 ? getDisplayName(
                                    summaryExpenseEntryList.get(0),
                                    FeeStandardHelper.getOtherFeeAmtKey()).concat(
                                    "+").concat(
                                    getDisplayName(summaryExpenseEntryList.get(0),
                                        getTipAmtKey())) : getDisplayName(summaryExpenseEntryList.get(
                                    0), getTipAmtKey()),
                                getDisplayName(summaryExpenseEntryList.get(0), "controlamt")));
                    } else {
                        addOverStdTips(extendedDataEntity,
                            String.format(
                                ResManager.loadKDString(
                                    "第[%1s]行,“%2s”合计[%3s]超出“%4s”合计[%s]",
                                    "FeeStandardControlOp_overstdtip1", "fi-er-opplugin"),
                                StringUtils.join(seqList, ","),
                                BigDecimal.ZERO.compareTo(otheramount) < 0 ? getDisplayName(
                                    summaryExpenseEntryList.get(0),
                                    FeeStandardHelper.getOtherFeeAmtKey()).concat(
                                    "+").concat(
                                    getDisplayName(summaryExpenseEntryList.get(0),
                                        getTipAmtKey())) : getDisplayName(summaryExpenseEntryList.get(
                                    0), getTipAmtKey()),
                                expeapproveamount.add(otheramount).stripTrailingZeros().toPlainString(),
                                getDisplayName(summaryExpenseEntryList.get(0), "controlamt"),
                                controlamt.stripTrailingZeros().toPlainString()));
                    }
                }
            }
        }

        /**
         * With checkDup on, each distinct standard's control amount is counted once, taken from
         * the first row that carries it. Otherwise every row's control amount is summed. For
         * example, two rows with the same standard and control 300 give 300 with checkDup on, and
         * 600 with it off.
         */
        private BigDecimal sumControlamt(List<DynamicObject> summaryExpenseEntryList) {
            if (checkDup()) {
                Set<Object> dupSet = Sets.newHashSetWithExpectedSize(summaryExpenseEntryList.size());
                BigDecimal controlamt = BigDecimal.ZERO;
                for (int i = 0; i < summaryExpenseEntryList.size(); i++) {
                    DynamicObject feeStand = summaryExpenseEntryList.get(i).getDynamicObject("feestandid");
                    if (feeStand == null) {
                        continue;
                    }
                    if (dupSet.add(feeStand.getPkValue())) {
                        controlamt = controlamt.add(summaryExpenseEntryList.get(i).getBigDecimal(FeeStandardHelper.getControlAmtKey()));
                    }
                }
                return controlamt;
            }
            return summaryExpenseEntryList.stream().map(e -> (BigDecimal) e.get(FeeStandardHelper.getControlAmtKey())).reduce(
                (a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
        }

        /**
         * For each key shared by two or more rows, the first row's standard decides whether the
         * group is checked. The summed amounts are compared with the first row's control amount,
         * not with a sum. For example, 100 and 80 against a control of 150 give 180, which is
         * over, though each row alone passes.
         */
        private void checkDupEntryByNotSumControl(ExtendedDataEntity extendedDataEntity,
            ArrayListMultimap<String, Integer> dimensionKeyMap) {
            Set<String> keySet = dimensionKeyMap.keySet();
            for (String totolDimensionKey : keySet) {
                List<Integer> seqList = dimensionKeyMap.get(totolDimensionKey);
                if (seqList.size() <= 1) {
                    continue;
                }
                DynamicObjectCollection entrys = extendedDataEntity.getDataEntity().getDynamicObjectCollection(
                    "expenseentryentity");
                // seq - 1 is used as an index into the bill's full row collection, so this relies
                // on seq being the 1-based position of the row.
                DynamicObject feestand = entrys.get(seqList.get(0) - 1).getDynamicObject(
                    "feestandid");
                if (feestand == null || feestand.getBoolean("summarycontrol") || feestand.getBoolean(
                    "actualreimexpense")) {
                    continue;
                }
                BigDecimal expeapproveamount = BigDecimal.ZERO;
                BigDecimal otheramount = BigDecimal.ZERO;
                for (Integer seq : seqList) {
                    expeapproveamount = expeapproveamount.add(entrys.get(seq - 1).getBigDecimal(
                        FeeStandardHelper.getReimburseAmtKey()));
                    if ("1".equals(entrys.get(seq - 1).get("wineway"))) {
                        otheramount = otheramount.add(entrys.get(seq - 1).getBigDecimal(
                            FeeStandardHelper.getOtherFeeAmtKey()));
                    }
                }
                BigDecimal controlamt = entrys.get(seqList.get(0) - 1).getBigDecimal(
                    FeeStandardHelper.getControlAmtKey());
                if (FeeStandardHelper.overFeeAmount(expeapproveamount.add(otheramount),
                    controlamt)) {
                    FeeStandControlOp.this.summaryOverBills.add(extendedDataEntity.getDataEntity());
                    // seqList is printed through its toString, giving for example [1, 3]. The
                    // field labels are taken from the bill's first row.
                    addOverStdTips(extendedDataEntity, String.format(
                        ResManager.loadKDString(
                            "第%1s行维度重复，%2s的汇总金额（%3s）超过%4s的金额（%s）。",
                            "FeeStandardControlOp_dupentrytips", "fi-er-opplugin"),
                        seqList, getDisplayName(entrys.get(0), getTipAmtKey()),
                        expeapproveamount.add(otheramount).stripTrailingZeros().toPlainString(),
                        getDisplayName(entrys.get(0), "controlamt"),
                        controlamt.stripTrailingZeros().toPlainString()));
                }
            }
        }

        /**
         * 获取报销/冲销款/申请校验的金额字段
         *
         * @return amount field key
         */
        private String getTipAmtKey() {
            // headCurrencyControl also decides the currency field used in dimension keys, matching
            // and the bill filter, so the amount shown here follows the same setting.
            if (FeeStandardHelper.headCurrencyControl()) {
                // 取本位币报销金额（currexpenseamount）
                return "currexpenseamount";
            }
            // 取报销金额（expenseamount）
            return "expenseamount";
        }

        private boolean checkDup() {
            // Read on each call, so one validation run may read it several times; it controls both
            // the duplicate check and the deduplication in sumControlamt.
            return ErStdConfig.getBoolean("feestand.checkDup");
        }

    }

    /**
     * 维度控制对象
     */
    class DimensionMonster {
        /**
         * 维度的组成：费用具体维度+维度值。 组成形式：费用具体维度1:维度值1|费用具体维度2:维度值2|...。
         */
        private String dimensionKey;
        /**
         * 固定维度标识。c:公司ID|e:费用项目|cu:币种|st:使用环节ID
         */
        private String indexDimensionKey;
        /**
         * indexDimensionKey followed directly by dimensionKey, for example "c:10|e:20|cu:1|st:30"
         * + "f1:5|"; rows with equal strings are grouped as duplicates.
         */
        private String totolDimensionKey;
        /**
         * 维度和值的map，key为维度字段，value为维度值。
         */
        private Map<String, Object> dimensionMap;
        /**
         * 费用项目。
         */
        private DynamicObject expenseitem;
        /**
         * 币种。
         */
        private DynamicObject currency;
        /**
         * 申请人公司。
         */
        private DynamicObject company;
        /**
         * 申请人员工。
         */
        private DynamicObject applier;
        /**
         * 使用环节。
         */
        private DynamicObject bizitem;
        /**
         * 业务日期。
         */
        private Date bizdate;
        /**
         * 费用标准。
         */
        private DynamicObject feeStand;

        public DimensionMonster(final DynamicObject entry, final List<String> dimensions,
            final DynamicObject company, final DynamicObject bizitem,
            final DynamicObject feeStand, final DynamicObject applier, final Date bizdate) {
            // Both key parts are set by these two calls, so they must run before the concat below.
            initIndexDimension(entry, company, bizitem);
            buildDimensionMap(entry, dimensions);
            this.totolDimensionKey = this.indexDimensionKey.concat(this.dimensionKey);
            this.feeStand = feeStand;
            this.applier = applier;
            this.bizitem = bizitem;
            this.bizdate = bizdate;
        }

        private void initIndexDimension(DynamicObject entry, DynamicObject company,
            DynamicObject bizitem) {
            this.company = company;
            this.expenseitem = entry.getDynamicObject("expenseitem");
            if (FeeStandardHelper.headCurrencyControl()) {
                this.currency = entry.getDynamicObject("feestandcurrency");
            } else {
                this.currency = entry.getDynamicObject("entrycurrency");
            }
            // Uses the bizitem parameter, because this.bizitem is assigned only later in the
            // constructor.
            this.indexDimensionKey = String.format("c:%1s|e:%2s|cu:%3s|st:%4s",
                format(this.company), format(this.expenseitem), format(this.currency),
                format(bizitem));
        }

        /**
         * Each pair ends with "|", and a missing value is written as "null", so an empty and a
         * missing dimension produce different keys.
         */
        private void buildDimensionMap(DynamicObject entry, List<String> dimensions) {
            this.dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
            StringBuilder sb = new StringBuilder();
            for (String field : dimensions) {
                Object value = getValueSafe(entry, field);
                this.dimensionMap.put(field, value);
                sb.append(field).append(":").append(format(value)).append("|");
            }
            this.dimensionKey = sb.toString();
        }

        private String format(Object value) {
            // Referenced objects are written by primary key, so two references to the same record
            // give the same key.
            if (value instanceof DynamicObject) {
                return ((DynamicObject)value).getPkValue().toString();
            }
            return value == null ? "null" : value.toString();
        }

        public String getTotolDimensionKey() {
            return this.totolDimensionKey;
        }

        public Map<String, Object> getDimensionMap() {
            return this.dimensionMap;
        }

        public DynamicObject getFeeStand() {
            return this.feeStand;
        }

        /**
         * Calls getPkValue on expense item, currency, bizitem, company and applier, so each must
         * be set. The query matches bills where any row has the same expense item and currency,
         * not one specific row.
         */
        public QFilter[] getBillFilter() {
            QFilter q1 = new QFilter("expenseentryentity.expenseitem", "=",
                this.expenseitem.getPkValue());
            QFilter q2;
            if (FeeStandardHelper.headCurrencyControl()) {
                q2 = new QFilter("expenseentryentity.feestandcurrency", "=",
                    this.currency.getPkValue());
            } else {
                q2 = new QFilter("expenseentryentity.entrycurrency", "=",
                    this.currency.getPkValue());
            }
            QFilter q4 = new QFilter("bizitem", "=", this.bizitem.getPkValue());
            QFilter q5 = new QFilter("company", "=", this.company.getPkValue());
            QFilter q6 = getTimeFilter();
            QFilter q7 = new QFilter("applier", "=", this.applier.getPkValue());
            return new QFilter[]{q1, q2, q4, q5, q6, q7, statusFilter};
        }

        private QFilter getTimeFilter() {
            // feeStand must be non-null here; validate builds the filter only after checking that
            // the standard exists.
            String ctlPeriod = this.feeStand.getString("ctlperiod");
            Date[] periodDate = FeeStandardHelper.getPeriodDate(ctlPeriod, this.bizdate);
            return QFilter.of("bizdate >= ? and bizdate <= ?",
                new Object[]{periodDate[0], periodDate[1]});
        }
    }

    private Object getValueSafe(DynamicObject entry, String field) {
        Object value = null;
        // Falls back to the parent bill when the entry type has no such property, so head fields
        // can serve as dimensions; in that case the entry must have a parent.
        if (entry.getDynamicObjectType().getProperty(field) != null) {
            value = entry.get(field);
        } else {
            value = ((DynamicObject)entry.getParent()).get(field);
        }
        return value;
    }

    private String getDisplayName(DynamicObject entry, String field) {
        // Labels come from the bill's field display names and are used in every tip message.
        return BillSettingRuleUtil.getDisplayName(entry, field);
    }
}
