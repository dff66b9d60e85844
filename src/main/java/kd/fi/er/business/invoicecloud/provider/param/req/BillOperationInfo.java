/*
 * Describes one bill operation for invoice cloud calls: bill id, bill number, metadata number,
 * icpId, operation id, an async flag and the organisation.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据操作信息
 */
public class BillOperationInfo {

    private Long billId;
    private String billNumber;
    private String billMetadataNumber;
    private String icpId;
    private String operationId;
    /**
     * A primitive, so it defaults to false until it is set.
     */
    private boolean async;
    /**
     * Despite its name, this field holds the organisation's data object, not a numeric id.
     */
    private DynamicObject orgId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void setBillMetadataNumber(String billMetadataNumber) {
        this.billMetadataNumber = billMetadataNumber;
    }

    public void setIcpId(String icpId) {
        this.icpId = icpId;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setOrgId(DynamicObject orgId) {
        this.orgId = orgId;
    }
}
