/*
 * Request body for changing the usage status of the invoices linked to one bill. It carries the
 * bill's identity and type, the organisation, the target status, the user, a verify flag, the
 * invoice list and the buyer companies.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.List;

/**
 * 更新发票状态的请求：单据信息、目标状态与发票
 */
public class UpdateInvoiceStatusParam {

    private String billType;
    private String billNo;
    private String billId;
    private String entityId;
    private String viewPage;
    /**
     * Identifiers such as billId and orgId travel as strings, even where they are numeric on the
     * bill.
     */
    private String orgId;
    private String status;
    private String billUser;
    private String verifyFlag;
    /**
     * The list is stored as given, not copied, so later changes to the caller's list show through.
     */
    private List<InvoiceData> invoiceData;
    private List<CompanyInfo> companyInfo;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    /** 购方公司：税号与名称 */
    public static class CompanyInfo {

        private final String taxNo;
        private final String name;

        public CompanyInfo(String taxNo, String name) {
            this.taxNo = taxNo;
            this.name = name;
        }
    }
}
