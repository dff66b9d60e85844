/*
 * Maps a stored control-method parameter value to a control level.
 */
package kd.fi.er.common;

/**
 * 标准控制方式：参数值 0 不控制，1 填写说明后可提交，2 严格控制
 */
public enum ControlMethodEnum {
    NO_CONTROL("0"), DESC_CONTROL("1"), STRICT_CONTROL("2");

    private final String value;

    ControlMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 参数值对应的控制方式，未设置或不认识的值为不控制 */
    public static ControlMethodEnum of(String value) {
        // Compares the stored code with equals, so a null or unknown value such as "3" falls
        // through to NO_CONTROL, while "2" gives STRICT_CONTROL.
        for (ControlMethodEnum method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        return NO_CONTROL;
    }
}
