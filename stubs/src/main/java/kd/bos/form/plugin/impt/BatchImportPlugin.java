// Stand-in for the host platform's batch import plug-in base: the host hands it the parsed rows; save turns each
// row into a record of the entity (a base data cell {"importprop": "number", "number": ...} is looked up in the entity
// that the metadata names, or that the entity's declared fields give the reference; another cell is kept as given) and runs the entity's save operation on
// them; a row given an "id" overwrites that record.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class BatchImportPlugin {

    protected ImportContext ctx;
    private List<ImportBillData> rows;
    private ImportLogger logger;
    private ApiResult result;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** The host's call: imports the parsed rows into the context's entity. */
    public ApiResult execute(List<ImportBillData> rows, ImportLogger logger) {
        ImportEntityMapping mapping = new ImportEntityMapping(Store.type(ctx.getBillFormId()));
        rows.forEach(row -> row.entityMapping = mapping);
        this.rows = rows;
        this.logger = logger;
        try {
            importData();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    protected void importData() throws Throwable {
        result = save(rows, logger);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = ctx.getBillFormId();
        List<DynamicObject> objects = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            Long id = row.getData().getLong("id");
            DynamicObject obj = id == null ? BusinessDataServiceHelper.newDynamicObject(entity) : Store.load(entity, id);
            String error = fill(obj, row.getData());
            if (error != null) {
                logger.log(row.getStartIndex(), error).fail();
            } else {
                objects.add(obj);
                rows.add(row.getStartIndex());
            }
        }
        if (objects.isEmpty()) {
            return ApiResult.fail("no row to save");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, objects.toArray(new DynamicObject[0]),
                OperateOption.create());
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            logger.log(rows.get(info.getDataEntityIndex()), info.getMessage()).fail();
        }
        return result.isSuccess() ? ApiResult.success(result.getSuccessPkIds()) : ApiResult.fail(result.getMessage());
    }

    /** Sets the row's values on the record ("x.id" the id of reference x); a base data cell that finds nothing gives the message. */
    public static String fill(DynamicObject obj, JSONObject data) {
        String type = obj.getDataEntityType().getName();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                DynamicObject field = MetadataServiceHelper.getField(type, e.getKey());
                DynamicObjectType refType = obj.getDataEntityType().childType(e.getKey());
                String entity = field != null ? field.getString("entity") : refType instanceof MainEntityType ? refType.getName() : null;
                JSONObject cell = (JSONObject) v;
                String prop = cell.getString("importprop") == null ? "number" : cell.getString("importprop");
                if (entity == null || cell.getString(prop) == null) {
                    obj.set(e.getKey(), JsonData.toObject(refType, cell));
                    continue;
                }
                boolean multi = field != null && field.getBoolean("multi");
                DynamicObjectCollection rows = new DynamicObjectCollection(obj.getDataEntityType().childType(e.getKey()), obj);
                for (String value : multi ? cell.getString(prop).split(",") : new String[]{cell.getString(prop)}) {
                    List<DynamicObject> found = Store.find(entity, new QFilter(prop, "=", value));
                    if (found.isEmpty()) {
                        return e.getKey() + ": " + value + " not found";
                    }
                    rows.addNew().set("fbasedataid", found.get(0));
                }
                v = multi ? rows : rows.get(0).get("fbasedataid");
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(e.getKey());
                entry.clear();
                for (Object row : (JSONArray) v) {
                    String error = fill(entry.addNew(), (JSONObject) row);
                    if (error != null) {
                        return error;
                    }
                }
                continue;
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            }
            obj.set(e.getKey().replaceAll("\\.id$", "_id"), v);
        }
        return null;
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return Collections.emptyList();
    }

    public String getDefaultKeyFields() {
        return "id";
    }

    public List<String> getDefaultLockUIs() {
        return Collections.emptyList();
    }

    protected boolean isForceBatch() {
        return false;
    }
}
