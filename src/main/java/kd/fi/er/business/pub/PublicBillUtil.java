package kd.fi.er.business.pub;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 对公业务单据的公共处理
 */
public class PublicBillUtil {

    /**
     * 导入数据的业务分类须存在且可用
     */
    public static void checkProjecttype(Map<String, Object> dataMap) {
        JSONObject projectType = (JSONObject) dataMap.get("projecttype");
        if (projectType == null) {
            return;
        }
        String number = projectType.getString("number");
        DynamicObject projectTypeDO = BusinessDataServiceHelper.loadSingleFromCache("er_projecttype", "id,enable",
                new QFilter[]{new QFilter("number", "=", number)});
        if (projectTypeDO == null || !projectTypeDO.getBoolean("enable")) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的业务分类不存在或不可用。", "PublicBillUtil_0",
                    "fi-er-business"), number));
        }
        projectType.put("id", projectTypeDO.getPkValue());
    }
}
