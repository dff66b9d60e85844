/*
 * Maps each write-off option to its parameter string; ORGI_WO is stored as "1".
 */
package kd.fi.er.business.daily.reimburse;

/**
 * 冲销方式（报销参数 er010 的取值）
 */
public enum WriteOffTypeEnum {
    ORGI_WO("1");

    private final String value;

    WriteOffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
