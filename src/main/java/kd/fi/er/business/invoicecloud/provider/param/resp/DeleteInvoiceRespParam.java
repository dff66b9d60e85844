/*
 * Response to removing invoice links; success is decided only by the errcode.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 删除发票与单据关联的应答：错误码 0000 为成功
 */
public class DeleteInvoiceRespParam {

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

    public boolean isSuccess() {
        // A null errcode counts as failure, since the literal is the receiver of equals.
        return "0000".equals(errcode);
    }
}
