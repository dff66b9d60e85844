/*
 * Loads a company's enabled billing-pool configurations and wraps each one in a read-only model.
 */
package kd.fi.er.business.billingpool.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;

/**
 * 账单池配置
 */
public class BillingPoolConfigUtils {

    /** 公司启用的账单池配置 */
    public static List<BillingPoolConfigModel> queryPoolConfigs(Long orgId) {
        List<BillingPoolConfigModel> models = new ArrayList<>();
        // Only rows for this org with enable set to true are loaded. When none match, the result
        // is an empty list.
        for (DynamicObject config : BusinessDataServiceHelper.load("er_billingpoolconfig", null,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)})) {
            models.add(new BillingPoolConfigModel(config));
        }
        return models;
    }
}
