package kd.fi.er.business.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 报销公共服务
 */
public class CommonServiceHelper {

    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 是否完整的报销应用：未指明应用，或是报销应用本身
     */
    public static boolean isFullApp(String appId) {
        return StringUtils.isBlank(appId) || "er".equals(appId);
    }
}
