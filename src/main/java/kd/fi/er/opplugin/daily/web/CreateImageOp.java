/*
 * Creates image numbers for bills through the platform image service and writes each one back to
 * the bill's imageno field. For submit, confirmchangeinvoice and submitredoffset,
 * beginOperationTransaction runs getImageNo inside the transaction on the operation's own
 * entities. For save, afterExecuteOperationTransaction does the same only when ErStdConfig says
 * save should invoke imaging; it reloads the bills first and saves them again afterwards.
 * getImageNo builds one ImageInfo per bill that has a company, sets the scan mode for
 * reimbursement bills and the bill kinds in isBillShouldCheckTemplate, then creates all numbers in
 * one batch and logs them. When a submit- or save-type operation rolls back, rollbackOperation
 * deletes the images that the task_billimagemap table records for qualifying bills.
 */
package kd.fi.er.opplugin.daily.web;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 单据操作时创建影像编号：
 * 为单据关联影像编号。
 */
public class CreateImageOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CreateImageOp.class);

    /**
     * 设置字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();

        // Header fields that getImageNo and rollbackOperation read (company, creator, billno, the
        // scan flags) and imageno, which it writes, are added so the loaded entities carry them.
        fieldKeys.add("imageno");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("company");
        fieldKeys.add("billno");
        fieldKeys.add("is_all_einvoice");
        fieldKeys.add("noinvoice");
        fieldKeys.add("needimagescan");

        // Entry collections and invoice-related fields are loaded too, so the bill handed to
        // HeadInvoiceStatusUtil.needScanSetting carries them.
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("tripentry");
        fieldKeys.add("entryentity");
        fieldKeys.add("invoiceentry");
        fieldKeys.add("invoicetype");
        fieldKeys.add("expenseitem");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("itemfrom");
        fieldKeys.add("invoicefrom");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("settlementtype");
        // OperateUtils.addAllFields gets the event, the entity type and the operation metadata, so
        // any keys it adds go into the same field list.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }



    /**
     * 提交时创建影像编号
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 提交、确认变更发票、提交红冲时生成影像编号
        if("submit".equals(e.getOperationKey())
                || "confirmchangeinvoice".equals(e.getOperationKey())
                || "submitredoffset".equals(e.getOperationKey())){
            // getImageNo sets imageno directly on the operation's own entities, and its boolean
            // result is not used here; a failure throws KDBizException inside the transaction and
            // stops the operation.
            DynamicObject[] dataEntities = e.getDataEntities();
            getImageNo(dataEntities);
        }
    }

    /**
     * 保存时按配置创建影像编号
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if ("save".equals(e.getOperationKey())) {
            // When this option is off, save creates no number and the later submit creates it;
            // rollbackOperation's firstSubmit check depends on that split.
            boolean saveInvokeImage = ErStdConfig.isSaveInvokeImage();
            if(!saveInvokeImage) {//动态配置是否保存时调用影像
                return ;
            }
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> ids = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getLong("id"));
            }
            // The bills are reloaded by id with the full entity type, and those reloaded copies,
            // not the operation's entities, receive imageno.
            dataEntities = BusinessDataServiceHelper.load(ids.toArray(), this.billEntityType);
            boolean flag = getImageNo(dataEntities);
            if (flag) {
                // This runs after the operation's own save, so a second save is needed to persist
                // imageno; getImageNo either returns true or throws, so the save runs whenever
                // this point is reached.
                SaveServiceHelper.save(dataEntities);
            }
        }
    }
    /**
     * 单据操作异常回滚时，需删除已创建的影像
     * 提交、保存阶段可能已生成影像编号，若后续发生异常，需要判断并删除影像
     * @param e
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e)
    {
        super.rollbackOperation(e);
        logger.info("Bill Operation exception, ImageNo rollback.");

        // The operation type from operateMeta is checked, not the operation key, so any operation
        // whose type is submit or save triggers the cleanup.
        String type = (String)this.operateMeta.get("type");

        Set<String> operationTypes = Sets.newHashSet("submit", "save");
        if (operationTypes.contains(type)) {

            for (DynamicObject dataEntity : e.getDataEntitys()) {
                // 是否新增单据：数据实体状态非从数据库获取
                boolean isAddNew = !dataEntity.getDataEntityState().getFromDatabase();
                Long fid = (Long)dataEntity.getLong("id");
                String billNo = dataEntity.getString("billno");

                logger.info(String.format("Bill Operation exception, ImageNo rollback billNo: %s, isAddNew: %s",
                        billNo, isAddNew));

                // 未配置保存时调用影像，且是提交操作，需要删除影像
                boolean firstSubmit = (!ErStdConfig.isSaveInvokeImage() && type.equals("submit"));

                // 新增单据或提交时创建了影像，需删除影像
                if (isAddNew || firstSubmit) {
                    // 根据单据ID查询影像编号，存在则删除影像
                    QFilter filter = new QFilter("billid", "=", String.valueOf(fid));
                    // Reached for a new bill, or for a submit when save does not invoke imaging,
                    // because then the submit itself created the number; for example, a failed
                    // submit of an existing draft with the option off still loses its image.
                    // billid is compared as a string, hence String.valueOf on the numeric id, and
                    // only one mapping row is read.
                    DynamicObject billImageMap = QueryServiceHelper.queryOne("task_billimagemap", "imagenumber", filter.toArray());
                    if (null != billImageMap) {
                        String imageNo = billImageMap.getString("imagenumber");
                        // The deletion is recorded under the current request user; when no mapping
                        // row exists, nothing is deleted.
                        ImageServiceHelper.deleteImage(imageNo, RequestContext.get().getUserName(),null);
                    }

                }
            }
        }
    }


    /**
     * 获取影像编号
     * @param dataEntities
     * 1、批量创建影像编号，并回写到单据
     * 2、指定单据提交时，若需要影像，必须先配置影像模板
     */
    private boolean getImageNo(DynamicObject[] dataEntities) {
        // Returns true only after the batch creation, write-back and log insert all succeed; any
        // failure in them is rethrown as KDBizException, so callers never receive false.
        boolean flag = false;
        List<ImageInfo> imageInfoList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject applyCompany = dataEntity.getDynamicObject("company");
            // A bill without a company gets no ImageInfo, and its imageno stays as it was.
            if (applyCompany == null) continue;//申请人公司为空时跳过
            DynamicObject creator = dataEntity.getDynamicObject("creator");
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(dataEntity.getPkValue().toString());//主键
            imageInfo.setBillNo(dataEntity.getString("billno"));//单号
            // The bill creator is the default image creator; setExtField may replace it with the
            // configured applier.
            imageInfo.setCreator(creator.getPkValue().toString());
            imageInfo.setBilltype(APIHelper.getEntityNameSSc(dataEntity.getDynamicObjectType().getName()));
            setExtField(dataEntity,imageInfo);

            // The image company comes from the configured field when the entity has that field and
            // it is filled; otherwise the applicant company is used.
            String companyField = ErStdConfig.get("imageInfo.company");//影像公司字段标准
            boolean fieldExist = dataEntity.getDynamicObjectType().getProperty(companyField) != null;
            DynamicObject com = fieldExist ? dataEntity.getDynamicObject(companyField) : applyCompany;//影像公司

            Long applyCompanyId = (Long)applyCompany.getPkValue();//申请人公司
            // For example, if the configured field exists but is empty, com is null and companyId
            // falls back to the applicant company's id.
            Long companyId = com != null ? (Long)com.getPkValue() : applyCompanyId;//影像公司
            imageInfo.setOrgId(companyId.toString());//业务单位

            String entityName = dataEntity.getDataEntityType().getName();

            //报销类单据根据发票情况设置影像扫描方式
            if (ErEntityTypeUtils.isTripReimburseBill(entityName) || ErEntityTypeUtils.isDailyReimburseBill(entityName) ||
                    ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                // needScanSetting receives the bill itself, and the imageno scan value is read
                // back from needimagescan right after it runs.
                HeadInvoiceStatusUtil.needScanSetting(dataEntity); // 获取是否需要扫描字段并设置影像扫描方式
                imageInfo.setImageScan(dataEntity.getString("needimagescan"));
            }else if(isBillShouldCheckTemplate(entityName)){
                // 核心-报销指标 - 是否映射至发票云影像
                boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
                // needuploadinvoice is read only when the entity type defines it, and a null value
                // counts as false.
                DataEntityPropertyCollection porps = dataEntity.getDataEntityType().getProperties();
                Boolean needUploadInvoice = Boolean.FALSE;
                if (porps.containsKey("needuploadinvoice")) {
                    needUploadInvoice = dataEntity.getBoolean("needuploadinvoice");
                    if (null == needUploadInvoice) needUploadInvoice = false;
                }
                // For example, with invoice-cloud image mapping and paperless reporting both on
                // for the applicant company, a bill with needuploadinvoice false gets '2'; every
                // other case gets '1'.
                if (mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId)) {
                    dataEntity.set("needimagescan", needUploadInvoice ? '1' : '2');// 影像扫描
                } else {
                    dataEntity.set("needimagescan", '1');// 影像扫描
                }
                imageInfo.setImageScan(dataEntity.getString("needimagescan"));

                //若是提交操作，则检查影像模版是否配置
                String type = (String)this.operateMeta.get("type");
                // Compared case-insensitively against the operation type from operateMeta, not the
                // operation key that beginOperationTransaction checks.
                boolean isSubmit = "submit".equalsIgnoreCase(type);
                //申请类单据需要影像时，则检查是否配置影像模板
                boolean isNeedImage = SystemParamterUtil.isApplyBillNeedImage(applyCompanyId);
                // The template is checked only when image mapping, the apply-bill-needs-image
                // parameter and a submit-type operation all hold. This check runs before the batch
                // call, so an empty template number for any one bill throws KDBizException and no
                // numbers are created for the whole batch.
                if (mapInvoiceCloudImage && isNeedImage && isSubmit) {//映射至影像标识启用、需要图片条件下提交单据校验模板是否配置
                    String mainEntityId = dataEntity.getDataEntityType().getName();
                    String configedPrintTplFormNumber = kd.fi.er.business.image.ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, applyCompanyId);
                    if(StringUtils.isEmpty(configedPrintTplFormNumber)){
                        throw new KDBizException(ResManager.loadKDString("\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u914d\u7f6e\u5355\u636e\u5f71\u50cf\u6a21\u677f\u3002", "CreateImageOp_1", "fi-er-opplugin", new Object[0]));
                    }

                }
            }
            imageInfoList.add(imageInfo);
        }
        try{
            // One call creates numbers for every collected ImageInfo; the values of the returned
            // map carry each bill's billNo and imageNo.
            Map<String, ImageInfo> imageNums = ImageServiceHelper.createImageInfoBatch(imageInfoList);
            logger.info("\u63a8\u9001\u53d1\u7968\u5f71\u50cf\u6570\u636e\u524d\u521b\u5efa\u5f71\u50cf\u7f16\u53f7\u6210\u529f\uff1a" + imageNums.values().stream().map(i->i.getImageNo()).collect(Collectors.toSet()));
            // Numbers are matched back by bill number, not id, so a bill whose billno is missing
            // from the result keeps its current imageno. Duplicate bill numbers in the result make
            // Collectors.toMap throw, and the catch below turns that into KDBizException.
            Map<String/* BillNo */, String/* imageNo*/> billNo2ImageNums = imageNums.entrySet().stream().collect(Collectors.toMap(entry -> entry.getValue().getBillNo(), entry -> entry.getValue().getImageNo()));
            for (DynamicObject dataEntity : dataEntities) {
                String imageNum = billNo2ImageNums.get(dataEntity.getString("billno"));
                if (imageNum != null) dataEntity.set("imageno", imageNum);
            }
            String desc = ResManager.loadKDString("\u3010\u53d1\u7968\u4e91\u3011\u8d39\u7528\u901a\u77e5\u5171\u4eab\u5f71\u50cf\u72b6\u6001", "CreateImageOp_2", "fi-er-opplugin", new Object[0]);
            // One log entry is written per bill number, holding the ImageInfo serialized to JSON,
            // under the NOTIFY_SHARE operation type.
            Map<String, String> logInfos = imageNums.entrySet().stream().collect(Collectors.toMap(entry -> entry.getValue().getBillNo(), entry -> SerializationUtils.toJsonString(entry.getValue())));
            InvoiceLogUtils.insertLogBatch(InvoiceLogUtils.InvoiceOpType.NOTIFY_SHARE, desc, logInfos);
            flag = true;
        }catch (Exception e){
            // An exception from the batch call, the mapping or the log insert is logged with its
            // cause, then replaced by a localized KDBizException; the original cause appears only
            // in the log.
            logger.error("\u63a8\u9001\u53d1\u7968\u5f71\u50cf\u6570\u636e\u524d\u521b\u5efa\u5f71\u50cf\u7f16\u53f7\u5931\u8d25,\u5f02\u5e38\u7c7b\u578b:",e);
            throw new KDBizException(ResManager.loadKDString("\u521b\u5efa\u5f71\u50cf\u7f16\u53f7\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5f71\u50cf\u7cfb\u7edf\u914d\u7f6e\u3002", "CreateImageOp_0", "fi-er-opplugin", new Object[0]));
        }
        return flag;
    }

    /**
     * When the imageInfo.applier setting names a field that the entity has and that is filled,
     * that object's primary key replaces the creator. An empty setting, a missing field or an
     * empty value leaves the creator that getImageNo set.
     */
    private void setExtField(DynamicObject dataEntity, ImageInfo imageInfo) {
        //影像增加创建人标准 ，由于影像中的 业务创建人是唯一标识，可设置业务员也可设置 制单人
        boolean fieldExist = false;
        String applierField = ErStdConfig.get("imageInfo.applier");
        if(StringUtils.isNotEmpty(applierField)) {
            fieldExist = dataEntity.getDynamicObjectType().getProperty(applierField) != null;
            DynamicObject applier = fieldExist ? dataEntity.getDynamicObject(applierField) : null;
            if(null != applier){
                imageInfo.setCreator(applier.getPkValue().toString());
            }
        }
    }

    /**
     * 需设置影像扫描方式并校验影像模板的单据
     * @param entityName
     * @return
     */
    private boolean isBillShouldCheckTemplate(String entityName) {
        // True when any one of the ErEntityTypeUtils checks matches. getImageNo tests the three
        // reimbursement kinds before calling this, so those bills never reach it.
        return ErEntityTypeUtils.isDailyLoanBill(entityName) ||
                ErEntityTypeUtils.isDailyApplyBill(entityName) ||
                ErEntityTypeUtils.isPrePayBill(entityName) ||
                ErEntityTypeUtils.isApplyProjectBill(entityName) ||
                ErEntityTypeUtils.isCostEstimateBill(entityName) ||
                ErEntityTypeUtils.isWithholdingBill(entityName) ||
                ErEntityTypeUtils.isContractBill(entityName) ||
                ErEntityTypeUtils.isTripReqBill(entityName) ||
                ErEntityTypeUtils.isDailyVehicleBill(entityName) ||
                ErEntityTypeUtils.isApplyPayBill(entityName) ||
                ErEntityTypeUtils.isShareBill(entityName) ||
                ErEntityTypeUtils.isRepaymentBill(entityName);
    }


}
