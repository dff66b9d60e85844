/*
 * Checks travel reimbursement bills when they are submitted. validate runs each bill through a
 * fixed sequence: header checks (trip area, approved amount), then per-trip checks of dates,
 * exchange rates, tax against amount and trip totals, then payee entries against the cash-out
 * amount. After that it calls the helpers for required fields on new-style bills, unreimbursed
 * orders, linked application bills that already have downstream reimbursements, and travelers
 * against linked applications. Most checks record one error and abandon that bill through a
 * labelled continue. The required-field and traveler helpers can record several messages for one
 * bill. Many steps are switched on or off by company-level parameters read through
 * SystemParamterUtil.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.Recorder;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

/**
 * @desc 差旅报销单提交校验
 */
public class TripReimburseSubmitValidator extends AbstractValidator {

    /**
     * Runs each bill through a fixed chain of checks and stops at the first failure for that bill.
     * Bills later in the batch are still validated when one bill fails.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The label lets the nested trip and detail loops skip straight to the next bill. Checks
        // that come later for the same bill are not reached.
        billLoop:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The bill's company must be filled in, because getPkValue on a null company throws a
            // NullPointerException before any check runs.
            Long companyId = (Long) dynamicObject.getDynamicObject("company").getPkValue();
            DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");

            //申请校验出差地域控制方式=无控制、不校验；行程分录地域项为空时提示
            if (StringUtils.equals(dynamicObject.getString("billkind"),"0") && SystemParamterUtil.isEnableTripStandard(companyId)
                    && SystemParamterUtil.getTripStandardControlLevel(companyId) != ControlMethodEnum.NO_CONTROL) {
                // Builds a comma-separated list of 1-based row numbers for trip entries that have
                // no area. For example, rows at indexes 0 and 2 give "1,3". The result is an empty
                // string when every row has an area, which is why the next line tests isBlank.
                String msg = IntStream.range(0, tripEntrys.size()).filter(idx -> ((DynamicObject) tripEntrys.get(idx)).getDynamicObject("tripentryarea") == null).mapToObj(idx -> String.valueOf(idx + 1)).collect(Collectors.joining(","));
                if(!StringUtils.isBlank(msg)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程卡片分录第%s行出差地域不能为空，请修改。", "TripReimburseSubmitValidator_22", "fi-er-opplugin", new Object[0]),msg));
                    continue billLoop;
                }
            }


            // The company parameter decides whether the approved amount must be strictly positive.
            // When it is set, a null amount also fails.
            boolean isFlag = SystemParamterUtil.isReimburseAmountLargerZero(companyId);
            BigDecimal approveAmount = dynamicObject.getBigDecimal("approveamount");
            if (isFlag) {
                if (approveAmount == null || approveAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额必须大于0，请修改。",
                                "TripReimburseSubmitValidator_20", "fi-er-opplugin", new Object[0]));
                    continue billLoop;
                }
            }
             
            int tripEntrySize = tripEntrys.size();
            for (int index = 0; index < tripEntrySize; ++index) {
                // Start and end dates are required only for bill kind "0". Other kinds go straight
                // to the detail checks.
                String billKind = dynamicObject.getString("billkind");
                if ("0".equals(billKind) && ( (((DynamicObject)tripEntrys.get(index)).getDate("enddate") == null)
                                 || null == (((DynamicObject)tripEntrys.get(index)).getDate("startdate")))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s段行程开始时间，结束时间不能为空。",
                          "TripReimburseSubmitValidator_19", "fi-er-opplugin", new Object[0]), index + 1));
                    continue billLoop;
                }
                // Both accumulators are reset for each trip, so the monthly-settlement flag and
                // the amount total never carry over from an earlier trip.
                Boolean isMonthSettlement = Boolean.FALSE;
                BigDecimal totalEntryAmount = BigDecimal.ZERO;
                DynamicObjectCollection entrys = ((DynamicObject)tripEntrys.get(index))
                        .getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    // A single detail row without an exchange rate rejects the whole bill.
                    BigDecimal exchangeRate = entry.getBigDecimal("exchangerate");
                    if (exchangeRate == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("汇率不能为空","TripReimburseSubmitValidator_1", "fi-er-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                    String monthType = entry.getString("settlementtype");
                    // Rows with settlementtype "2" skip the tax check. The same value is tested
                    // again below to set isMonthSettlement.
                    if(expenseitem != null && !"2".equalsIgnoreCase(monthType)) {
                        String number = expenseitem.getString("number");
                        // 编码为002的费用项目：税额不能大于报销金额
                        if("002".equalsIgnoreCase(number)) {
                            BigDecimal oriEntryAmount = entry.getBigDecimal("orientryamount");
                            oriEntryAmount = oriEntryAmount == null ? BigDecimal.ZERO : oriEntryAmount;
                            BigDecimal taxAmount = entry.getBigDecimal("taxamount");
                            taxAmount = taxAmount == null ? BigDecimal.ZERO : taxAmount;
                            // Only expense item number "002" gets here, and a null tax or amount
                            // is treated as zero. The tax is compared with the absolute amount, so
                            // an amount of -100 with tax 10 passes and tax 120 fails.
                            if( taxAmount.compareTo(oriEntryAmount.abs()) > 0){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额必须大于税额。","TripReimburseSubmitValidator_2", "fi-er-opplugin", new Object[0]));
                                continue billLoop;
                            }
                        }
                    }
                    if ("2".equals(entry.getString("settlementtype"))) {
                        isMonthSettlement = Boolean.TRUE;
                    }
                    BigDecimal entryAmount = entry.getBigDecimal("entryamount");
                    // entryamount must be non-null on every row, because BigDecimal.add throws on
                    // null.
                    totalEntryAmount = totalEntryAmount.add(entryAmount);
                }
                BigDecimal tripAmount = BigDecimal.ZERO;
                if(null != tripEntrys.get(index)){
                    tripAmount = ((DynamicObject)tripEntrys.get(index)).getBigDecimal("tripamount");
                }
                // Runs only when no row in this trip is settlementtype "2" and the trip amount is
                // null or zero. If every detail row is an invoice-cloud row whose linked invoices
                // sum to zero, no error is raised and the equality check below still runs.
                if (!isMonthSettlement && (tripAmount == null || tripAmount.compareTo(BigDecimal.ZERO) == 0)) {
                    String tripInfo = null;
                    if (!isInvoiceAmoutZero(dynamicObject, tripEntrys, index)) {
                        // The message wording depends on whether the bill counts as a new-style
                        // reimbursement. The row number is passed as a format argument to both
                        // texts.
                        if (DailyBillServiceHelper.isNewTripReim(dynamicObject)) {
                            tripInfo = String.format(ResManager.loadKDString("全部差旅明细金额均为0，需至少一项不为0，请进行修改。", "TripReimburseSubmitValidator_14", "fi-er-opplugin", new Object[0]), index + 1);
                        } else {
                            tripInfo = String.format(ResManager.loadKDString("第%s段行程金额为0，请修改或删除后再提交。", "TripReimburseSubmitValidator_12", "fi-er-opplugin", new Object[0]), index + 1);
                        }

                        // When this config flag is set, the message is suppressed, but the continue
                        // below still ends validation of this bill without raising an error.
                        if(!ErStdConfig.getBoolean("validate.cancel.amountlargezero")){
                            this.addErrorMessage(dataEntity, tripInfo);
                        }
                        continue billLoop;
                    }
                }
                // compareTo ignores scale, so 100.0 and 100.00 are equal. Example: details of 30
                // and 70 with a trip amount of 100 pass, and a trip amount of 90 fails. A null
                // trip amount skips this check.
                if(null != tripAmount && tripAmount.compareTo(totalEntryAmount) != 0){
                        this.addErrorMessage(dataEntity,ResManager.loadKDString("行程金额应等于明细金额之和。","TripReimburseSubmitValidator_4", "fi-er-opplugin", new Object[0]));
                        continue billLoop;
                }
            }

            // 收款信息收款金额本位币之和应等于支付金额 存在多币种情况
            BigDecimal accAmounts = BigDecimal.ZERO;
            // encashamount is compared with compareTo below, so it must be non-null.
            BigDecimal encashAmount = dynamicObject.getBigDecimal("encashamount");
            List<Integer> indexs = new ArrayList<>();
            DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
            if (accountEntrys != null && !accountEntrys.isEmpty()) {
                // A 1-based row counter used to report payee rows whose bank is disabled.
                int index = 1;
                for (DynamicObject accountEntry : accountEntrys) {
                    if (accountEntry.getDynamicObject("accountcurrency") == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息币种。","TripReimburseSubmitValidator_8", "fi-er-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    // A null receiveamount on any payee row would throw, because add does not
                    // accept null.
                    accAmounts = accAmounts.add(accountEntry.getBigDecimal("receiveamount"));
                    DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
                    if (payerbank != null) {
                        if (!payerbank.getBoolean("enable")) {
                            indexs.add(index);
                        }
                    }
                    index++;
                }
            } else if (encashAmount.compareTo(accAmounts) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息。","TripReimburseSubmitValidator_5", "fi-er-opplugin", new Object[0]));
                continue billLoop;
            }
            // Repeats the comparison for bills that do have payee rows. Example: receive amounts
            // of 60 and 40 against a cash-out of 100 pass.
            if (encashAmount.compareTo(accAmounts) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款金额本位币之和应等于付现金额。","TripReimburseSubmitValidator_9", "fi-er-opplugin", new Object[0]));
                continue billLoop;
            }

            if (!indexs.isEmpty()) {
                this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。",
                                "TripReimburseSubmitValidator_21", "fi-er-opplugin", new Object[] {indexs.toString().replaceAll("[^\\d|,]","").replaceAll(",","，")}));
                continue billLoop;
            }
            // Errors found in new-style required fields do not stop the checks that follow for
            // this bill.
            if(DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())){
                newTripReimMustInputValidator(dataEntity);
            }

            // A non-null message means the order check failed. It is reported as it is and the
            // bill is abandoned.
            String message = TripNotReimbursedOrderUtil.getOrderExistReim(dynamicObject);
            if (null != message) {
                this.addErrorMessage(dataEntity, message);
                continue billLoop;
            }
            
            // The boolean result is not used here. A failure shows only through the error it adds.
            validatWriteOffApply(dataEntity);
            
            validateTravelersRelationTripReq(dataEntity);
            
        }
    }
    
    /**
     * 提交时校验报销单明细中的出差人员(明细中的出差人须在关联的出差申请单中)
     */
    private void validateTravelersRelationTripReq(ExtendedDataEntity dataEntity)
    {
        DynamicObject bill = dataEntity.getDataEntity();
        
        //系统参数：出差人与出差申请单选项
        DynamicObject company = bill.getDynamicObject("company");
        // The traveler check runs only when this company parameter is on and the bill has at least
        // one linked application entry.
        boolean travelersRelationTripReq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(company),"travelersrelationtripreq");//系统参数：出差人与出差申请单关联
        
        //关联冲申请分录
        DynamicObjectCollection writeOffApply = bill.getDynamicObjectCollection("writeoffapply");
        
        if(travelersRelationTripReq && CollectionUtils.isNotEmpty(writeOffApply))
        {
            //收集关联申请单中的所有出差人员
            Set<Object> travelerSet = writeOffApply
                    .stream()
                    .flatMap(w -> w
                            .getDynamicObjectCollection("applytravelers")
                            .stream()
                            .map(a -> a.getDynamicObject("fbasedataid").getPkValue())).collect(Collectors.toSet());
            
            DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");
            // Recorder serves as a mutable counter because the lambdas below can capture only
            // effectively final locals. Trip numbers start at 1.
            Recorder<Integer> tripIndex = new Recorder<Integer>(1);
            tripentries.forEach(tripentry->{
                // Detail numbering restarts at 1 for each trip. A message therefore names both the
                // trip and the row.
                Recorder<Integer> entryIndex = new Recorder<Integer>(1);
                tripentry.getDynamicObjectCollection("entryentity")
                    .forEach(entryentity->{
                        //差旅分录：出差人
                        entryentity.getDynamicObjectCollection("trip2travelers")
                        .forEach(traveler->{
                            //判断出差人员是否包含
                            if(!travelerSet.contains(traveler.getDynamicObject("fbasedataid").getPkValue()))
                                this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("第%1$s段行程，第%2$s行明细存在出差人不在关联出差申请单中，请修改。", "TripReimburseSubmitValidator_25", "fi-er-opplugin", new Object[0]), tripIndex.getRecord(),entryIndex.getRecord()));
                        });
                        
                        entryIndex.setRecord(entryIndex.getRecord()+1);
                    });

                tripIndex.setRecord(tripIndex.getRecord()+1);
            });
        }
    }

    /**
     * For each detail row that has an expense item and a positive actual amount, requires a
     * departure place for vehicle-attribute items. It also requires a destination and both period
     * dates unless the item's attribute is in the "other" list. Errors accumulate instead of
     * stopping. Row numbers are 1-based within their own trip, so the same number can appear for
     * different trips.
     */
    private void newTripReimMustInputValidator(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
        if (!tripEntrys.isEmpty()) {
            for (DynamicObject tripEntry : tripEntrys) {
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                for(int i =0;i<entrys.size();i++){
                    DynamicObject entry = (DynamicObject)entrys.get(i);
                    DynamicObject expenseitem =  entry.getDynamicObject("expenseitem");

                    //expenseitem为空 || 明细中实报(orientryamount) <=0，则跳过必录校验
                    if(expenseitem == null || BigDecimal.ZERO.compareTo(entry.getBigDecimal("orientryamount")) >= 0) {
                        continue;
                    }
                    boolean isVehicle = vehicleAttibute(expenseitem);
                    boolean isOther = otherAttibute(expenseitem);

                    if(entry.get("trip2from") == null && isVehicle) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请在第%s行录入“出发地”。", "TripReimburseSubmitValidator_16", "fi-er-opplugin", new Object[0]), i+1));
                    }
                    if(entry.get("trip2to") == null && !isOther) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“目的地”。", "TripReimburseSubmitValidator_17", "fi-er-opplugin", new Object[0]), i+1));
                    }
                    if((entry.get("trip2startdate") == null || entry.get("trip2enddate") == null )&& !isOther) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“行程期间”。", "TripReimburseSubmitValidator_18", "fi-er-opplugin", new Object[0]), i+1));
                    }
                }
            }
        }
    }

    private boolean vehicleAttibute(DynamicObject expenseitem){
        // True when the item's attribute value is in the vehicle attribute list. Only such items
        // must carry a departure place.
        return ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(expenseitem.get("attribute"));
    }

    /**
     * 费用项目属性是否属于其他类属性
     */
    protected boolean otherAttibute(DynamicObject expenseitem) {
        return ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"));
    }

    /**
     * 是否补助
     */
    protected boolean subsidyAttribute(DynamicObject expenseitem){
        return ErTripExpenseItemConstant.Attribute.getSubsidyLst().contains(expenseitem.get("attribute"));
    }

    /**
     * 行程明细行都是云票行时，判断其关联发票的金额合计是否为0
     * @param tripEntry 行程分录
     * @param index 行程索引
     * @return 明细行均为云票行且关联发票金额合计为0时返回true
     */
    private boolean isInvoiceAmoutZero(DynamicObject dataEntity, DynamicObjectCollection tripEntry, int index) {
        boolean rtn = false;
        DynamicObjectCollection items = ((DynamicObject)tripEntry.get(index)) .getDynamicObjectCollection("entryentity");
        // allMatch is true for an empty collection. A trip with no detail rows therefore ends with
        // a zero invoice total and returns true.
        boolean allItemsInvoice = items.stream().allMatch(v -> StringUtils.equals(v.getString("itemfrom"), ItemFrom.InvoiceCloud.getValue()));
        if (allItemsInvoice) {
            // Rows with a null or zero primary key are dropped, because they cannot be matched to
            // invoice links.
            Set<Long> itemIdSet = items.stream().map(v -> (Long)v.getPkValue()).filter(v -> v != null && v != 0L).collect(Collectors.toSet());
            // Follows the invoice-item link entries from this trip's detail ids to the ids of the
            // invoice headers they belong to.
            Set<Long> invoiceIdSet = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> itemIdSet.contains(v.get("itementryid"))).map(v -> v.getLong("invoiceheadentryid")).collect(Collectors.toSet());
            // Sums totalamount over the matched invoices. With no match the total is zero, so the
            // method returns true.
            BigDecimal invoiceTotal = dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(v -> invoiceIdSet.contains(v.getPkValue())).map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            return invoiceTotal.compareTo(BigDecimal.ZERO) == 0;
        }
        return rtn;
    }

    /**
     * 提交时校验关联的申请单是否存在下游单据
     */
    private Boolean validatWriteOffApply(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        
        // 冲减申请分录存在下游单据,按参数控制是否校验
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(bill.get("company")), "reqbilltoreimbursecount");
        // A positive parameter value turns the downstream-bill check off for this company.
        if (reqbilltoreimbursecount > 0) {
            return true;
        }
        
        // 1、判断关联申请单
        DynamicObjectCollection writeOffApply = bill.getDynamicObjectCollection("writeoffapply");
        if (writeOffApply == null || writeOffApply.isEmpty()) {
            return true;
        }
        // Blank application numbers are not filtered out. Duplicates collapse in the set before
        // the query by bill number.
        Set<String> applyBillNo = writeOffApply.stream().map(v -> v.getString("applybillno")).collect(Collectors.toSet());
        if (applyBillNo.isEmpty()) {
            return true;
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(
                "er_tripreqbill", 
                "id", 
                new QFilter[] {new QFilter("billno", "in", applyBillNo)});
        // The application ids found are passed to the tracker, which returns the downstream bills
        // for each target entity.
        Set<Long> applyBillId = bills.stream().map(v -> (Long)v.get("id")).collect(Collectors.toSet());

        // 2、判断相关申请单是否存在下游单据
        Map<String , HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", applyBillId.stream().toArray(Long[]::new));
        
        //获取关联申请单中的下游单据id集合
        if (targetBills != null && targetBills.containsKey("er_tripreimbursebill")) {
            Set<Long> targetBillId = targetBills.get("er_tripreimbursebill");
            Object id = bill.get("id");
            if (id != null) {
                // Removes the bill being submitted so that it does not count as its own downstream
                // reimbursement. This changes the set held in the returned map.
                targetBillId.remove(ErCommonUtils.getPk(id));
            }
            //通过id集合，查询单据状态不为H的下游单据
            QFilter qFilter = new QFilter("id", "in", targetBillId);
            // Downstream reimbursements in status 'H' are ignored. Any other status counts as a
            // conflict.
            qFilter.and("billstatus", "!=" , Character.valueOf('H'));
            
            DynamicObjectCollection targetBill = QueryServiceHelper.query(
                    "er_tripreimbursebill", 
                    "id",
                    new QFilter[] {qFilter});

            // At least one other reimbursement in a status other than 'H' rejects this bill.
            if (targetBill.size() > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("冲申请分录关联单据已存在下游单据，请清理后操作。",
                      "TripReimburseSubmitValidator_24", "fi-er-opplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
    
}
