// Stand-in for the host platform's operation engine: runs the op plug-ins and validators that
// operations.properties binds to an entity's operation, then the operation's built-in action.
// "<entity>.<key>.type" and ".status" lines give an operation's type and the status it sets, where the key alone doesn't.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDException;
import kd.bos.orm.Store;

public class OperationServiceHelper {

    private static final Properties BINDINGS = new Properties();
    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            BINDINGS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        STATUS.put("save", "A");
        STATUS.put("submit", "B");
        STATUS.put("unsubmit", "A");
        STATUS.put("audit", "C");
        STATUS.put("unaudit", "A");
        STATUS.put("closebill", "I");
        STATUS.put("invalid", "H");
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.load(entity, id);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return executeOperate(operationKey, entity, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        // An operation key that has no ".type" line and is not one of the keys built in here runs
        // as "donothing", so nothing is saved; on the platform an operation's type comes from the
        // form's operation metadata instead.
        String type = BINDINGS.getProperty(entity + "." + operationKey + ".type",
                STATUS.containsKey(operationKey) || operationKey.matches("delete|enable|disable") ? operationKey : "donothing");
        String status = BINDINGS.getProperty(entity + "." + operationKey + ".status");
        MainEntityType entityType = Store.type(entity);
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        operateMeta.put("type", type);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> bound = new ArrayList<>();
        for (String name : BINDINGS.getProperty(entity + "." + operationKey, "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            Object instance = newInstance(name.trim());
            if (instance instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance;
                plugin.setContext(entityType, operateMeta, option, result);
                plugin.initialize(new InitOperationArgs());
                plugins.add(plugin);
            } else {
                bound.add((AbstractValidator) instance);
            }
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            // The field keys that plug-ins add here are never read: the records come whole from
            // Store.load, whereas the platform loads only the fields that the operation and its
            // plug-ins ask for here.
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validatorArgs);
        }
        List<AbstractValidator> validators = new ArrayList<>(validatorArgs.getValidators());
        validators.addAll(bound);
        validators.sort(Comparator.comparing(AbstractValidator::getValidatePriority));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        if ("save".equals(type) || "submit".equals(type)) {
            setCreated(dataEntities);
        }
        if ("save".equals(type)) {
            // a new record has its saved status ("A") from the start, as a new form's record does
            setStatus(type, status, entityType instanceof BillEntityType, dataEntities);
        }
        Set<Integer> refused = new HashSet<>();
        ValidateContext context = new ValidateContext(entityType, new ExtendedDataEntitySet(entity, extended), operationKey, type);
        for (AbstractValidator validator : validators) {
            validator.setValidateContext(context);
            validator.setEntityKey(entity);
            validator.setOperateKey(operationKey);
            validator.setOperateType(type);
            validator.setOption(option);
            validator.setDataEntities(extended);
            validator.validate();
            for (OperateErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                result.getAllErrorInfo().add(info);
                if (info.getLevel() != ErrorLevel.Warning) {
                    refused.add(info.getDataEntityIndex());
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        List<ExtendedDataEntity> validExtended = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!refused.contains(i)) {
                valid.add(dataEntities[i]);
                validExtended.add(extended[i]);
            }
        }
        result.setSuccess(refused.isEmpty());
        if (valid.isEmpty()) {
            return result;
        }
        try {
            run(plugins, operationKey, type, status, entityType instanceof BillEntityType, entity, valid.toArray(new DynamicObject[0]), validExtended, result);
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** The transaction: the plug-ins' events around the built-in action; a cancel stops it, a failure rolls the store back. */
    private static void run(List<AbstractOperationServicePlugIn> plugins, String operationKey, String type, String status,
            boolean bill, String entity, DynamicObject[] objects, List<ExtendedDataEntity> validExtended, OperationResult result) {
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objects, validExtended);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return;
            }
        }
        setStatus(type, status, bill, objects);
        Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
        try {
            for (DynamicObject obj : objects) {
                Store.giveIds(obj);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, objects));
            }
            for (DynamicObject obj : objects) {
                dropRemovedRows(snapshot.getOrDefault(entity, new HashMap<>()).get(Store.key(obj.getPkValue())), obj);
            }
            act(type, entity, objects);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, objects));
            }
        } catch (KDException e) {
            // Only a KDException restores the snapshot and calls rollbackOperation here; any other
            // exception leaves the store as changed and goes straight out, while the platform's
            // transaction is rolled back on any exception.
            Store.rollback(snapshot);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.rollbackOperation(new RollbackOperationArgs(operationKey, objects));
            }
            throw e;
        }
        for (DynamicObject obj : objects) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, objects));
        }
    }

    /**
     * The status that the operation's ".status" line names, else the one its type gives (an audited bill is approved,
     * "E"), set in the status field (a bill's "billstatus", base data's "status") before the transaction's events so
     * that they may change it; a save keeps a status already set.
     */
    private static void setStatus(String type, String status, boolean bill, DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String field = bill || obj.containsProperty("billstatus") ? "billstatus" : "status";
            String value = status != null ? status : "billstatus".equals(field) && "audit".equals(type) ? "E" : STATUS.get(type);
            if (value != null && !("save".equals(type) && obj.getString(field) != null)) {
                obj.set(field, value);
            }
        }
    }

    /** A record not yet stored gets its creator (the current user) and creation time (now), unless it holds them. */
    private static void setCreated(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (!obj.getDataEntityState().getFromDatabase()) {
                if (obj.get("creator") == null) {
                    DynamicObject user = new DynamicObject(Store.type("bos_user"));
                    user.set("id", RequestContext.get().getCurrUserId());
                    obj.set("creator", user);
                }
                if (obj.get("createtime") == null) {
                    obj.set("createtime", new Date());
                }
            }
        }
    }

    /**
     * The entry rows that the transaction removed from the stored record (a delete in SQL) leave the object, so that
     * its save does not put them back.
     */
    private static void dropRemovedRows(DynamicObject before, DynamicObject obj) {
        DynamicObject now = before == null ? null : Store.load(obj.getDataEntityType().getName(), obj.getPkValue());
        if (now == null) {
            return;
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && before.get(e.getKey()) instanceof DynamicObjectCollection) {
                Set<Object> kept = rowIds(now.getDynamicObjectCollection(e.getKey()));
                Set<Object> had = rowIds(before.getDynamicObjectCollection(e.getKey()));
                ((DynamicObjectCollection) e.getValue()).removeIf(row -> had.contains(Store.key(row.getPkValue()))
                        && !kept.contains(Store.key(row.getPkValue())));
            }
        }
    }

    private static Set<Object> rowIds(DynamicObjectCollection rows) {
        Set<Object> ids = new HashSet<>();
        rows.forEach(row -> ids.add(Store.key(row.getPkValue())));
        return ids;
    }

    /** The built-in action of the operation type: store the records (enable and disable set "enable"), or remove them. */
    private static void act(String type, String entity, DynamicObject[] objects) {
        if ("delete".equals(type)) {
            Store.delete(entity, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray());
            return;
        }
        if ("enable".equals(type) || "disable".equals(type)) {
            for (DynamicObject obj : objects) {
                obj.set("enable", "enable".equals(type));
            }
        }
        if (!"donothing".equals(type)) {
            Store.save(objects);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
