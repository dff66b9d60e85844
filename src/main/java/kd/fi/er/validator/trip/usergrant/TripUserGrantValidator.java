/*
 * Checks a batch of trip user grant records in two passes. First, each record must have a
 * non-empty grantservers value; records that pass contribute their user number and server string
 * to a map. Then one query loads the stored er_trip_usergrant rows for those user numbers. Any
 * user number whose stored servers include the same string gets an error on every batch record
 * carrying it.
 */
package kd.fi.er.validator.trip.usergrant;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 校验授权服务商必填，且同一人员不能重复授权同一服务商
 */
public class TripUserGrantValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Keyed by user number, so if two records in the batch share a number, the later record's
        // server replaces the earlier one and only that one is compared.
        Map<String, String> userNoAndServerMap = Maps.newHashMapWithExpectedSize(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (checkMustInput(dataEntity)) {
                Object userNo = dataEntity.getValue("grantuserno");
                if (userNo != null) {
                    Object grantservers = dataEntity.getValue("grantservers");
                    if (grantservers != null) {
                        userNoAndServerMap.put(userNo.toString(), grantservers.toString());
                    }
                }
            }
        }

        if (!userNoAndServerMap.isEmpty()) {
            // A single query covers all collected user numbers instead of one query per record.
            DynamicObjectCollection existGrantDatas = QueryServiceHelper.query("er_trip_usergrant",
                    "grantservers,grantuserno", new QFilter[] { new QFilter("grantuserno", "in", userNoAndServerMap.keySet()) });
            if (CollectionUtils.isEmpty(existGrantDatas)) {
                return;
            }
            // Groups the stored rows by user number so that each user's existing servers can be
            // gathered in one lookup.
            Map<String, List<DynamicObject>> existDataMap = existGrantDatas.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("grantuserno")));
            Set<Map.Entry<String, String>> entries = userNoAndServerMap.entrySet();
            List<String> errorUserNos = Lists.newArrayListWithCapacity(entries.size());
            for (Map.Entry<String, String> entry : entries) {
                String key = entry.getKey();
                if (!existDataMap.containsKey(key)) {
                    continue;
                }
                List<DynamicObject> dynamicObjects = existDataMap.get(key);
                Set<String> servers = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("grantservers")).collect(Collectors.toSet());
                // Whole strings are compared for exact equality, so a record is flagged only when
                // its grantservers text equals a stored value.
                if (!servers.contains(entry.getValue())) {
                    continue;
                }
                errorUserNos.add(key);
            }
            if (CollectionUtils.isEmpty(errorUserNos)) {
                return;
            }
            // 添加错误信息
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Object userNo = dataEntity.getValue("grantuserno");
                if (userNo != null) {
                    if (errorUserNos.contains(userNo.toString())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前服务商已授权，请重新选择服务商。", "TripUserGrantValidator_1", "fi-er-opplugin"));
                    }
                }
            }
        }
    }

    /**
     * Returns false and records an error when grantservers is null or empty; that record is then
     * left out of the duplicate lookup.
     */
    private boolean checkMustInput(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String grantservers = dynamicObject.getString("grantservers");
        if (StringUtils.isEmpty(grantservers)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("授权服务商不能为空。", "TripUserGrantValidator_2", "fi-er-opplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
