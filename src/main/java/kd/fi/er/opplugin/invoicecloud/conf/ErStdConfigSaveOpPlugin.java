/*
 * Keeps the er_stdconfig cache in step with saves and records each change as a JSON note in
 * billno. For a record that already has a non-zero id, the stored row is read back to get its
 * previous key and value, and the previous key is evicted. Then the new key is cached with the new
 * value, so the cache reflects the saved data even when the key itself was edited.
 */
package kd.fi.er.opplugin.invoicecloud.conf;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;

import org.apache.commons.lang3.StringUtils;

public class ErStdConfigSaveOpPlugin extends AbstractOperationServicePlugIn {

    private static final String REGION = "er_stdconfig";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String key = dataEntity.getString("key");
            String newValue = dataEntity.getString("value");

            key = StringUtils.defaultIfBlank(key, "");
            newValue = StringUtils.defaultIfBlank(newValue, "");
            String oldValue = "";
            // A new record has a null or zero id, so the lookup is skipped and the logged old
            // value stays empty.
            Long id = (Long)dataEntity.getPkValue();
            if(id != null && id != 0){
                QFilter idQFilter = new QFilter("id", "=", id);
                DynamicObject oldDO = QueryServiceHelper.queryOne(REGION, "id, key, value", new QFilter[]{idQFilter});
                if (null != oldDO) {
                    String oldKey = oldDO.getString("key");
                    oldKey = StringUtils.defaultIfBlank(oldKey, "");
                    oldValue = oldDO.getString("value");
                    oldValue = StringUtils.defaultIfBlank(oldValue, "");

                    // Evicting the stored key first matters when the key was renamed; without it
                    // the old key would keep its stale value in the cache.
                    ErCacheUtils.remove(REGION, oldKey);
                }
            }

            JSONObject logInfo = new JSONObject();
            logInfo.put("key", key);
            logInfo.put("old", oldValue);
            logInfo.put("new", newValue);
            // For example, renaming nothing and changing key a from 1 to 2 logs key a, old 1 and
            // new 2, truncated to 512 characters.
            dataEntity.set("billno", StringUtils.abbreviate(logInfo.toJSONString(), 512));
            ErCacheUtils.put(REGION, key, newValue);
        }
    }
}
