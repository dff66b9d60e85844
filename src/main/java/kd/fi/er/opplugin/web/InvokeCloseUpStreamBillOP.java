/*
 * After the operation transaction, finds the upstream bills of the processed bills through BOTP
 * tracking and runs releasebudget on those that qualify for closing. For contract bills, the first
 * bill's detailtype must be biztype_stopbill, otherwise nothing happens. Source ids arrive grouped
 * by entity number, and pmbs_contractpayitem is skipped. Each other group is loaded and filtered
 * by isCloseSourceBill, which in turn uses isNotInStreamBAndC. The bills that pass are released in
 * one operation call per group. A failed result or a KDBizException is only logged, so the loop
 * goes on with the next group; other exceptions propagate.
 */
package kd.fi.er.opplugin.web;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 操作完成后，对符合关闭条件的上游单据执行释放预算
 */
public class InvokeCloseUpStreamBillOP extends AbstractOperationServicePlugIn {

    private static  Log logger = LogFactory.getLog(InvokeCloseUpStreamBillOP.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns early, which also guards the dataEntities[0] accesses below.
        if(dataEntities.length <= 0){
            return;
        }
        //获取当前单据实体编号
        String entityName = dataEntities[0].getDataEntityType().getName();
        if(ErEntityTypeUtils.isContractBill(entityName)){
            // Only the first bill's detailtype is checked, so the whole batch either goes on or
            // returns here.
            String detailtype = dataEntities[0].getString("detailtype");
            if(!"biztype_stopbill".equals(detailtype))
                return;
        }
        List<Long> idList = new ArrayList<>();
        Arrays.asList(dataEntities).stream().forEach(entity -> {
            // The primary key goes through its string form into a Long, so keys must be numeric.
            idList.add(Long.valueOf(String.valueOf(entity.getPkValue())));
        });
        //获取源单ID
        Map<String,HashSet<Long>> soruceBillIds = BFTrackerServiceHelper.findSourceBills(entityName,idList.toArray(new Long[idList.size()]));
        logger.info("审核通过后释放预算开始>>>>>>>>>>>>>>>>>soruceBillIds:"+soruceBillIds);
        for(Map.Entry<String,HashSet<Long>> entry : soruceBillIds.entrySet()){
            String entryKey = entry.getKey();
            if(StringUtils.equalsIgnoreCase(entryKey,"pmbs_contractpayitem"))//跳过该单据类型
                continue;
            //批量查询对应上游单据
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", entry.getValue())
            };
            // billstatus is loaded because isCloseSourceBill reads it; each bill in the group then
            // costs its own findTargetBills call and queries.
            DynamicObject[] soruceBillArray = BusinessDataServiceHelper.load(entryKey, "id,billno,billstatus",qFilters);
            //筛选符合关闭条件的上游单据
            List<DynamicObject> sourceBillCloseList = Arrays.asList(soruceBillArray).stream().filter(sourceBill -> isCloseSourceBill(sourceBill)).collect(Collectors.toList());
            if(sourceBillCloseList.size() <= 0){
                // Nothing in this group qualifies; the group is logged and skipped.
                logger.info("单据实体编号为->"+ entry.getValue() + "id为->"+ SerializationUtils.toJsonString(Arrays.asList(soruceBillArray)) +"单据实例都不符合关闭的条件！");
                continue;
            }
            try{
                logger.info("审核通过后释放预算>>>>>>>>>>>>>>>>>releasebudget>>>>调用");
                // One releasebudget call covers every qualifying bill of this entity type.
                OperationResult result = ErOperationServiceHelper.execOperate("releasebudget", entryKey,
                        sourceBillCloseList.toArray(new DynamicObject[sourceBillCloseList.size()]),  OperateOption.create());
                if(!result.isSuccess()){
                    logger.info("单据后台释放预算操作->" + entryKey + SerializationUtils.toJsonString(sourceBillCloseList) + "失败->" + JSONObject.toJSONString(result.getAllErrorOrValidateInfo()));
                }
            }catch(KDBizException e1){
                logger.info("单据后台释放预算操作->" + entryKey + SerializationUtils.toJsonString(sourceBillCloseList) + "异常->" + e1.getStackTraceMessage());
            }
        }
    }

    /**
     * 判断源单是否为关闭状态，且其 er 开头的下游单据中不存在状态为 B 或 C 的单据。
     * @param sourceBill 单据实例
     * @return true or false
     */
    private boolean isCloseSourceBill(DynamicObject sourceBill){
        // A source bill counts as closed only when its status equals ErBillStatusEnum.I.
        boolean isClose = sourceBill.getString("billstatus").equals(ErBillStatusEnum.I.toString());
        Long pkid = Long.valueOf(String.valueOf(sourceBill.getPkValue()));
        String srcEntityNum = sourceBill.getDataEntityType().getName();
        // Finds the downstream bills of this single source bill, grouped by entity number.
        Map<String,HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(srcEntityNum,new Long[]{pkid});
        for(Map.Entry<String,HashSet<Long>> entry : targetBillIds.entrySet()){
            String targetEntityNum = entry.getKey();
            // Downstream entities whose number does not start with er are ignored and cannot block
            // the release.
            if(targetEntityNum != null && targetEntityNum.startsWith("er")){//只检查 er 开头的下游单据，存在 B 或 C 状态的单据时不允许释放预算
                Set<Long> oneBillTargetIds = entry.getValue();
                QFilter[] qFilters = new QFilter[]{
                        new QFilter("id", "in", oneBillTargetIds)
                };
                DynamicObjectCollection collection = QueryServiceHelper.query(targetEntityNum,"id,billstatus",qFilters);
                // isClose is updated with a short-circuit AND. If the status is not I, the check
                // is skipped and false is returned at the first er-prefixed target. Example: a
                // closed source with an er target group in statuses A and C gets false from
                // isNotInStreamBAndC and returns false.
                if(!(isClose = isClose && isNotInStreamBAndC(collection.toArray(new DynamicObject[0])))){
                    return false;
                }
            }
        }
        return isClose;
    }

    /**
     * 判断目标单据中是否都不处于 B 或 C 状态
     * @param targetBillArray 目标单据集合
     * @return true or false
     */
    private boolean isNotInStreamBAndC(DynamicObject[] targetBillArray){
        // An empty array returns true.
        for(DynamicObject targetBill : targetBillArray){
            String billStatus = targetBill.getString("billstatus");
            // Statuses are compared with the enum constants' toString values.
            if(ErBillStatusEnum.B.toString().equals(billStatus) || ErBillStatusEnum.C.toString().equals(billStatus)){
                return false;
            }
        }
        return true;
    }
}
