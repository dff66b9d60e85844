// Stand-in for the host platform's import plug-in base: the host hands it the parsed rows; its save stores
// each row as a record of the entity through the entity's save operation and logs the refusals by row.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    protected ImportContext ctx = new ImportContext();
    private List<ImportBillData> rows;
    private ImportLogger logger;
    private ApiResult result;

    /** The host's call: imports the rows of an entity; row i of the list starts at Excel row i + 1. */
    public ApiResult execute(String entity, List<JSONObject> data, ImportLogger logger) throws Throwable {
        ImportEntityMapping mapping = new ImportEntityMapping(Store.type(entity));
        rows = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            rows.add(new ImportBillData(data.get(i), i + 1, mapping));
        }
        this.logger = logger;
        importData();
        return result;
    }

    public ImportContext getCtx() {
        return ctx;
    }

    protected void importData() throws Throwable {
        result = save(rows, logger);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            String entity = row.getEntityMapping().getEntityType().getName();
            DynamicObject[] objects = JsonData.toObjects(entity, new JSONArray(java.util.Collections.singletonList(row.getData())));
            OperationResult saved = OperationServiceHelper.executeOperate("save", entity, objects, OperateOption.create());
            ids.addAll(saved.getSuccessPkIds());
            for (OperateErrorInfo info : saved.getAllErrorInfo()) {
                logger.log(row.getStartIndex(), info.getMessage()).fail();
            }
            if (saved.getMessage() != null) {
                logger.log(row.getStartIndex(), saved.getMessage()).fail();
            }
        }
        return ApiResult.success(ids);
    }
}
