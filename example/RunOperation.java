// The host's part: reads a scenario file, fills the store and the request context, runs the operation
// (or an import plug-in's save) and prints the result and the records of the entities it touched, as JSON.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Year;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Test host for one scenario. The first argument is the path of a scenario JSON file, and the
 * run's outcome is printed as JSON.
 */
public class RunOperation {

    public static void main(String[] args) throws Throwable {
        // The scenario file is required and is read as UTF-8.
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        // {{year}}, {{year-1}} and {{year-2}} stand for this year and the years before it.
        int year = Year.now().getValue();
        // Replacement is textual and happens before parsing, so a placeholder works inside a
        // quoted string or as a bare number. The order does not matter, since no placeholder
        // contains another.
        text = text.replace("{{year}}", "" + year).replace("{{year-1}}", "" + (year - 1)).replace("{{year-2}}", "" + (year - 2));
        // OrderedField keeps the scenario's key order. DisableCircularReferenceDetect prints a
        // repeated object in full rather than as a "$ref" path.
        System.out.println(JSON.toJSONString(run(JSON.parseObject(text, Feature.OrderedField)), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * "import" takes precedence over "operation". When "import" is absent, "operation" must be
     * present.
     */
    public static Map<String, Object> run(JSONObject scenario) throws Throwable {
        JSONObject user = scenario.getJSONObject("user");
        // Without "user", the request context keeps its earlier values. A missing id or orgId is
        // set as 0.
        if (user != null) {
            RequestContext.get().setCurrUserId(user.getLongValue("id"));
            RequestContext.get().setOrgId(user.getLongValue("orgId"));
            RequestContext.get().setClient(user.getString("client"));
            RequestContext.get().setLoginIP(user.getString("loginIP"));
        }
        // The store is emptied first so earlier runs leave nothing behind. The touched set is
        // cleared only after loading, so whatever the loading adds to it is not reported.
        Store.clear();
        JsonData.store(scenario.getJSONObject("data"));
        Store.touched().clear();
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> messages = new ArrayList<>();
        JSONObject imported = scenario.getJSONObject("import");
        // The plug-in class must exist; Class.forName throws otherwise.
        if (imported != null && IImportPlugin.class.isAssignableFrom(Class.forName(imported.getString("plugin")))) {
            // An import plug-in of the interface kind sees each row, with the options given, before the save operation stores it.
            ImportLogger logger = new ImportLogger();
            IImportPlugin.importRows((IImportPlugin) Class.forName(imported.getString("plugin")).getDeclaredConstructor().newInstance(),
                    imported.getString("entity"), imported.getJSONArray("rows"),
                    imported.containsKey("option") ? imported.getJSONObject("option") : new LinkedHashMap<>(), logger);
            // Success means the logger counted no failed rows.
            out.put("success", logger.getFailed() == 0);
            // Each logged text becomes "row N: text", in the logger's row order.
            logger.getMessages().forEach((row, texts) -> texts.forEach(text -> messages.add("row " + row + ": " + text)));
        } else if (imported != null) {
            // An import plug-in's save gets the rows (row i starts at line i + 1), with the options given.
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(imported.getString("plugin")).getDeclaredConstructor().newInstance();
            ImportContext ctx = new ImportContext(imported.getString("entity"));
            if (imported.containsKey("option")) {
                ctx.getOption().putAll(imported.getJSONObject("option"));
            }
            plugin.setContext(ctx);
            List<ImportBillData> rows = new ArrayList<>();
            for (int i = 0; i < imported.getJSONArray("rows").size(); i++) {
                rows.add(new ImportBillData(imported.getJSONArray("rows").getJSONObject(i), i + 1));
            }
            ImportLogger logger = new ImportLogger();
            ApiResult result = plugin.execute(rows, logger);
            // Both are required: no failed rows and a successful save result.
            out.put("success", logger.getFailed() == 0 && result.getSuccess());
            out.put("message", result.getMessage());
            logger.getMessages().forEach((row, texts) -> texts.forEach(text -> messages.add("row " + row + ": " + text)));
        } else {
            JSONObject operation = scenario.getJSONObject("operation");
            String entity = operation.getString("entity");
            OperateOption option = OperateOption.create();
            JSONObject variables = operation.getJSONObject("option");
            if (variables != null) {
                // Every option value is passed as its string form: 5 becomes "5" and null becomes
                // "null".
                variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
            }
            OperationResult result;
            // When both "ids" and "objects" are given, "ids" wins.
            if (operation.containsKey("ids")) {
                result = OperationServiceHelper.executeOperate(operation.getString("key"), entity,
                        operation.getJSONArray("ids").toArray(), option);
            } else {
                result = OperationServiceHelper.executeOperate(operation.getString("key"), entity,
                        JsonData.toObjects(entity, operation.getJSONArray("objects")), option);
            }
            out.put("success", result.isSuccess());
            out.put("message", result.getMessage());
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                messages.add(info.getLevel() + ": " + info.getMessage());
            }
            // successIds appears in the output only for operations, not imports.
            out.put("successIds", result.getSuccessPkIds());
        }
        out.put("messages", messages);
        Map<String, Object> records = new LinkedHashMap<>();
        // Entities appear in the touched set's order. Each entity holds the rows Store.find gives
        // for it.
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
}
