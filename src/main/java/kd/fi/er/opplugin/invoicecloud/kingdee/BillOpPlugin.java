/*
 * Pushes invoice usage status to the invoice cloud around a bill operation, one bill at a time,
 * and leaves out bills whose invoice organisation does not have the cloud enabled. Subclasses
 * choose the forward status, the rollback status for each bill and the operation name used in
 * messages. The validator refuses invoices the cloud does not know and invoices held by another
 * bill. beforeExecuteOperationTransaction fills the shared fields that buildParam reads.
 * beginOperationTransaction sends the forward status and throws on any failure, while
 * rollbackOperation sends the rollback status.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据操作时同步发票云中发票的使用状态：发票组织启用了发票云的单据，成功时发票到目标状态，操作回滚时到回滚状态
 */
public abstract class BillOpPlugin extends AbstractOperationServicePlugIn {

    /** 数据库中的原单据，按单据内码 */
    protected Map<Object, DynamicObject> oldBillMap = new HashMap<>();
    /**
     * Set from the operated entity's name before the transaction. buildParam sends it as both the
     * bill type and the entity id, so status updates depend on it being set first.
     */
    protected String billEntityName;
    /** 启用的发票云服务商 */
    protected String icpId;
    protected String operationId;
    /**
     * True only when the option variable async is "true", in any letter case; when the variable is
     * absent it is false.
     */
    protected boolean isAsyncOperation;

    protected abstract InvoiceStatusEnum getTargetStatus();

    /**
     * Chosen bill by bill, so a subclass can roll different bills back to different statuses.
     */
    protected abstract InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity);

    protected abstract String getOpDesc();

    /** 发票所属组织的字段 */
    protected String getInvocieOrgName() {
        // Subclasses may override this. onPreparePropertys loads whichever field it names, and
        // getInvoiceOrgDO reads that field.
        return "costcompany";
    }

    protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    protected DynamicObject getInvoiceOrgDO(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject(getInvocieOrgName());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that the validator and buildParam read, so that they are loaded for the
        // operation.
        List<String> list = e.getFieldKeys();
        list.add("billno");
        list.add("invoiceentry.serialno");
        list.add(getInvocieOrgName());
    }

    /**
     * 发票须在发票云中，且未被其他单据占用
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extended : getDataEntities()) {
                    DynamicObject bill = extended.getDataEntity();
                    // Bills whose invoice org has the invoice cloud switched off are not checked
                    // at all.
                    if (!KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(getInvoiceOrgDO(bill)))) {
                        continue;
                    }
                    for (DynamicObject row : bill.getDynamicObjectCollection("invoiceentry")) {
                        DynamicObject invoice = InvoiceService.getInstanceService().queryInvoice(row.getString("serialno"));
                        // An invoice whose status is not unused passes only when its billid equals
                        // this bill's own id. This way, repeating an operation on the same bill is
                        // not refused.
                        if (invoice == null) {
                            addErrorMessage(extended, String.format("发票%s不在发票云中，不能%s。", row.getString("serialno"), getOpDesc()));
                        } else if (invoice.getInt("status") != InvoiceStatusEnum.unused.getValue()
                                && !String.valueOf(bill.getPkValue()).equals(invoice.getString("billid"))) {
                            addErrorMessage(extended, String.format("发票%s已被单据%s占用，不能%s。", row.getString("serialno"), invoice.getString("billno"), getOpDesc()));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        billEntityName = billEntityType.getName();
        // Asks the ORM for one new id of this entity type and keeps it as a string.
        operationId = String.valueOf(ORM.create().genLongIds(billEntityName, 1)[0]);
        isAsyncOperation = Boolean.parseBoolean(getOption().getVariableValue("async", "false"));
        // Uses one enabled invoice cloud provider; when none is enabled, icpId is null.
        DynamicObject provider = QueryServiceHelper.queryOne("er_invoicecloudprovider", "number", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        icpId = provider == null ? null : provider.getString("number");
        for (DynamicObject dataEntity : e.getDataEntities()) {
            Long pk = ErCommonUtils.getPk(dataEntity.getPkValue());
            // Bills without a primary key have no stored copy to load, so they are left out of
            // oldBillMap.
            DynamicObject oldBill = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, billEntityName);
            if (oldBill != null) {
                oldBillMap.put(pk, oldBill);
            }
        }
    }

    /**
     * 发票云拒绝（如发票已被其他单据占用）时操作失败并回滚
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Bills whose invoice org has no invoice cloud configuration are skipped. The
            // configuration also supplies the tax registration number.
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getInvoiceOrgDO(dataEntity)));
            if (config == null) {
                continue;
            }
            UpdateInvoiceStatusRespParam resp;
            try {
                // Any exception from the call becomes a KDBizException that carries only the
                // original message.
                resp = updateInvoiceStatus(dataEntity, config.getTaxRegnum());
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
            if (!resp.isSuccess()) {
                throw new KDBizException(String.format("%s失败：%s", getOpDesc(), resp.getDescription()));
            }
        }
    }

    public void rollbackOperation(RollbackOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntitys()) {
            Long orgId = ErCommonUtils.getPk(getInvoiceOrgDO(dataEntity));
            // Only bills that have a primary key and belong to an enabled org are reverted. Unlike
            // the forward update, this parameter carries no company info, and the response is not
            // checked.
            if (dataEntity.getPkValue() != null && KingdeeInvoiceCloudConfig.isEnabled(orgId)) {
                InvoiceService.getInstanceService().updateInvoiceStatus(dataEntity, buildParam(dataEntity, getRollbackStatus(dataEntity)));
            }
        }
    }

    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, String taxRegNum) throws Exception {
        UpdateInvoiceStatusParam param = buildParam(dataEntity, getTargetStatus());
        List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = new ArrayList<>();
        // Adds exactly one CompanyInfo, holding the tax registration number from the org's cloud
        // configuration.
        companyInfos.add(new UpdateInvoiceStatusParam.CompanyInfo(taxRegNum, null));
        param.setCompanyInfo(companyInfos);
        return InvoiceService.getInstanceService().updateInvoiceStatus(dataEntity, param);
    }

    private UpdateInvoiceStatusParam buildParam(DynamicObject dataEntity, InvoiceStatusEnum status) {
        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();
        // The bill id and the org id are sent as strings, and the status is sent as the text of
        // its enum value.
        param.setBillType(billEntityName);
        param.setEntityId(billEntityName);
        param.setBillId(String.valueOf(dataEntity.getPkValue()));
        param.setBillNo(dataEntity.getString("billno"));
        param.setOrgId(String.valueOf(ErCommonUtils.getPk(getInvoiceOrgDO(dataEntity))));
        param.setStatus(String.valueOf(status.getValue()));
        List<InvoiceData> invoices = new ArrayList<>();
        for (DynamicObject invoice : dataEntity.getDynamicObjectCollection("invoiceentry")) {
            InvoiceData data = new InvoiceData();
            data.setSerialNo(invoice.getString("serialno"));
            // Rows whose entity has no offsetamount property send a null offset amount.
            data.setOffsetAmount(invoice.containsProperty("offsetamount") ? invoice.getBigDecimal("offsetamount") : null);
            invoices.add(data);
        }
        param.setInvoiceData(invoices);
        return param;
    }
}
