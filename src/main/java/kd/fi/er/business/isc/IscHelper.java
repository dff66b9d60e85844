/*
 * Bridges expense bills to an external budget system through the integration platform. A bill is
 * serialised to JSON together with its integration code, then passed to a gateway or a service
 * flow by dispatch calls. Settings come from the entry rows of the er_isc_setting record numbered
 * setting, loaded from cache on each lookup. Budget errors are recovered from exception text.
 */
package kd.fi.er.business.isc;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 集成平台（ISC）调用：预算检查经集成平台转发到外部预算系统
 */
public class IscHelper {

    /**
     * Marker searched for in exception text; the description begins right after it.
     */
    private static final String BG_EXCEPTION = "BgControlException:";

    /**
     * 构建目标单据JSON：集成编码、单据实体、单据编号与单据数据
     */
    public static String buildTargetBillJson(DynamicObject bill, String iscNumber) {
        // A missing or empty integration code stops the build with a business exception that names
        // the entity.
        if (iscNumber == null || iscNumber.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s未配置EAS预算集成编码。", "IscHelper_0",
                    "fi-er-business"), bill.getDynamicObjectType().getName()));
        }
        // Ordered JSON keeps keys in insertion order, so the output reads iscnumber, entity,
        // billno, then data.
        JSONObject json = new JSONObject(true);
        json.put("iscnumber", iscNumber);
        json.put("entity", bill.getDynamicObjectType().getName());
        json.put("billno", bill.getString("billno"));
        json.put("data", toMap(bill));
        return json.toJSONString();
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(property.getName());
            // Entry collections become arrays of nested maps, built recursively. Referenced data
            // objects collapse to their primary key. Other values pass through as read.
            if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(IscHelper::toMap).toArray();
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(property.getName(), value);
        }
        return map;
    }

    /**
     * 经EAS前置网关调用EAS方法
     */
    public static Object doEASFacade(String methodName, String targetJson) {
        return DispatchServiceHelper.invokeBizService("isc", "iscb", "EasFacadeService", "invoke", methodName, targetJson);
    }

    /**
     * 经集成平台的服务流程调用预算服务
     */
    public static Object execBudgetService(String flowNumber, String methodName, String targetJson) {
        return DispatchServiceHelper.invokeBizService("isc", "iscb", "ServiceFlowService", "execute", flowNumber,
                methodName, targetJson);
    }

    /**
     * 单据对应的EAS预算集成编码，配置项为“实体编码_eas_buget”
     */
    public static String getEasBgIscNumber(DynamicObject bill) {
        // For example, entity er_dailyreimbursebill reads the setting key
        // er_dailyreimbursebill_eas_buget; the result is null when that key is absent.
        return getISCSettingValue(bill.getDynamicObjectType().getName() + "_eas_buget");
    }

    /**
     * 费用侧配置的EAS连接信息：配置项“eas_link_*”
     */
    public static Map<String, Object> getErLinkMap() {
        Map<String, Object> linkMap = new LinkedHashMap<>();
        for (DynamicObject row : getSettingRows()) {
            String key = row.getString("key");
            // Keys are matched by prefix and stored without it, so eas_link_url becomes url. Rows
            // with a null key are skipped.
            if (key != null && key.startsWith("eas_link_")) {
                linkMap.put(key.substring("eas_link_".length()), row.getString("value"));
            }
        }
        return linkMap;
    }

    /**
     * 异常堆栈中最后一个预算控制异常的描述
     */
    public static String getExceptionDescription(String detail) {
        // Uses the last marker, cuts at the first newline after it and trims. For example,
        // "x\nBgControlException: over limit\n at ..." gives "over limit".
        String description = detail.substring(detail.lastIndexOf(BG_EXCEPTION) + BG_EXCEPTION.length());
        int end = description.indexOf('\n');
        return (end < 0 ? description : description.substring(0, end)).trim();
    }

    /**
     * 集成配置项的值（er_isc_setting 中编码为 setting 的分录）
     */
    public static String getISCSettingValue(String key) {
        for (DynamicObject row : getSettingRows()) {
            // The first row with a matching key wins; later duplicates are ignored.
            if (key.equals(row.getString("key"))) {
                return row.getString("value");
            }
        }
        return null;
    }

    /**
     * 集成平台中该集成编码的连接配置
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getIscLinkMap(String iscNumber) {
        // Returns whatever the platform service gives, cast to a map without a check.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "LinkService", "getLinkMap", iscNumber);
    }

    /**
     * 公共款预算的集成编码（配置项 eas_share_buget，逗号分隔）不做控制
     */
    public static boolean isEasShareBudget(String iscNumber) {
        String shared = getISCSettingValue("eas_share_buget");
        if (shared == null || iscNumber == null) {
            return false;
        }
        // Entries are trimmed, so "101, 102" matches 102. A missing setting or a null code means
        // not shared.
        for (String number : shared.split(",")) {
            if (number.trim().equals(iscNumber)) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObjectCollection getSettingRows() {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_isc_setting",
                "id,entryentity.key,entryentity.value", new QFilter[]{new QFilter("number", "=", "setting")});
        // A missing setting record yields an empty collection, so lookups return null or empty
        // maps instead of failing.
        return setting == null ? new DynamicObjectCollection() : setting.getDynamicObjectCollection("entryentity");
    }
}
