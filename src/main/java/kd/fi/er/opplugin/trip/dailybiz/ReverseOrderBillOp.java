/*
 * Publishes one queue message per bill on the topic
 * fi.er.tripsync.tripReimburseBill.reverse.orderbill, carrying the bill id, entity name, operation
 * key and two flags, isReimburse and isAudit. initialize reads the operation key once, and both
 * transaction hooks use it. The flag values come from two static lookup maps, and a few keys have
 * hard-coded overrides. Delete is published from the before-transaction hook, and every other
 * operation from the after-transaction hook.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.messagepublish.ErMessagePublisher;

public class ReverseOrderBillOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ReverseOrderBillOp.class);

    /**
     * Set in initialize from the operation metadata and used as the lookup key for both flag maps.
     * It stays null when the metadata has no key, and then both lookups return null.
     */
    private String operateKey;

    private static final String SUBMIT_OPERATE = "submit";//提交
    private static final String UNSUBMIT_OPERATE = "unsubmit";//撤销

    private static final String INVALIDBTN_OPERATE = "invalidbtn";//作废

    private static final String AUDIT_OPERATE = "audit";//审核
    private static final String NOAPPROVAL_OPERATE = "noapproval";//无需审核
    private static final String UNAUDIT_OPERATE = "unaudit";//撤销

    /**
     * Same string as UNAUDIT_OPERATE, so each map holds a single unaudit entry, and the later put
     * only writes the same false value again.
     */
    private static final String DISAUDIT_OPERATE = "unaudit";//反审核

    private static final String RE_OPERATE = "cashierrepulse";

    /**
     * Gives the isReimburse flag for each operation key. Keys absent here, such as save or delete,
     * yield null unless a transaction hook overrides them.
     */
    private static final Map<String,Boolean> isReimburseMap = new HashMap<String, Boolean>();

    /**
     * Only audit maps to true here, while cashierrepulse is true for reimburse but false for
     * audit.
     */
    private static final Map<String,Boolean> isAuditMap = new HashMap<String, Boolean>();

    static {
        isReimburseMap.put(SUBMIT_OPERATE,Boolean.TRUE);
        isReimburseMap.put(UNSUBMIT_OPERATE,Boolean.FALSE);
        isReimburseMap.put(INVALIDBTN_OPERATE,Boolean.FALSE);

        isReimburseMap.put(AUDIT_OPERATE,Boolean.TRUE);
        isReimburseMap.put(NOAPPROVAL_OPERATE,Boolean.FALSE);
        isReimburseMap.put(UNAUDIT_OPERATE,Boolean.FALSE);

        isReimburseMap.put(DISAUDIT_OPERATE,Boolean.FALSE);

        isReimburseMap.put(RE_OPERATE,Boolean.TRUE);

        isAuditMap.put(SUBMIT_OPERATE,Boolean.FALSE);
        isAuditMap.put(UNSUBMIT_OPERATE,Boolean.FALSE);
        isAuditMap.put(INVALIDBTN_OPERATE,Boolean.FALSE);

        isAuditMap.put(AUDIT_OPERATE,Boolean.TRUE);
        isAuditMap.put(NOAPPROVAL_OPERATE,Boolean.FALSE);
        isAuditMap.put(UNAUDIT_OPERATE,Boolean.FALSE);

        isAuditMap.put(DISAUDIT_OPERATE,Boolean.FALSE);

        isAuditMap.put(RE_OPERATE,Boolean.FALSE);
    }

    @Override
    public void initialize(InitOperationArgs e){
        super.initialize(e);
        Map<String, Object> opParameter = this.operateMeta;
        if (opParameter != null && opParameter.get("key") != null) {
            this.operateKey = (String) opParameter.get("key");
        }
        logger.info("差旅报销单反写苍穹系统关联的订单,业务操作是:"+operateKey);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        for (DynamicObject tripReimburseBill : e.getDataEntities()) {
            final Map<String, Object> sendMsg = new HashMap<String, Object>();
            sendMsg.put("billId",tripReimburseBill.getPkValue());
            sendMsg.put("isReimburse",isReimburseMap.get(this.operateKey));
            sendMsg.put("isAudit",isAuditMap.get(this.operateKey));
            sendMsg.put("operateKey",this.operateKey);
            final String entityName = tripReimburseBill.getDataEntityType().getName();
            sendMsg.put("entityName",entityName);
            // These four keys have no map entry, so both flags are set explicitly. Any other
            // unmapped key is published with null flags.
            if(Arrays.asList("converttoh","save").contains(this.operateKey)){
                sendMsg.put("isReimburse",false);
                sendMsg.put("isAudit", false);
            }else if(Arrays.asList("converttoi","closebill").contains(this.operateKey)){
                sendMsg.put("isReimburse", true);
                sendMsg.put("isAudit", true);
            }
            // 删除操作在事务前已发送
            if(!"delete".equals(this.operateKey)) {
                ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.tripReimburseBill.reverse.orderbill", sendMsg);
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        for (DynamicObject tripReimburseBill : e.getDataEntities()) {
            final Map<String, Object> sendMsg = new HashMap<String, Object>();
            sendMsg.put("billId",tripReimburseBill.getPkValue());
            sendMsg.put("isReimburse",isReimburseMap.get(this.operateKey));
            sendMsg.put("isAudit",isAuditMap.get(this.operateKey));
            sendMsg.put("operateKey",this.operateKey);
            final String entityName = tripReimburseBill.getDataEntityType().getName();
            sendMsg.put("entityName",entityName);
            // Only delete publishes before the transaction, with both flags forced to false; every
            // other operation is sent from afterExecuteOperationTransaction.
            if("delete".equals(this.operateKey)) {
                sendMsg.put("isReimburse",false);
                sendMsg.put("isAudit",false);
                ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.tripReimburseBill.reverse.orderbill", sendMsg);
            }
        }
    }
}
