package kd.fi.er.business.invoicecloud.cache.model;

/**
 * 发票云配置
 */
public class InvoiceCloudCfgBO {

    private Long orgId;
    private String taxRegnum;
    private String firmname;
    private String clientId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
