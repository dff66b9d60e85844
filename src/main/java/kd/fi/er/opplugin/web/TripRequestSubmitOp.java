/*
 * Handles submit for a trip request bill. onPreparePropertys loads header, trip, loan, account and
 * payer fields, plus both sides of the trip-history field mapping. onAddValidators adds four
 * validators for the submit checks. beforeExecuteOperationTransaction calls setMultiTravelers and
 * synProjectOwer on the entries as they arrive. Inside the transaction, beginOperationTransaction
 * then runs redundancy-field handling, fills payer department and company on loan bills, defaults
 * empty entry travelers to the applier when origin is "3", and repeats both TripReqBillUtil calls.
 */
package kd.fi.er.opplugin.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.TripReqBillUtil;
import kd.fi.er.validator.PayeraccountSubmitValidator;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.fi.er.validator.TripReqSubmitValidator;
import kd.fi.er.validator.TripRequestDateValidator;

import org.apache.commons.lang3.StringUtils;

public class TripRequestSubmitOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(TripRequestSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here are loaded onto each bill before validation and the transaction hooks,
        // so the validators and helpers can read them.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("formid");
        fieldKeys.add("isloan");
        fieldKeys.add("notpayamount");
        fieldKeys.add("loanamount");
        fieldKeys.add("plandays");
        fieldKeys.add("createtime");
        fieldKeys.add("balanceamount");
        fieldKeys.add("payamount");
        fieldKeys.add("usedamount");
        fieldKeys.add("modifytime");
        fieldKeys.add("approveamount");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("tel");
        fieldKeys.add("repaymentdate");
        fieldKeys.add("triptype");
        fieldKeys.add("creator");
        fieldKeys.add("company");
        fieldKeys.add("costdept");
        fieldKeys.add("costcompany");
        fieldKeys.add("rfirstto");
        fieldKeys.add("rfirstenddate");
        fieldKeys.add("encashamount");
        fieldKeys.add("origin");
        fieldKeys.add("applier");
        fieldKeys.add("bizdate");
        fieldKeys.add("from");
        fieldKeys.add("vehicle");
        fieldKeys.add("to");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("rstartdate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");

        fieldKeys.add("amount");
        fieldKeys.add("tripcurrency");
        fieldKeys.add("triporiamount");
        fieldKeys.add("tripexchangerate");
        fieldKeys.add("tripexpenseitem");
        fieldKeys.add("tripamount");
        fieldKeys.add("triporiaccappamount");
        fieldKeys.add("tripaccappamount");
        fieldKeys.add("tripentrystatus");
        fieldKeys.add("entryentity");
        fieldKeys.add("tripentry");
        fieldKeys.add("accountentry");

        fieldKeys.add("receiveamount");
        fieldKeys.add("entryrepaydate");

        fieldKeys.add("orireceiveamount");
        fieldKeys.add("accexchangerate");

        fieldKeys.add("payerbank");
        fieldKeys.add("payeraccount02");

        fieldKeys.add("accountcurrency");
        fieldKeys.add("payer");

        fieldKeys.add("paymode");
        fieldKeys.add("payerbank");
        fieldKeys.add("payeraccount");
        fieldKeys.add("payerdeptid");
        fieldKeys.add("payercompid");

        fieldKeys.add("istravelers");
        fieldKeys.add("travelers");

        fieldKeys.add("ischange");
        fieldKeys.add("changetime");
        fieldKeys.add("srcentryid");
        // Dotted keys name fields on the accountentry rows, loading payertype, casorg, payer and
        // payeraccount for each account row.
        fieldKeys.add("accountentry.payertype");
        fieldKeys.add("accountentry.casorg");
        fieldKeys.add("accountentry.payer");
        fieldKeys.add("accountentry.payeraccount");

        //查询出差历史转换中字段的映射关系返回结果
        Map<String, String> mappingResult = TripReqChangeUtil.getTriphistoryMappingresult();
        // Both the key and the value of each mapping entry are loaded, so fields on either side of
        // a mapping are present on the bill. An empty map adds nothing.
        for(Map.Entry<String,String> entry : mappingResult.entrySet()){
            fieldKeys.add(entry.getKey());
            fieldKeys.add(entry.getValue());
        }
        fieldKeys.add("multitravelers");
        fieldKeys.add("projectower");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validators are appended, in the order shown, to the list returned by getValidators,
        // rather than added through addValidator as in the other operations here.
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new TripReqSubmitValidator());
        validators.add(new SameCurrencySubmitValidator());
        validators.add(new TripRequestDateValidator());
        validators.add(new PayeraccountSubmitValidator());
    }

    /**
     * Runs inside the submit transaction, so every change below is committed or rolled back
     * together with the submit.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Redundancy-field handling runs first, before the payer and traveler steps read the
            // bill.
            CommonServiceHelper.executeRedundancyField(dynamicObject);
            //给单据付款人部门和公司赋值
            if(dynamicObject.getBoolean("isloan")){
                // Only loan bills get their payer department and company filled. For a non-loan
                // bill, payerdeptid and payercompid stay as loaded.
                CommonServiceHelper.handlePayerDeptAndCompInfo(dynamicObject);
            }
            DynamicObjectCollection tripenrtys = dynamicObject.getDynamicObjectCollection("tripentry");

            //单据来源为"3"且该行出行人为空时，以申请人作为该行出行人
            for (DynamicObject tripenrty : tripenrtys){
                // applier and origin are header values, so every entry of a bill sees the same
                // condition. Example: with origin "3", an applier set and an entry whose travelers
                // are empty, the entry gets the applier as its traveler. Origin "2", a null
                // origin, a null applier or a non-empty entry all leave the entry unchanged.
                DynamicObject traveler  = dynamicObject.getDynamicObject("applier");
                if ( StringUtils.equals(dynamicObject.getString("origin"), "3")&&traveler != null ){

                    // The applier collection is built for each qualifying entry but stored only
                    // when that entry has no travelers. A null collection and a zero-size
                    // collection both count as empty.
                    DynamicObjectCollection travelerSet = BillRelateUtils.generateMultiPropValue(tripenrty,null,"travelers",traveler);
                    DynamicObjectCollection travelers = tripenrty.getDynamicObjectCollection("travelers");
                    if (travelers == null || travelers.size() == 0){
                        tripenrty.set("travelers",travelerSet);
                    }
                }
            }
            // Order matters here: calling these before the loop would miss travelers defaulted
            // from the applier.
            TripReqBillUtil.setMultiTravelers(dynamicObject, tripenrtys);
            TripReqBillUtil.synProjectOwer(dynamicObject, tripenrtys);

        }
    }

    /**
     * 已废弃，不执行任何操作
     */
    @Deprecated
    protected void compareAndDeleteHistoryTripWithOld(Map<Object, DynamicObject> currentTripInfo, DynamicObjectCollection oldTriphistoryColl) {
    }

    /**
     * 已废弃，返回空映射
     */
    @Deprecated
    protected Map<String, String> getPropertyMapping() {
        return new HashMap<>();
    }

    /**
     * This runs before beginOperationTransaction, so multitravelers and the project owner are set
     * from the entries here; both are set again after the applier default is added to empty
     * entries in the later step.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Each bill in the batch is handled on its own, with its own tripentry collection.
        DynamicObject[] dos = e.getDataEntities();
        for (DynamicObject dynamicObject : dos) {
            DynamicObjectCollection tripenrtys = dynamicObject.getDynamicObjectCollection("tripentry");
            TripReqBillUtil.setMultiTravelers(dynamicObject, tripenrtys);
            TripReqBillUtil.synProjectOwer(dynamicObject, tripenrtys);

        }
    }

}
