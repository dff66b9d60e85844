/*
 * After a repayment bill is refunded, its source bills are written back. The type is read from the
 * first repayment row. For prepayment sources, every distinct source bill not flagged ispush has
 * its refund amount recalculated and is saved in its own transaction. The wbsourcebill operation
 * is then run on all distinct source bills. For daily loan sources, only wbsourcebill is run.
 * Failures are logged and never stop the refund.
 */
package kd.fi.er.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.OperateUtils;

public class ErReapymentRefundOp extends AbstractOperationServicePlugIn {
    /**
     * Shared logger for write-back outcomes and save errors.
     */
    private static Log logger = LogFactory.getLog(ErReapymentRefundOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads every field of the bill, since the source rows and their types are read after the
        // transaction.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    /**
     * Runs at the end of the refund transaction, once per refunded bill.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection repaymententry = dataEntity.getDynamicObjectCollection("repaymententry");
            // A bill with no repayment rows has no source to write back and is skipped.
            if (null == repaymententry || repaymententry.size() <= 0) {
                continue;
            }
            // The first row's source type chooses the branch for all rows. Types other than the
            // two handled ones get no write-back.
            String srcbilltype = repaymententry.get(0).getString("srcbilltype");
            OperateOption option = OperateOption.create();

            if ("er_prepaybill".equals(srcbilltype)) {
                // Collects the distinct source ids. For example, rows pointing to 7, 7 and 9 give
                // [7, 9], so each prepayment is loaded and written back once.
                Object[] pKids = repaymententry.stream().map(v -> v.getLong("sourcebillid")).distinct().toArray(Object[]::new);
                DynamicObject[] prebills = BusinessDataServiceHelper.load(pKids, (DynamicObjectType) EntityMetadataCache.getDataEntityType("er_prepaybill"));
                if (prebills != null && prebills.length > 0) {
                    // Keeps only the prepayments whose ispush is false. Those flagged true are not
                    // recalculated here, but they still get the wbsourcebill write-back below.
                    List<Object> bills = Arrays.stream(Arrays.stream(prebills).filter(v -> !v.getBoolean("ispush")).toArray()).collect(Collectors.toList());
                    if (bills != null && bills.size() > 0) {

                        // Opens a required transaction scope around the recalculation and save.
                        TXHandle txHandle = TX.required();
                        try {
                            DynamicObject[] dynamicObjectArr = new DynamicObject[bills.size()];
                            int i = 0;
                            for (Object bill : bills) {
                                // Each bill is passed to calPreContractRefundMoney before being
                                // placed in the array. All of them are then saved in a single
                                // call.
                                PublicBillUtil.calPreContractRefundMoney((DynamicObject) bill);
                                dynamicObjectArr[i++] = (DynamicObject) bill;
                            }
                            SaveServiceHelper.save(dynamicObjectArr);

                        } catch (Throwable exception) {
                            txHandle.markRollback();
                            logger.error(exception);
                      
                        } finally {
                            txHandle.close();
                        }
                    }
                }

                //预付单反写立项单
                OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill",
                        "er_prepaybill", pKids, option);
                
                // The result is only logged. A failed write-back leaves the refund result as it
                // is.
                if (operationResult.isSuccess()) {
                    logger.info("预付单反写立项单或合同单成功");
                } else {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    logger.info("预付单反写立项单或合同单失败,原因:" +validateResult.getMessage());
                }
            } else if ("er_dailyloanbill".equals(srcbilltype)) {
                
                // For daily loans the same distinct-id write-back runs, without any recalculation
                // or save.
                Object[] pKids = repaymententry.stream().map(v -> v.getLong("sourcebillid")).distinct().toArray(Object[]::new);
                OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill",
                        "er_dailyloanbill", pKids, option);
                
                if (operationResult.isSuccess()) {
                    logger.info("借款单反写立项单成功");
                } else {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    logger.info("借款单反写立项单失败,原因:" +validateResult.getMessage());
                }
            }

        }
    }
    
}
