/*
 * Writes order status back to the source bills of reimbursement bills as operations run on them.
 * Each operation key maps to four values: a reimburse flag, an approve flag, a bill status and a
 * reimburse status. reverseOrderStatus finds each bill's source bills through the BOTP tracker and
 * passes them, with those values, to ReverseBillServiceHelper. Every key is written back when the
 * transaction begins, and save and submit are written back again when it ends.
 */
package kd.fi.er.opplugin.publicbiz.bill.reverseorder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.ReverseBillServiceHelper;

public class PublicReimBillReverseOrderOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PublicReimBillReverseOrderOp.class);
    /**
     * Keys the switch does not match keep these defaults: reimbursed, not approved, bill status A
     * and reimburse status B.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        Integer isreimburse = 1;
        Integer isapprove = 0;
        String billstatus = "A"; //单据状态
        String reimburseStatus = "B";
        switch (e.getOperationKey()){
            // Delete and invalid clear the reimburse flag and put both statuses back to A. The
            // cleared flag also makes reverseOrderStatus send an empty bill number and form id.
            case "delete": //删除单据时
            case "invalid":
                isreimburse = 0;
                isapprove = 0;
                billstatus = "A";
                reimburseStatus = "A";
                break;
            case "audit":
                isapprove = 1;
                billstatus = "C";
                break;
            // Convert and close reach the same approved, status C state as audit, but they also
            // move reimburse status to C.
            case "converttoi":
            case "closebill":
                reimburseStatus = "C";
                isapprove = 1;
                billstatus = "C";
                break;
        }
        reverseOrderStatus(dataEntities, isreimburse, isapprove, billstatus, reimburseStatus);
    }

    /**
     * Does nothing when the array is null. Each bill gets its own tracker lookup and its own
     * write-back call.
     */
    private void reverseOrderStatus(DynamicObject[] dataEntities, Integer isreimburse, Integer isapprove,
                                    String billstatus, String reimburseStatus){
        if(dataEntities != null){
            logger.info("反写商旅订单总表逻辑 ："+ Arrays.stream(dataEntities).map( d -> d.getString("billno")).collect(Collectors.toSet()));
            for(int i = 0; i < dataEntities.length; i ++){
                final DynamicObject dataEntity = dataEntities[i];
                String billno = dataEntity.getString("billno");
                String formId = dataEntity.getDataEntityType().getName();
                if (isreimburse == 0) {
                    billno = "";
                    formId = "";
                }
                // Source bills are found from the entity name and the primary key parsed as a
                // long, so a key whose text is not a number throws here.
                final Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(dataEntity.getDataEntityType().getName(), new Long[]{Long.parseLong(dataEntity.getPkValue().toString())});
                ReverseBillServiceHelper.reverseOrderStatus(sourceBillIds, isreimburse, isapprove, billstatus, reimburseStatus, billno, formId);
            }
        }
    }

    /**
     * Only save and submit are handled after the transaction, and always with the defaults: flag
     * 1, approve 0, status A, reimburse status B.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        Integer isreimburse = 1;
        Integer isapprove = 0;
        String billstatus = "A"; //单据状态
        String reimburseStatus = "B";
        if(Arrays.asList("save","submit").contains(e.getOperationKey())){
            reverseOrderStatus(dataEntities, isreimburse, isapprove, billstatus, reimburseStatus);
        }
    }
}
