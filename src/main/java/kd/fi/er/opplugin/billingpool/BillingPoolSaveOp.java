/*
 * Save operation for billing pool bills. Before the transaction, it records each bill's billstatus
 * and isexpensesync in the instance map, under the bill's primary key, and fills the name and
 * serial number. After the transaction, it tells the invoice cloud service that each bill's
 * invoice is submitted, for bills whose cost company has an invoice cloud configuration. It then
 * sends edit requests for the bills that pass the key_30 check. rollbackOperation reads the
 * recorded operation key back from the same map. A failure while updating a status throws and
 * skips the edit step for the whole batch.
 */
package kd.fi.er.opplugin.billingpool;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.model.invoice.bo.ReasonForTransferOut;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolBaseValidator;

/**
 * 票据池单据操作: 保存
 */
public class BillingPoolSaveOp extends AbstractOperationServicePlugIn implements BillingPoolOp {

    private static final Log logger = LogFactory.getLog(BillingPoolSaveOp.class);

    /**
     * 保存操作前的数据，回滚时使用
     */
    private Map<Object, Object> beforeRollBackRecordMap = new HashMap<>();

    /**
     * 加载实体对象所需字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field is loaded, because the later steps read costcompany, invoicetype, serialno,
        // the amounts, the currency and the dates from the same entities.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        // 发票类型唯一条件与js代码
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("invoicetype.uniquecondition");
        fieldKeys.add("invoicetype.js");
    }

    /**
     * 添加校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The base validator is added after any validators registered by the superclass.
        e.addValidator(new BillingPoolBaseValidator());
    }

    /**
     * 在事务开始之前
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // The bills map is stored in the shared record before it is filled. Since the same
        // reference is stored, entries added in the loop below are visible through the record.
        Map<Object, Object> billMap = new HashMap<>(dataEntities.length);
        //保存操作前的数据
        beforeRollBackRecordMap.put("operationKey", operationKey);
        beforeRollBackRecordMap.put("bills", billMap);
        for (DynamicObject bill : dataEntities) {
            // Each bill's snapshot holds two entries, billstatus and isexpensesync, taken before
            // name and serial number are generated.
            Map<String, Object> billDetails = new HashMap<>(2);
            // The primary key must be a Long; any other type makes this cast throw
            // ClassCastException.
            Long pkValue = (Long) bill.getPkValue();
            String billStatus = bill.getString("billstatus");
            boolean isExpenseSync = bill.getBoolean("isexpensesync");
            billDetails.put("billstatus", billStatus);
            billDetails.put("isexpensesync", isExpenseSync);
            billMap.put(pkValue, billDetails);
            // 生成name字段
            genName(bill);
            // 生成流水号
            genSerialNo(bill);
        }
    }

    /**
     * 事务提交之后，主流程服务会自动提交事务。提交完成后返回结果。
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // A failure on any bill throws out of the loop, so later bills get no status update and no
        // edit request is sent for any bill.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            try {
                this.updateInvoiceStatus(dataEntity);
            } catch (Exception exception) {
                throw new KDBizException("update status fail:" + ThrowableHelper.toString(exception));
            }
        }
        // 编辑发票
        editInvoices(e.getDataEntities());
    }


    /**
     * 错误回流
     *
     * @param e
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // The record is empty only when beforeExecuteOperationTransaction never ran on this plugin
        // instance.
        if (!beforeRollBackRecordMap.isEmpty()) {
            //操作编号
            Object operationKey = beforeRollBackRecordMap.get("operationKey");
            if ("submit".equals(operationKey)) {
            }
        }
    }

    /**
     * 更新发票状态
     *
     * @param dataEntity 票据池对象数据
     * @throws Exception 发送请求出现的异常
     */
    private void updateInvoiceStatus(DynamicObject dataEntity) throws Exception {
        // 成本公司
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        // 获取发票状态参数
        UpdateInvoiceStatusParam updateInvoiceStatusParam = buildUpdateInvoiceStatusParam(dataEntity,
                ErCommonUtils.getPk(costCompany), InvoiceStatusEnum.submitted);
        // A null result means the cost company has no invoice cloud configuration; the bill is
        // then skipped without any request or error.
        if (updateInvoiceStatusParam != null) {
            // 更新发票状态
            UpdateInvoiceStatusRespParam response = InvoiceService.getInstanceService()
                    .updateInvoiceStatus(dataEntity, updateInvoiceStatusParam);
            // An unsuccessful response becomes a KDBizException holding the service's description.
            if (!response.isSuccess()) {
                throw new KDBizException("update status fail:" + response.getDescription());
            }
        }
    }

    /**
     * 编辑发票
     *
     * @param dataEntities 票据池数据数组
     */
    private void editInvoices(DynamicObject[] dataEntities) {
        // 构建编辑发票接口参数
        List<EditInvoiceReqParam> editInvoiceReqParams = this.buildEditInvoiceParams(dataEntities);
        // 编辑发票
        InvoiceService.getInstanceService().editInvoice(editInvoiceReqParams);
    }

    /**
     * 构建更新发票参数数据
     *
     * @param dataEntity 票据池对象数据
     * @param invoiceOrgId 发票组织
     * @param status 发票状态
     * @return 更新发票参数数据
     */
    private UpdateInvoiceStatusParam buildUpdateInvoiceStatusParam(DynamicObject dataEntity, Long invoiceOrgId,
                                                                   InvoiceStatusEnum status) {
        // The param is created before the configuration check and is dropped if no configuration
        // is found.
        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();
        // 获取发票云配置信息
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            return null;
        }
        // 保存纳税人识别号和公司名称
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // The tax number and company name are "="-separated lists paired by position. Example:
        // "T1=T2=T3" with "N1=N2" gives (T1,N1) and (T2,N2), and T3 is dropped.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        // The shorter list's size is used, so an unpaired entry on either side is ignored.
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            companyInfos.add(new UpdateInvoiceStatusParam.CompanyInfo(taxNoList.get(i), companyNameList.get(i)));
        }
        param.setCompanyInfo(companyInfos);
        // 单据类型，业务实体名称
        String entityId = dataEntity.getDataEntityType().getName();
        // 业务相关参数
        param.setBillType(entityId);
        param.setBillNo(dataEntity.getString("billno"));
        // 单据id信息
        param.setBillId(dataEntity.getPkValue().toString());
        param.setEntityId(entityId);
        param.setViewPage(entityId);
        // 成本公司
        param.setOrgId(invoiceOrgId.toString());
        // 票据池单据状态
        param.setStatus(String.valueOf(status.getValue()));
        // 获取报销人id
        Long applierId = null;
        // The property check lets entity types without an applier field fall through to the
        // current user instead of failing on get.
        if (dataEntity.getDataEntityType().getProperties().containsKey("applier")) {
            applierId = ErCommonUtils.getPk(dataEntity.get("applier"));
        }
        logger.info("applierId: {}", applierId);
        // A positive applier id becomes the bill user. A null, zero or negative id falls back to
        // the id of the user running the request.
        if (applierId != null && applierId.compareTo(0L) > 0) {
            param.setBillUser(String.valueOf(applierId));
        } else {
            // 不存在报销人时使用当前用户
            param.setBillUser(String.valueOf(RequestContext.get().getCurrUserId()));
        }
        // The verify flag is always "1" for save.
        param.setVerifyFlag("1");
        // 票据池单据发票信息
        List<InvoiceData> invoiceDataList = new ArrayList<>(1);
        InvoiceData invoiceData = new InvoiceData();
        // 流水号
        String serialNo = dataEntity.getString("serialno");
        invoiceData.setSerialNo(serialNo);
        invoiceData.setIsOffset(dataEntity.getBoolean("offsetexpense"));
        // The post-back type chooses the offset amount. For 2, it is offsetamount plus
        // inoutamount, so 100 and 20 send 120. For 3, it is the invoice tax amount. For any other
        // value, it is offsetamount alone.
        if(ErStdConfig.getPostBackTeype() == 2){
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("offsetamount").add(dataEntity.getBigDecimal("inoutamount")));
        }else if(ErStdConfig.getPostBackTeype() == 3){
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("taxamount_invoice"));
        }else {
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("offsetamount"));
        }
        // The stored transfer-out reason is converted through ReasonForTransferOut before it is
        // sent.
        invoiceData.setInOutReson(ReasonForTransferOut.getReason(dataEntity.getString("reasonfortransferout")));
        invoiceData.setNoDeductionReason(dataEntity.getString("nodeductionreason"));
        invoiceData.setOutAount(dataEntity.getBigDecimal("inoutamount"));
        invoiceData.setInvoiceFrom(dataEntity.getString("invoicefrom"));
        // The invoice type number of the referenced invoice type object is sent.
        DynamicObject invoiceTypeObj = dataEntity.getDynamicObject("invoicetype");
        // The invoice type's number is sent, or null when the bill has no invoice type.
        invoiceData.setInvoiceType(invoiceTypeObj == null ? null : invoiceTypeObj.getString("number"));
        // The invoice organization is the cost company, the same organization used for the
        // configuration lookup and orgId.
        invoiceData.setInvoiceOrgId(ErCommonUtils.getPk(dataEntity.get("costcompany")));
        invoiceDataList.add(invoiceData);
        param.setInvoiceData(invoiceDataList);
        return param;
    }

    /**
     * 构建编辑发票请求参数数据
     *
     * @param dataEntities 票据池实体数据数组
     * @return 编辑发票请求参数数据
     */
    private List<EditInvoiceReqParam> buildEditInvoiceParams(DynamicObject[] dataEntities) {
        // The list may be empty when no bill qualifies; editInvoice is still called with it.
        List<EditInvoiceReqParam> reqParams = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            // 检查发票云配置
            InvoiceCloudCfgBO invoiceConfig = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
            // A bill is skipped when its cost company has no invoice cloud configuration, when it
            // has no invoice type, or when that type does not resolve to key_30.
            if(invoiceConfig == null){
                continue;
            }
            // 发票类别
            DynamicObject invoiceTypeBd = dataEntity.getDynamicObject("invoicetype");
            if(invoiceTypeBd == null){
                continue;
            }
            String invoicetypeNum = invoiceTypeBd.getString("number");
            // 有发票云配置的组织下，且发票类型为key_30的发票才编辑发票
            if(InvoiceTypeEnum.key_30 != InvoiceTypeEnum.getByValue(invoicetypeNum)){
                continue;
            }
            EditInvoiceReqParam param = new EditInvoiceReqParam();
            // 流水号
            String serialNo = dataEntity.getString("serialno");
            // 发票币种
            DynamicObject currency = dataEntity.getDynamicObject("invoicecurrency");
            // A key_30 bill must have an invoice currency whose primary key is a Long; a missing
            // currency fails here.
            Long currencyId = (Long)currency.getPkValue();
            String currencyNumber = currency.getString("number");
            // 发票总金额
            BigDecimal totalAmount = dataEntity.getBigDecimal("totalamount");
            // 发票不含税金额
            BigDecimal invoiceAmount = dataEntity.getBigDecimal("invoicenotaxamount");
            // 发票税额
            BigDecimal taxAmount = dataEntity.getBigDecimal("taxamount_invoice");
            // 购方名称
            String buyerName = dataEntity.getString("buyerorgname");
            // 销方名称
            String makeoutCompName = dataEntity.getString("makeoutcompname");
            // 国家或地区
            String countryStr = dataEntity.getString("countrystr");
            // 到期付款日期
            Date dueDate = dataEntity.getDate("expirypaydate");
            // The due date is formatted as year-month-day with dashes; a missing date is sent as
            // an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dueDateStr = dueDate == null ? "" : sdf.format(dueDate);
            // 设置参数值
            param.setSerialNo(serialNo);
            param.setInvoiceType(invoicetypeNum);
            param.setCurrencyId(currencyId);
            // The currency's number is what is sent as the currency name.
            param.setCurrencyName(currencyNumber);
            param.setTotalAmount(totalAmount);
            param.setInvoiceAmount(invoiceAmount);
            // The invoice tax amount is sent as the total tax amount.
            param.setTotalTaxAmount(taxAmount);
            param.setBuyerName(buyerName);
            // makeoutcompname is sent as the seller name.
            param.setSalerName(makeoutCompName);
            param.setCountry(countryStr);
            param.setDueDate(dueDateStr);
            reqParams.add(param);
        }
        return reqParams;
    }



}
