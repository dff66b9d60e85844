/*
 * Supplies the localized message for having no usable quota, loaded by its resource key.
 */
package kd.fi.er.business.daily.service.model;

import kd.bos.dataentity.resource.ResManager;

/** 额度控制的结果 */
public class ReimburseAmountControlResultBO {

    /** 没有额度（没有已审核的额度记录）的提示 */
    public static String getNoQuotaMsg() {
        return ResManager.loadKDString("没有可用的报销额度。", "ReimburseAmountControlResultBO_0", "fi-er-business");
    }
}
