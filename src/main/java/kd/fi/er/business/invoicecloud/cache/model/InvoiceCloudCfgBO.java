/*
 * Mutable holder for an organisation's invoice cloud tax number and firm name, filled from a
 * configuration row by ErCacheUtils.
 */
package kd.fi.er.business.invoicecloud.cache.model;

/**
 * 发票云配置：纳税人识别号与企业名称（多个时以 = 分隔）
 */
public class InvoiceCloudCfgBO {

    private String taxRegnum;
    private String firmname;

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
}
