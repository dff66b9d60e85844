/*
 * Rejects saving a travel expense item whose service types, held as comma-separated tokens in
 * operationtype, are already bound to another enabled item of the same creating organisation.
 * validate queries those other items, gathers every non-empty token of their operationtype into a
 * set, and adds one error if any of the item's own tokens is in it.
 */
package kd.fi.er.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用项目操作类型校验 （操作类型不能绑定多个项目）
 */
public class TripExpenseItemSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String operationType = data.getString("operationtype");
            // Items with no service type skip the query and pass.
            if (StringUtils.isNotEmpty(operationType)) {
                Long createOrgId = data.getLong("createorg.id");
                Long id = data.getLong("id");
                // Keeps enabled items of the same creating org whose service type isn't a single
                // space, leaving out the item being saved by its id.
                QFilter filter = new QFilter("createorg", "=", createOrgId)
                        .and(new QFilter("operationtype", "!=", " "))
                        .and(new QFilter("enable", "=", true))
                        .and(new QFilter("id", "!=", id)); //排除自己
                DynamicObjectCollection bills = QueryServiceHelper.query("er_tripexpenseitem", "operationtype", new QFilter[]{filter});
                if (!bills.isEmpty()) { //当前组织有其它费用项目
                    Set<String> collect = new HashSet<>();   //已选择的绑定项目
                    for (DynamicObject item : bills) {
                        String operationtype = item.getString("operationtype");
                        if (StringUtils.isNotEmpty(operationtype)) {
                            // Empty pieces, as in "A,,B", are ignored here and in the item's own
                            // tokens below.
                            String[] split = operationtype.split(",");
                            for (String s : split) {
                                if (StringUtils.isNotEmpty(s)) {
                                    collect.add(s);
                                }
                            }
                        }
                    }
                    if (!collect.isEmpty()) {
                        Set<String> hasSelect = Arrays.asList(operationType.split(",")).stream().filter(it -> !StringUtils.isEmpty(it)).collect(Collectors.toSet());
                        for (String it : hasSelect) {
                            // Example: own "A,B" against another item's "B,C" matches on B; the
                            // break keeps it to one error per item.
                            if (collect.contains(it)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("每个服务类型只能绑定一个差旅项目。", "TripExpenseItemSaveValidator_0", "fi-er-opplugin", new Object[0]));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
