/*
 * Holds constants for expense items, here the codes of the reimbursement quota control method.
 */
package kd.fi.er.common.constant;

/** 费用项目的常量 */
public class ErExpenseItemConstant {

    /** 额度控制方式（费用项目 reimburseamountctlmethod）：按月、累计、按年、按季 */
    public enum ReimburseAmountCtlMethod {
        Monthly("A"), Accumulative("B"), Yearly("C"), Quarterly("E");

        private final String value;

        ReimburseAmountCtlMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns null for null or unknown codes; the codes skip D, so "D" gives null and "E"
         * gives Quarterly.
         */
        public static ReimburseAmountCtlMethod getEnumByValue(String value) {
            for (ReimburseAmountCtlMethod method : values()) {
                if (method.value.equals(value)) {
                    return method;
                }
            }
            return null;
        }
    }
}
