/*
 * Keeps the er_stdconfig cache in step with deletes by evicting each deleted entity's key from
 * that cache region before the delete transaction runs, and writes a short JSON note of the key
 * into billno. onPreparePropertys adds key and billno so both fields are loaded when
 * beforeExecuteOperationTransaction reads and writes them.
 */
package kd.fi.er.opplugin.invoicecloud.conf;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;

import org.apache.commons.lang3.StringUtils;

public class ErStdConfigDeleteOpPlugin extends AbstractOperationServicePlugIn {
    private static final String REGION = "er_stdconfig";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("key");
        fieldKeys.add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String key = dataEntity.getString("key");
            // A null or blank key becomes an empty string, so the JSON note and the cache eviction
            // never get null.
            key = StringUtils.defaultIfBlank(key, "");

            JSONObject logInfo = new JSONObject();
            logInfo.put("key", key);
            // The JSON text is cut to at most 512 characters, ending in an ellipsis when it is
            // longer.
            dataEntity.set("billno", StringUtils.abbreviate(logInfo.toJSONString(), 512));
            ErCacheUtils.remove(REGION, key);
        }
    }
}
