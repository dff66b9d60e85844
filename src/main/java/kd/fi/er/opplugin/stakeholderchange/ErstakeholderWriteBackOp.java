/*
 * Writes stakeholder-change results back to their source bills inside the operation transaction.
 * For each row of a bill's changeentryentity, it loads the source bill whose billno equals the
 * row's oribillno, from the entity named by oribilltype. It skips the row when the BOTP tracker
 * already lists a target bill of the current bill's own entity type for that source. Otherwise it
 * copies the changed applier and stakeholder list onto the source bill and saves it. Each entry
 * row saves its own source bill separately.
 */
package kd.fi.er.opplugin.stakeholderchange;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErstakeholderWriteBackOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ErstakeholderWriteBackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("applierafter");
        fieldKeys.add("stakeholderafter");
        fieldKeys.add("oribilltype");
        fieldKeys.add("oribillid");
        fieldKeys.add("oribillno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("操作执行开始");
        for (int i = 0; i < dataEntities.length; i++) {
            // 闭环单据
            DynamicObject dataEntity = dataEntities[i];
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("changeentryentity");
            // 单据的明细
            dynamicObjectCollection.forEach(dynamicObject -> {
                logger.info("循环开始");
                // 放置干系人的变更后数据
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();

                // 查询出源单
                String oriBillType = dynamicObject.getString("oribilltype");
                // The lookup filters on billno, so the value read here is the source bill number,
                // not its id.
                Object billId = dynamicObject.get("oribillno");
                DynamicObject[] oriBillDynamicObject = BusinessDataServiceHelper.load(oriBillType,
                        "id,applier,projectower", new QFilter[]{new QFilter("billno", "=", billId)});
                // 若查询到则进行处理
                if (oriBillDynamicObject != null && oriBillDynamicObject.length > 0) {
                    logger.info("if 开始");
                    // If several bills share the number, only the first match is updated.
                    DynamicObject object = oriBillDynamicObject[0];
                    Map<String, HashSet<Long>> targetBills;
                    // 查询botp 是否进行过回写处理
                    logger.info("查询botp开始");
                    targetBills = BFTrackerServiceHelper.findTargetBills(oriBillType, new Long[]{ErCommonUtils.getPk(object)});
                    logger.info("查询botp结束");
                    // An empty tracker map means no downstream bills exist, so the row goes on to
                    // the write-back.
                    if (targetBills.isEmpty()) {
                    } else {
                        logger.info("botp有数据开始进入");
                        Set<String> targetBillIds = targetBills.keySet();
                        if (targetBillIds.contains(dataEntity.getDataEntityType().getName())) {
                            logger.info("当前单据类型{}", dataEntity.getDataEntityType().getName());
                            // This return exits only the forEach lambda, so just the current entry
                            // is skipped and the loop continues with the next entry and bill.
                            return;
                        }
                    }

                    // == 回写申请人开始 ==
                    Object applierAfter = dynamicObject.get("applierafter");
                    // 申请人数据变更后数据
                    if (applierAfter != null) {
                        // A null applierafter keeps the source bill's current applier.
                        object.set("applier", applierAfter);
                    }
                    // == 回写申请人结束 ==

                    // == 回写干系人开始 ==
                    // 干系人变更后数据
                    DynamicObjectCollection afterUserId = dynamicObject.getDynamicObjectCollection("stakeholderafter");
                    for (DynamicObject user : afterUserId) {
                        logger.info("获取干系人变更后数据 循环开始");
                        // Each pass reads the source's projectower collection and adds a blank row
                        // if it is empty, so row 0 exists to supply the row type. It builds a
                        // detached row of that type, then clears the collection; the new rows
                        // accumulate in dynamicObjects instead.
                        DynamicObjectCollection collection = object.getDynamicObjectCollection("projectower");
                        if (CollectionUtils.isEmpty(collection)) {
                            collection.addNew();
                        }
                        //创建行数据dynamicObject类型的对象
                        DynamicObject tmpDynamicObject = new DynamicObject((DynamicObjectType) collection.get(0).getDataEntityType());
                        //清空已有值
                        collection.clear();
                        tmpDynamicObject.set("fbasedataid", ErCommonUtils.getPk(user.get("fbasedataid")));
                        // Both the property and its _id form get the same primary key.
                        tmpDynamicObject.set("FBASEDATAID_id", ErCommonUtils.getPk(user.get("fbasedataid")));
                        dynamicObjects.add(tmpDynamicObject);
                    }
                    // 满足一定条件才进行替换
                    if (!CollectionUtils.isEmpty(dynamicObjects)) {
                        logger.info("待更新干系人数据");
                        object.set("projectower", dynamicObjects);
                    }
                    // == 回写干系人结束 ==

                    // 保存源单
                    logger.info("执行sql语句进行更新表");
                    // The save runs inside the surrounding operation transaction, one call per
                    // entry row.
                    SaveServiceHelper.save(new DynamicObject[]{object});
                }
            });
        }
    }
}
