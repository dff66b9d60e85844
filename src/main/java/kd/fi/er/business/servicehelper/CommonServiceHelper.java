package kd.fi.er.business.servicehelper;

import kd.bos.context.RequestContext;

/** 报销公共服务。 */
public class CommonServiceHelper {

    public static String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }
}
