/*
 * Maps input-tax transfer-out reason codes to their reason text.
 */
package kd.fi.er.common.model.invoice.bo;

/**
 * 进项税额转出原因
 */
public enum ReasonForTransferOut {
    WELFARE("1", "集体福利、个人消费"),
    TAX_FREE("2", "免税项目用"),
    ABNORMAL_LOSS("3", "非正常损失"),
    OTHER("4", "其他");

    private final String code;
    private final String reason;

    ReasonForTransferOut(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /** 原因编码的原因，未知编码为空 */
    public static String getReason(String code) {
        // Null or unknown codes return null; e.g. "4" returns OTHER's text and "5" returns null.
        for (ReasonForTransferOut value : values()) {
            if (value.code.equals(code)) {
                return value.reason;
            }
        }
        return null;
    }
}
