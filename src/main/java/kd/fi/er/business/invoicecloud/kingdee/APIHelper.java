/*
 * Returns the entity name unchanged as the bill type for the shared image system.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 与共享、影像系统交互的公共方法
 */
public class APIHelper {

    /** 共享影像系统中的单据类型：报销单据即其实体编码 */
    public static String getEntityNameSSc(String entityName) {
        return entityName;
    }
}
