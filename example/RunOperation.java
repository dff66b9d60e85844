// The host's part: reads a scenario file, fills the store and the request context, runs the operation
// (or an import plug-in's save) and prints the result and the records of the entities it touched, as JSON.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RunOperation {

    public static void main(String[] args) throws Throwable {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(JSON.parseObject(text, Feature.OrderedField)), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    public static Map<String, Object> run(JSONObject scenario) throws Throwable {
        JSONObject user = scenario.getJSONObject("user");
        if (user != null) {
            RequestContext.get().setCurrUserId(user.getLongValue("id"));
            RequestContext.get().setOrgId(user.getLongValue("orgId"));
            RequestContext.get().setClient(user.getString("client"));
            RequestContext.get().setLoginIP(user.getString("loginIP"));
        }
        Store.clear();
        JsonData.store(scenario.getJSONObject("data"));
        Store.touched().clear();
        Map<String, Object> out = new LinkedHashMap<>();
        JSONObject imported = scenario.getJSONObject("import");
        if (imported != null) {
            ImportLogger logger = new ImportLogger();
            Object plugin = Class.forName(imported.getString("plugin")).getDeclaredConstructor().newInstance();
            List<JSONObject> rows = imported.getJSONArray("rows").toJavaList(JSONObject.class);
            Map<String, Object> option = imported.containsKey("option") ? imported.getJSONObject("option") : new LinkedHashMap<>();
            if (plugin instanceof IImportPlugin) {
                importRows((IImportPlugin) plugin, imported.getString("entity"), rows, option, logger);
            } else {
                ((BatchImportPlugin) plugin).getCtx().getOption().putAll(option);
                ((BatchImportPlugin) plugin).execute(imported.getString("entity"), new ArrayList<>(rows), logger);
            }
            out.put("success", logger.getFailed() == 0);
            out.put("messages", logger.getMessages());
        } else {
            JSONObject operation = scenario.getJSONObject("operation");
            String entity = operation.getString("entity");
            OperationResult result;
            if (operation.containsKey("ids")) {
                result = OperationServiceHelper.executeOperate(operation.getString("key"), entity,
                        operation.getJSONArray("ids").toArray(), OperateOption.create());
            } else {
                result = OperationServiceHelper.executeOperate(operation.getString("key"), entity,
                        JsonData.toObjects(entity, operation.getJSONArray("objects")), OperateOption.create());
            }
            out.put("success", result.isSuccess());
            out.put("message", result.getMessage());
            List<String> messages = new ArrayList<>();
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                messages.add(info.getLevel() + ": " + info.getMessage());
            }
            out.put("messages", messages);
        }
        Map<String, Object> records = new LinkedHashMap<>();
        for (String touched : Store.touched()) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject obj : Store.find(touched)) {
                rows.add(JsonData.toJson(obj));
            }
            records.put(touched, rows);
        }
        out.put("records", records);
        return out;
    }

    /** An import plug-in of the interface kind sees each row before the host stores it through the save operation. */
    private static void importRows(IImportPlugin plugin, String entity, List<JSONObject> rows, Map<String, Object> option, ImportLogger logger) {
        for (int i = 0; i < rows.size(); i++) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean ok = plugin.beforeImportData(rows.get(i), option, logs);
            for (ImportLogger.ImportLog log : logs) {
                logger.log(i + 1, log.getMessage());
            }
            if (!ok) {
                logger.fail();
                continue;
            }
            OperationResult saved = OperationServiceHelper.executeOperate("save", entity,
                    JsonData.toObjects(entity, new JSONArray(Collections.singletonList(rows.get(i)))), OperateOption.create());
            for (OperateErrorInfo info : saved.getAllErrorInfo()) {
                logger.log(i + 1, info.getMessage()).fail();
            }
        }
    }
}
