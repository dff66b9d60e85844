package kd.fi.er.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款人服务
 */
public class PayeeServiceHelper {

    /**
     * 该职员除指定收款信息外的默认收款信息
     */
    public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerId, long exceptAccountId, boolean fromCache) {
        return Arrays.asList(BusinessDataServiceHelper.load("er_payeer", "id,payer,isdefault",
                new QFilter[]{new QFilter("payer", "=", payerId), new QFilter("isdefault", "=", true),
                        new QFilter("id", "!=", exceptAccountId)}));
    }
}
