/*
 * Response to a status update, holding an error code and a description.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 更新发票状态的应答：错误码 0000 为成功
 */
public class UpdateInvoiceStatusRespParam {

    private String errcode;
    private String description;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSuccess() {
        // Requires an exact match on "0000"; null, "0" or padded codes all count as failure.
        return "0000".equals(errcode);
    }
}
