/*
 * Checks, for each saved record, that its entry rows name no user twice. It then finds other
 * "er_include_employee" records of the same source bill type that are linked to a different
 * standard and share at least one of those users. Each of those records' standards, and the
 * current standard, is turned into a StdIncludeEmployeeModel holding the creating org, users,
 * reimbursement levels and standard keys. An error is added when a model has the same creating org
 * and overlapping users and, for vehicle standards, the same standard type, and it also shares any
 * standard key with the current one.
 */
package kd.fi.er.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class IncludeEmployeeSaveValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(IncludeEmployeeSaveValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Each entity is checked on its own, and checkIncludeEmployee returns after its first
        // error, so an entity gets at most one message from this validator.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkIncludeEmployee(dataEntity);
        }
    }

    /**
     * 不允许添加相同的人员
     */
    private void checkIncludeEmployee(ExtendedDataEntity dataEntity) {
        // The id of the standard this record is linked to. It is used both to leave records of the
        // same standard out of the query and to load the current standard.
        Object pkValue = dataEntity.getValue("tripstandard");
        // 获取当前提交或保存的包含人员中的人员id
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        // Rows with an empty user are skipped, and the cast expects the user key to be a Long.
        List<Long> userIds = dynamicObjectCollection.stream().filter(v -> v.getDynamicObject("user") != null).map(v -> (Long) v.getDynamicObject("user").getPkValue()).collect(Collectors.toList());
        Set<Long> userIdSet = userIds.stream().collect(Collectors.toSet());
        // Example: users [5, 7, 5] give a list of size 3 and a set of size 2, so the record is
        // rejected before any query runs.
        if (userIds.size() != userIdSet.size()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("不能添加相同的人员。", "IncludeEmployeeSaveValidator_0", "fi-er-opplugin"));
            return;
        }
        //获取来源单据类型
        String sourcebilltype = dataEntity.getValue("sourcebilltype").toString();
        //查询
        QFilter qFilter = new QFilter("entryentity.user", "in", userIdSet);
        // Only records of the same source bill type that point to another standard are candidates,
        // so records of the current standard never count as conflicts.
        qFilter = qFilter.and(new QFilter("tripstandard", "!=", pkValue)).and(new QFilter("sourcebilltype", "=", sourcebilltype));
        // Only the id, the linked standard and the entry user ids are loaded, which is all the
        // loop below reads.
        DynamicObject[] includeEmployee = BusinessDataServiceHelper.load("er_include_employee", "id,tripstandard,entryentity.user_id", new QFilter[]{qFilter});
        // 没有相同人员
        if (includeEmployee == null || includeEmployee.length == 0) {
            return;
        }

        // 创建组织相同且人员有交集时，校验是否用了同一个报销标准

        // 获取当前来源单据类型
        String entityId = dataEntity.getValue("sourcebilltype").toString();
        // 交通工具标准需额外查询其特有字段
        StringBuilder sb = new StringBuilder();
        // Vehicle standards are compared by standard type and cabin string instead of by entry
        // rows, so those two fields are only selected for them.
        if (StringUtils.equals(entityId, "er_tripstandard_vehicle")) {
            sb.append("standardtype,cabinstr,");
        }
        sb.append("reimburselevel,createorg,entryentity.tripstandardtype,entryentity.triparea,entryentity.currency");
        // The same field list is reused for the existing standards in the loop, which works
        // because the filter restricts them to the same source bill type.
        String selectClumn = sb.toString();

        DynamicObject[] currentStandard = BusinessDataServiceHelper.load(entityId, selectClumn,
                new QFilter[]{new QFilter("id", "=", pkValue)});
        // Reads the first row, so the linked standard is expected to exist.
        DynamicObjectCollection reimLevelColl = currentStandard[0].getDynamicObjectCollection("reimburselevel");
        Set<Long> reimLvlIdSet = reimLevelColl.stream().map(reimLevel -> (Long) reimLevel.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        boolean isStdVhc = StringUtils.equals(entityId, "er_tripstandard_vehicle");
        String standardType = "";
        // standardType stays empty for other standard types, and the type comparison below only
        // runs for vehicle standards.
        if (isStdVhc) {
            standardType = currentStandard[0].getString("standardtype");
        }
        StdIncludeEmployeeModel currentUserInfo = new StdIncludeEmployeeModel();
        currentUserInfo.setCreateOrgId(ErCommonUtils.getPk(currentStandard[0].getDynamicObject("createorg")));
        currentUserInfo.setReimLvlIdSets(reimLvlIdSet);
        currentUserInfo.setUserSet(userIdSet);
        currentUserInfo.setStandardType(standardType);
        // Non-vehicle standards get one key per entry row from buildStdInfo, while vehicle
        // standards get a single key, the cabin string.
        if (!isStdVhc) {
            currentUserInfo.setReimStdSets(this.buildStdInfo(currentStandard[0].getDynamicObjectCollection("entryentity")));
        } else {
            currentUserInfo.setReimStdSets(Sets.newHashSet(currentStandard[0].getString("cabinstr")));
        }

        List<StdIncludeEmployeeModel> existUserInfoList = Lists.newArrayListWithExpectedSize(includeEmployee.length);
        log.info("sourcebilltype : " +sourcebilltype + ", selectClumn : " +selectClumn);

        for (int i = 0; i < includeEmployee.length; i++) {
            log.info("id : " +includeEmployee[i].get("tripstandard"));
            // One load per matched record, fetching the standard that record is linked to.
            DynamicObject[] existStandard = BusinessDataServiceHelper.load(sourcebilltype, selectClumn, new QFilter[]{new QFilter("id", "=", includeEmployee[i].get("tripstandard"))});
            // 已经存在的单据没有查询到异常情况
            if (existStandard == null || existStandard.length < 1) {
                // A record whose standard cannot be found is skipped rather than failing the save.
                continue;
            }
            DynamicObjectCollection existReimLevelColl = existStandard[0].getDynamicObjectCollection("reimburselevel");
            Set<Long> existReimLvlIdSet = existReimLevelColl.stream().map(reimLevel -> (Long) reimLevel.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            DynamicObjectCollection userColl = includeEmployee[i].getDynamicObjectCollection("entryentity");
            // Holds every user of the existing record, not only the overlapping ones. The overlap
            // is worked out later from set sizes.
            Set<Long> existUserIdSet = userColl.stream().map(user -> user.getLong("user_id")).collect(Collectors.toSet());
            StdIncludeEmployeeModel existUserInfo = new StdIncludeEmployeeModel();
            String exitStdType = "";
            if (isStdVhc) {
                exitStdType = existStandard[0].getString("standardtype");
                existUserInfo.setReimStdSets(Sets.newHashSet(existStandard[0].getString("cabinstr")));
            } else {
                existUserInfo.setReimStdSets(this.buildStdInfo(existStandard[0].getDynamicObjectCollection("entryentity")));
            }
            existUserInfo.setCreateOrgId(ErCommonUtils.getPk(existStandard[0].getDynamicObject("createorg")));
            existUserInfo.setReimLvlIdSets(existReimLvlIdSet);
            existUserInfo.setUserSet(existUserIdSet);
            existUserInfo.setStandardType(exitStdType);
            existUserInfoList.add(existUserInfo);

        }



        for (StdIncludeEmployeeModel stdIncludeEmployeeModel : existUserInfoList) {
            // Standards created by another org never conflict, whatever their users.
            if (!stdIncludeEmployeeModel.getCreateOrgId().equals(currentUserInfo.getCreateOrgId())) {
                continue;
            }
            // The model's user set is copied first because the setters store the given set itself,
            // so addAll on it would change the model.
            Set<Long> tempSet = Sets.newHashSet(stdIncludeEmployeeModel.getUserSet());
            tempSet.addAll(currentUserInfo.getUserSet());
            // 无相同人员，可以直接保存
            if (tempSet.size() == stdIncludeEmployeeModel.getUserSet().size() + currentUserInfo.getUserSet().size()) {
                continue;
            }

            // Vehicle standards of different standard types may share users.
            if (isStdVhc && !StringUtils.equals(stdIncludeEmployeeModel.getStandardType(), currentUserInfo.getStandardType())) {
                continue;
            }

            // A conflict needs at least one identical key, such as the same type:area:currency
            // triple or the same cabin string, on both sides.
            boolean isSame = stdIncludeEmployeeModel.getReimStdSets().stream().anyMatch(v -> currentUserInfo.getReimStdSets().contains(v));
            if (isSame) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("不能添加相同的人员。", "IncludeEmployeeSaveValidator_0", "fi-er-opplugin"));
                return;
            }
        }


    }

    /**
     * Builds one "typeId:areaId:currencyId" key per entry row, so rows with the same three
     * references collapse into one key.
     */
    private Set<String> buildStdInfo(DynamicObjectCollection standardInfoColl) {
        Set<String> standardInfoSet = Sets.newHashSetWithExpectedSize(standardInfoColl.size());
        StringBuilder stdInfo = new StringBuilder();
        for(DynamicObject standardInfo : standardInfoColl) {
            Long tripStdTypeId = ErCommonUtils.getPk(standardInfo.get("tripstandardtype"));
            stdInfo.append(tripStdTypeId);
            stdInfo.append(":");
            Long tripAreaId = ErCommonUtils.getPk(standardInfo.get("triparea"));
            stdInfo.append(tripAreaId);
            stdInfo.append(":");
            Long tripCurId = ErCommonUtils.getPk(standardInfo.get("currency"));
            stdInfo.append(tripCurId);

            standardInfoSet.add(stdInfo.toString());
            // Clears the reused builder so each key holds only its own row's values.
            stdInfo.delete(0,stdInfo.length());

        }

        return standardInfoSet;
    }

    /**
     * Holds one standard's comparison data. It is filled for the current standard and for each
     * matched record, then compared in checkIncludeEmployee. The setters keep the passed sets as
     * they are, without copying.
     */
    public static class StdIncludeEmployeeModel {
        private Long createOrgId;
        private String standardType;
        private Set<Long> userSet;
        private Set<Long> reimLvlIdSets;
        private Set<String> reimStdSets;


        public Long getCreateOrgId() {
            return createOrgId;
        }

        public void setCreateOrgId(Long createOrgId) {
            this.createOrgId = createOrgId;
        }

        public String getStandardType() {
            return standardType;
        }

        public void setStandardType(String standardType) {
            this.standardType = standardType;
        }

        public Set<Long> getUserSet() {
            return userSet;
        }

        public void setUserSet(Set<Long> userSet) {
            this.userSet = userSet;
        }

        public Set<Long> getReimLvlIdSets() {
            return reimLvlIdSets;
        }

        public void setReimLvlIdSets(Set<Long> reimLvlIdSets) {
            this.reimLvlIdSets = reimLvlIdSets;
        }

        public Set<String> getReimStdSets() {
            return reimStdSets;
        }

        public void setReimStdSets(Set<String> reimStdSets) {
            this.reimStdSets = reimStdSets;
        }
    }


}
