// Stand-in for the host platform's import plug-in interface: the host shows it each parsed row before storing it; false (with its logs) refuses the row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public interface IImportPlugin {

    boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs);

    /** The host's import: each row (row i at line i + 1), once the plug-in lets it pass, is filled as BatchImportPlugin's rows are and saved. */
    static void importRows(IImportPlugin plugin, String entity, JSONArray rows, Map<String, Object> option, ImportLogger logger) {
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean ok = plugin.beforeImportData(row, option, logs);
            for (ImportLogger.ImportLog log : logs) {
                logger.log(i + 1, log.getMessage());
            }
            if (!ok) {
                logger.fail();
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
            String error = BatchImportPlugin.fill(obj, row);
            if (error != null) {
                logger.log(i + 1, error).fail();
                continue;
            }
            OperationResult saved = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{obj}, OperateOption.create());
            for (OperateErrorInfo info : saved.getAllErrorInfo()) {
                logger.log(i + 1, info.getMessage()).fail();
            }
        }
    }
}
