/*
 * Public reimbursement bills pass through three steps here. The plugin loads all bill fields plus
 * the invoice row sequence, registers one validator, and before the transaction executes computes
 * each bill's non-payable amount. The validator checks each bill in a fixed order: contract
 * expense rows against receipt and write-off rows, currency consistency, asset details, applicant
 * company, and invoice issuer against the payer unit. Most errors abandon the bill at once, so
 * later checks do not run for it. Warnings, and the asset checks that are skipped, fall through to
 * the company and invoice checks.
 */
package kd.fi.er.opplugin.publicbiz.bill.publicreim;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 公务类报销单-操作插件
 */
public class PublicreimBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list is taken before all fields are added, so the invoice sequence key is appended
        // to the same list the operation will load.
        List<String> fieldKeys = e.getFieldKeys();
        //获取全部字段
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        fieldKeys.add("invoiceentry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PublicReimValidator());
    }

    /**
     * Reports problems per bill through addErrorMessage and addWarningMessage; it keeps no state
     * between bills.
     */
    static class PublicReimValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] billsExtendedDataEntity = getDataEntities();
            // The label lets nested loops drop the rest of a bill's checks after its first error.
            billLoop:
            for (ExtendedDataEntity billExtendedDataEntity : billsExtendedDataEntity) {
                DynamicObject bill = billExtendedDataEntity.getDataEntity();
                DynamicObjectCollection expEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                DynamicObjectCollection accEntrys = bill.getDynamicObjectCollection("accountentry");
                Object detailtype = bill.get("detailtype");
                // Only contract-type bills check that every expense row traces back, by source
                // entry id, to a receipt row or a write-off row.
                if (StringUtils.equalsIgnoreCase(detailtype.toString(), "biztype_contract")) {
                    DynamicObjectCollection writeOffEntrys = bill.getDynamicObjectCollection("writeoffmoney");
                    Set<Long> writeSrcEntryIds = writeOffEntrys.stream().map(r -> r.getLong("srcofsrcentryid")).collect(Collectors.toSet());
                    Set<Long> accSrcEntryIds = accEntrys.stream().map(r -> r.getLong("recsrcentryid")).collect(Collectors.toSet());
                    // With no receipt rows, no expense row is checked at all, even against
                    // write-off rows.
                    if (accEntrys.size() > 0) {
                        for (DynamicObject expEntry : expEntrys) {
                            Long expEntrySrcEntryId = expEntry.getLong("wbsrcentryid");
                            // For example, an expense row with source id 5 passes if any receipt
                            // or write-off row carries 5, and fails otherwise.
                            if (!accSrcEntryIds.contains(expEntrySrcEntryId) && !writeSrcEntryIds.contains(expEntrySrcEntryId)) {
                                addErrorMessage(billExtendedDataEntity,
                                        String.format(ResManager.loadKDString("费用明细分录：%s行，没有找到对应的收款信息", "PublicreimBillOp_11",
                                                "fi-er-opplugin", new Object[0]), expEntry.getInt("seq")));
                                continue billLoop;
                            }

                            List<DynamicObject> accEntrySet = accEntrys.stream()
                                    .filter(r -> expEntrySrcEntryId.compareTo(r.getLong("recsrcentryid")) == 0)
                                    .collect(Collectors.toList());
                            // A row matched only through write-off has no receipt row, so its
                            // amount comparison is skipped.
                            if (accEntrySet == null || accEntrySet.size() <= 0) continue;
                            BigDecimal expAmount = expEntry.getBigDecimal("expeapproveamount");
                            // Only the first receipt row with the same source id is compared.
                            DynamicObject accEntry = accEntrySet.get(0);
                            BigDecimal accAmount = accEntry.getBigDecimal("orireceiveamount");
                            // The contract setting is read from the applicant company's system
                            // parameter and is null when no company is set.
                            String contractType = bill.get("company") == null ? null : SystemParamterUtil.getRelationContract((Long) ((DynamicObject) bill.get("company")).getPkValue());
                            // With setting "0", approved 100 against receipt 120 is an error,
                            // while approved 120 against receipt 100 passes.
                            if ("0".equals(contractType) && expAmount.compareTo(accAmount) < 0) {
                                addErrorMessage(billExtendedDataEntity,
                                        String.format(ResManager.loadKDString("收款信息分录中%s行的付款金额大于报销金额不能进行付款。", "PublicreimBillOp_8", "fi-er-opplugin", new Object[0]), accEntry.getInt("seq")));
                                continue billLoop;
                            }
                        }
                    }
                }

                // Under original-currency write-off with contract rows, contract, expense and
                // receipt currencies are pooled into one set of ids.
                String writeofftype = (String) bill.get("writeofftype");
                DynamicObjectCollection contractentryEntrys = bill.getDynamicObjectCollection("contractentry");
                if (contractentryEntrys != null
                        && contractentryEntrys.size() > 0
                        && WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
                    Set<Long> concurrency = contractentryEntrys.stream().map(v -> (Long) ((DynamicObject)v.get("contractexpcurrency")).getPkValue()).collect(Collectors.toSet());
                    Set<Long> expcurrency = expEntrys.stream().map(p -> (Long) ((DynamicObject)p.get("entrycurrency")).getPkValue()).collect(Collectors.toSet());
                    Set<Long> acccurrency = accEntrys.stream().map(p -> (Long) ((DynamicObject)p.get("accountcurrency")).getPkValue()).collect(Collectors.toSet());
                    Set<Long> totalIds = Sets.newHashSet();
                    totalIds.addAll(concurrency);
                    totalIds.addAll(expcurrency);
                    totalIds.addAll(acccurrency);
                    // For example, CNY on contract and expense rows but USD on a receipt row gives
                    // two ids and an error.
                    if(totalIds.size() > 1){
                        addErrorMessage(billExtendedDataEntity, ResManager.loadKDString(
                                "所有费用明细分录币种、关联合同分录币种、收款信息分录币种必须一致。",
                                "RelationContractAmountValidator_13", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                }

                Object reimburseType = bill.get("reimbursetype");
                // The label lets asset checks end early and go on to the company check without
                // abandoning the bill.
                assetCheck:
                if (reimburseType != null && StringUtils.equalsIgnoreCase("asset", reimburseType.toString())) {
                    DynamicObject assetOrg = bill.getDynamicObject("assetorg");
                    if (assetOrg == null) {
                        addErrorMessage(billExtendedDataEntity,
                                ResManager.loadKDString("资产组织不能为空。", "PublicreimBillOp_10", "fi-er-opplugin", new Object[0]));
                        // A missing asset organization is an error and moves straight to the next
                        // bill.
                        continue;
                    }
                    // 获取资产明细
                    DynamicObjectCollection assetEntry = bill.getDynamicObjectCollection("assetentry");
                    // An asset bill with no asset rows skips the remaining asset checks.
                    if (assetEntry == null || assetEntry.size() < 1) {
                        break assetCheck;
                    }
                    // Maps each asset currency to the first non-zero exchange rate seen for it.
                    HashMap<DynamicObject, BigDecimal> currencyAndExchangedRateRecorder = new HashMap<>();
                    // The approved amounts of all expense rows are summed; zero when there are
                    // none.
                    BigDecimal sumOfExpeApproveCurAmount = expEntrys.stream().map(
                            e -> e.getBigDecimal(
                                    "expeapprovecurramount"))
                            .reduce(BigDecimal::add)
                            .orElseGet(() -> BigDecimal.valueOf(0));
                    BigDecimal sumOfAssetCurrAmount = BigDecimal.ZERO;
                    BigDecimal sumOfAssettaxamount = BigDecimal.ZERO;
                    // The loop starts at the collection's start row index, but messages number
                    // rows as i + 1.
                    for (int i = assetEntry.getStartRowIndex(); i < assetEntry.size(); i++) {
                        DynamicObject row = assetEntry.get(i);
                        String assetName = row.getString("asset_name");
                        DynamicObject assetUnit = row.getDynamicObject("asset_unit");

                        // 资产名称和计量单位不能为空
                        if (StringUtils.isBlank(assetName) || assetUnit == null) {
                            // A missing asset name or unit abandons the bill before its amounts
                            // enter the totals.
                            addErrorMessage(billExtendedDataEntity,
                                    String.format(ResManager.loadKDString("请填写第%s行资产明细中资产名称和计量单位。", "PublicreimBillOp_13", "fi-er-opplugin", new Object[0]), i + 1));
                            continue billLoop;
                        }

                        // 计算总金额
                        sumOfAssetCurrAmount = sumOfAssetCurrAmount
                                .add(row.getBigDecimal("assetcurrexpenseamount"));

                        // 计算总税额
                        sumOfAssettaxamount = sumOfAssettaxamount
                                .add(row.getBigDecimal("assettaxamount"));

                        DynamicObject assetCurrency = row.getDynamicObject("assetcurrency");
                        BigDecimal assetExchangedRate = row.getBigDecimal("assetexchangerate");
                        // 验证资产汇率是否一致
                        BigDecimal oldExchangedRate = currencyAndExchangedRateRecorder.get(assetCurrency);
                        // An absent or zero recorded rate is replaced. USD 7.1 then USD 7.2 is an
                        // error; USD 0 then USD 7.2 records 7.2.
                        if (oldExchangedRate == null || BigDecimal.ZERO.compareTo(oldExchangedRate) == 0) {
                            currencyAndExchangedRateRecorder.put(assetCurrency, assetExchangedRate);
                        } else if (oldExchangedRate.compareTo(assetExchangedRate) != 0) {
                            addErrorMessage(billExtendedDataEntity,
                                    ResManager.loadKDString("资产信息同一种币种请录入相同汇率。", "PublicreimBillOp_15", "fi-er-opplugin", new Object[0]));
                            continue billLoop;
                        }
                    }

                    // 校验参数为2时跳过以下金额与税额校验
                    if ("2".equals(
                            ErStdConfig.get("TassetsCheck"))) {
                        break assetCheck;
                    }

                    // 报账总金额 vs 资产总金额
                    String billStatus = bill.getString("billstatus");
                    // A gap of up to 0.05 is tolerated: approved 100.00 against asset 99.94
                    // differs by 0.06 and compares greater.
                    int compare = sumOfExpeApproveCurAmount.subtract(sumOfAssetCurrAmount)
                            .abs().compareTo(new BigDecimal("0.05"));
                    // The warning needs both a gap and status A or D. With any other status, a gap
                    // is ignored and the tax check still runs.
                    if (compare > 0 && (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus))) {
                        addWarningMessage(billExtendedDataEntity,
                                ResManager.loadKDString("报账总金额不等于资产总金额。", "PublicreimBillOp_16",
                                        "fi-er-opplugin", new Object[0]));
                        break assetCheck;
                    }

                    // 费用明细 vs 资产明细总税额
                    BigDecimal sumOfExpeTaxamount = expEntrys.stream().map(
                            e -> e.getBigDecimal("taxamount"))
                            .reduce(BigDecimal::add)
                            .orElseGet(() -> BigDecimal.valueOf(0));
                    if (sumOfExpeTaxamount.compareTo(sumOfAssettaxamount) != 0) {
                        addWarningMessage(billExtendedDataEntity,
                                ResManager.loadKDString("费用明细中税额不等于资产信息中税额。",
                                        "PublicreimBillOp_17",
                                        "fi-er-opplugin", new Object[0]));
                        break assetCheck;
                    }
                }

                // 报销申请人公司不能为空
                DynamicObject company = bill.getDynamicObject("company");
                // Without a company the invoice check cannot read its parameter, so the bill stops
                // here.
                if(company == null){
                    addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                            "ErReimburseBaseBillEdit_0", "fi-er-formplugin", new Object[0]));
                    continue;
                }

                DynamicObject wlunit = bill.getDynamicObject("billpayerid");
                // The company parameter turns the issuer check off when null or "0", warns when
                // "1", and raises errors for any other value.
                Object issamewlunitinvoice = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(bill.getDynamicObject("company")), "issamewlunitinvoice");
                if(issamewlunitinvoice != null && !"0".equals(issamewlunitinvoice.toString())){
                    // The check needs a payer unit with a non-empty name.
                    if(wlunit != null && !StringUtils.isEmpty(wlunit.getString("name"))){
                        DynamicObjectCollection invoiceentry = bill.getDynamicObjectCollection("invoiceentry");
                        if(invoiceentry != null && invoiceentry.size() != 0){
                            for(int i = 0; i < invoiceentry.size(); i++){
                                // Invoice rows with an empty issuer name are skipped.
                                if(!StringUtils.isEmpty(invoiceentry.get(i).getString("makeoutcompname"))){
                                    // Half-width brackets become full-width and spaces are dropped
                                    // on both sides, so "A Co (X)" and "A Co（X）" match.
                                    String makeoutcompname = invoiceentry.get(i).getString("makeoutcompname").
                                            replaceAll("\\(", "（").replaceAll("\\)", "）").replaceAll(" ", "");
                                    if (StringUtils.isEmpty(makeoutcompname) || makeoutcompname.equals(wlunit.getString("name").
                                            replaceAll("\\(", "（").replaceAll("\\)", "）").replaceAll(" ", ""))) {
                                        continue;
                                    }
                                    if("1".equals(issamewlunitinvoice.toString())){
                                        // Each mismatched invoice row produces its own message,
                                        // numbered from one.
                                        buildWarnMessage(billExtendedDataEntity, i + 1);
                                    }else {
                                        buildErrorMessage(billExtendedDataEntity, i + 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        /**
         * Formats the one-based invoice row into a blocking error message.
         */
        public void buildErrorMessage(ExtendedDataEntity dataEntity, int rowIndex) {
            String fmt = ResManager.loadKDString("往来单位与发票信息第%s行开票公司不一致，请修改后提交。","PublicReimOpValidator_0", "fi-er-opplugin",  new Object[0]);
            addErrorMessage(dataEntity, String.format(fmt, rowIndex));
        }

        /**
         * Formats the one-based invoice row into a warning message.
         */
        public void buildWarnMessage(ExtendedDataEntity dataEntity, int rowIndex) {
            String fmt = ResManager.loadKDString("往来单位与发票信息第%s行开票公司不一致，是否提交？","PublicReimOpValidator_1", "fi-er-opplugin",  new Object[0]);
            addWarningMessage(dataEntity, String.format(fmt, rowIndex));
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] objects = e.getDataEntities();
        for (DynamicObject bill : objects) {
            PublicBillUtil.calNonpayAmount(bill);
        }
    }

}
