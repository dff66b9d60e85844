package kd.fi.er;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The scenarios of example/scenarios in tests: each runs as user 1 of org 100, after the test changes it. */
public final class Scenarios {

    /** Company 100 and its department 110, enabled and not frozen in the administrative view, as a bill's submit checks them. */
    public static final String ORGS = "'bos_org':[{'id':100,'name':'Org 1','enable':true},{'id':110,'enable':true}],'bos_org_viewschema':[{'id':9101,'number':'01'}],"
            + "'bos_org_structure':[{'id':9111,'view':{'id':9101},'org':{'id':100},'isfreeze':false},"
            + "{'id':9112,'view':{'id':9101},'org':{'id':110},'isfreeze':false}]";

    private Scenarios() {
    }

    /** Reads the scenario, lets the test change it and stores its data in an empty store. */
    public static JSONObject load(String name, Consumer<JSONObject> change) {
        JSONObject scenario;
        try {
            // Reads example/scenarios/<name>.json as UTF-8. A missing file ends in an
            // UncheckedIOException.
            scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/scenarios", name + ".json")),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The change runs before the data is stored, so a test edits the scenario's JSON, not
        // stored records.
        change.accept(scenario);
        RequestContext.get().setCurrUserId(1);
        RequestContext.get().setOrgId(100);
        // Each load starts from an empty store, so nothing carries over between runs.
        Store.clear();
        JsonData.store(scenario.getJSONObject("data"));
        return scenario;
    }

    /** Loads the scenario and runs its operation. */
    public static OperationResult run(String name, Consumer<JSONObject> change) {
        JSONObject op = load(name, change).getJSONObject("operation");
        String entity = op.getString("entity");
        // With "ids", the operation runs on records from the data. Otherwise the "objects" are
        // built into entity objects and passed in directly.
        return op.containsKey("ids")
                ? OperationServiceHelper.executeOperate(op.getString("key"), entity, op.getJSONArray("ids").toArray(), OperateOption.create())
                : OperationServiceHelper.executeOperate(op.getString("key"), entity, JsonData.toObjects(entity, op.getJSONArray("objects")),
                        OperateOption.create());
    }
}
