/*
 * Operation plug-in for project and contract public-business bills that keeps approved amounts and
 * change results in step with their source bills. Before the transaction, it copies approved head
 * and expense-entry amounts into their ac counterparts on project application bills, and it
 * registers a ProjectBillValidator. After an audit, a contract stop bill triggers releasebudget on
 * its source contract. A change bill has its attachments re-uploaded to the source bill named in
 * its first expense entry.
 */
package kd.fi.er.opplugin.publicbiz.bill.project;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.validator.publicbiz.bill.project.ProjectBillValidator;

/**
 * @description：生成变更单前调整补充信息端申请单关联字段值
 */
public class PubBizApplyToChangeBillOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PubBizApplyToChangeBillOp.class);

    /**
     * These keys make the operation's data entities carry the amount, source-bill and attachment
     * fields that the later events read and set.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("detailtype");
        e.getFieldKeys().add("acapproveamount");
        e.getFieldKeys().add("acexpeapproveamount");
        e.getFieldKeys().add("acexpeapprovecurramount");
        e.getFieldKeys().add("actaxamount");
        e.getFieldKeys().add("acorientryamount");
        e.getFieldKeys().add("approveamount");
        e.getFieldKeys().add("expeapproveamount");
        e.getFieldKeys().add("expeapprovecurramount");
        e.getFieldKeys().add("taxamount");
        e.getFieldKeys().add("orientryamount");
        e.getFieldKeys().add("price");
        e.getFieldKeys().add("curprice");
        e.getFieldKeys().add("acprice");
        e.getFieldKeys().add("accurprice");
        e.getFieldKeys().add("expenseentryentity");
        e.getFieldKeys().add("availableamount");
        e.getFieldKeys().add("currexpenseamount");
        e.getFieldKeys().add("expenseamount");
        e.getFieldKeys().add("entrychangeableamount");
        e.getFieldKeys().add("wbsrcbilltype");
        e.getFieldKeys().add("wbsrcbillid");
        e.getFieldKeys().add("wbsrcbillno");
        e.getFieldKeys().add("expenseentryentity");
        e.getFieldKeys().add("attachmentpanel");
        e.getFieldKeys().add("srcsourceid");
        e.getFieldKeys().add("formid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String detailType = dataEntity.getString("detailtype");
            // Only apply project bills whose detail type is biztype_applybill or
            // biztype_applyassetbill, compared ignoring case, get the copy; other bills are left
            // untouched.
            if(ErEntityTypeUtils.isApplyProjectBill(dataEntity.getDataEntityType().getName()) && (detailType.equalsIgnoreCase("biztype_applybill")||
                detailType.equalsIgnoreCase("biztype_applyassetbill"))){
                // Runs before the transaction, so the ac fields hold the approved values in the
                // data the operation goes on to process. For example, an approveamount of 500
                // makes acapproveamount 500.
                dataEntity.set("acapproveamount",dataEntity.get("approveamount"));

                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                // Each expense entry copies its tax amount, original entry amount, both approved
                // amounts and both prices into the matching ac fields.
                for (DynamicObject entry : entrys){
                    entry.set("actaxamount",entry.get("taxamount"));
                    entry.set("acorientryamount",entry.get("orientryamount"));
                    entry.set("acexpeapproveamount",entry.get("expeapproveamount"));
                    entry.set("acexpeapprovecurramount",entry.get("expeapprovecurramount"));
                    entry.set("acprice",entry.get("price"));
                    entry.set("accurprice",entry.get("curprice"));
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Added for every operation this plug-in is bound to, not only audit.
        e.addValidator(new ProjectBillValidator());
    }
    
    // 反写变更单
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both the budget release and the attachment copy run only after an audit.
        if ("audit".equals(opKey)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String entityName = dataEntity.getDataEntityType().getName();
                if (ErEntityTypeUtils.isContractBill(entityName)) {
                    String detailtype = dataEntity.getString("detailtype");
                    // A stop bill names its source contract through srcsourceid. That contract is
                    // loaded from er_contractbill and passed to releasebudget.
                    if ("biztype_stopbill".equals(detailtype)) {
                        QFilter[] qFilters = {new QFilter("id", "in", dataEntity.getLong("srcsourceid"))};
                        DynamicObject[] soruceBillArray = BusinessDataServiceHelper.load("er_contractbill",
                                "id,billno,billstatus", qFilters);
                        // Only KDBizException is caught, so a failed release ends with just a log
                        // entry and the audit completes. Other exceptions from the call are not
                        // caught here.
                        try {
                            logger.info("审核通过后释放预算>>>>>>>>>>>>>>>>>releasebudget>>>>调用");
                            OperationResult result = ErOperationServiceHelper.execOperate("releasebudget", entityName, soruceBillArray, OperateOption.create());
                            // 释放预算失败，记录日志，不影响流程结束
                            if(!result.isSuccess()) {
                                logger.error("单据后台释放预算操作->" + entityName + "sbillid" + dataEntity.getLong("srcsourceid") + "失败->",
                                        JSONObject.toJSONString(result.getAllErrorOrValidateInfo()));
                            }
                        } catch (KDBizException e1) {
                            // 释放预算抛出异常，记录日志，不影响流程结束
                            logger.error("单据后台释放预算操作->" + entityName + "sbillid" + dataEntity.getLong("srcsourceid") + "异常->", e1.getStackTraceMessage());
                        }
                    }
                }

                // Stop bills and all other non-change bills end here, so attachments are copied
                // only for biztype_changebill.
                if (!"biztype_changebill".equals(dataEntity.get("detailtype"))){
                    continue;
                }
                DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
                // The source bill comes from the first expense entry, so a change bill without
                // entries has nowhere to copy to.
                if (expenseentryentity.size()==0){
                    continue;
                }
                // Only the first entry's source id and number are used; the number appears only in
                // log lines.
                long wbsrcbillid = (long) expenseentryentity.get(0).get("wbsrcbillid");
                String wbsrcbillno = (String) expenseentryentity.get(0).get("wbsrcbillno");
                // formid is both the entity whose attachments are read and the entity number under
                // which they are stored on the source bill.
                String formid =(String) dataEntity.get("formid");

                //复制变更单中的附件信息至源单中
                List<Map<String,Object>> billAttachmentList = AttachmentServiceHelper.getAttachments(formid,dataEntity.getPkValue(),"attachmentpanel");
                List<Map<String,Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);
                // When the change bill has no attachments, upload is not called at all.
                if(billAttachmentList!=null&&billAttachmentList.size()>0){
                    for (Map<String,Object> map:billAttachmentList){
                        AttachmentData attachmentDataForUpload = new AttachmentData();
                        String url= (String) map.get("url");
                        String attachmentName = (String) map.get("name");
                        //上传附件
                        if(url.contains("tempfile/download.do?configKey")){
                            url = AttachmentUtils.uploadTempfile(url, attachmentName);
                        }
                        //获取附件流
                        byte[] bytes = new byte[0];
                        logger.info("文件上传-->文件原地址：{}",url);
                        try {
                            Map<String,Object> data = HttpServiceHelper.doGetInputStream(url);
                            InputStream inputStream = (InputStream) data.get("in");
                            // A missing stream skips only this attachment, and the loop moves on
                            // to the next one.
                            if(inputStream==null){
                                logger.info("申请单附件反写异常 no stream");
                                continue;
                            } else{
                                // The content type is guessed before the bytes are read because
                                // the guess peeks at the start of the stream. It stays null when
                                // the stream does not support mark or the format is unknown.
                                String type = URLConnection.guessContentTypeFromStream(inputStream);
                                attachmentDataForUpload.setType(type);
                                bytes = ByteStreams.toByteArray(inputStream);
                            }
                        }catch (Exception exception){
                            logger.info("{}附件信息上传异常：{}",wbsrcbillno,exception.getMessage());
                            continue;
                        }
                        //上传附件至文件服务
                        TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        String filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                        String uid = AttachmentServiceHelper.generateUid();
                        // Moves the temp file into the file service under the source bill id,
                        // replacing the temp url with the stored path.
                        filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", formid, wbsrcbillid, attachmentName);
                        logger.info("附件信息上传地址：{}",filePath);

                        //封装附件上传信息
                        attachmentDataForUpload.setName(attachmentName);
                        attachmentDataForUpload.setUrl(filePath);
                        attachmentDataForUpload.setSize(bytes.length);
                        attachmentDataForUpload.setClient("web");
                        attachmentDataForUpload.setUid(uid);
                        attachmentDataForUpload.setEntityNum(formid);
                        attachmentDataForUpload.setStatus("success");
                        attachmentDataForUpload.setLastModified(UserServiceHelper.getCurrentUserId());
                        attachmentDataForUpload.setCreatedate(new Date().getTime());
                        logger.info("附件信息上传文件：{}",JSON.toJSON(attachmentDataForUpload));
                        //添加至新list
                        newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
                    }
                    // Runs once per change bill after the loop and attaches the collected files to
                    // the source bill's attachmentpanel. If every attachment was skipped, the list
                    // passed is empty.
                    AttachmentServiceHelper.upload(formid,wbsrcbillid,"attachmentpanel",newAttachmentDatas);
                }
            }
        }
    }
}
