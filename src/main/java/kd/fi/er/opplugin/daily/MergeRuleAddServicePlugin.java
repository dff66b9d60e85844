/*
 * Validates merge rule settings on this operation. All bill fields are loaded, and each rule must
 * have a number. Its number, name and bill type must each be unused by every other er_mergerulecfg
 * record.
 */
package kd.fi.er.opplugin.daily;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 合并规则设置变更插件
 */
public class MergeRuleAddServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载单据所有字段
        super.onPreparePropertys(e);
        // billEntityType and operateMeta are inherited from the plugin base class and describe the
        // bill and the operation being run.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RuleSaveValidate());
    }

    static class RuleSaveValidate extends AbstractValidator{
        @Override
        public void validate() {
            // Each check ends with continue, so a rule gets at most one error, from the first
            // check that fails.
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String number = dataEntity.getString("number");
                String billtype = dataEntity.getString("billtype");
                String name = dataEntity.getString("name");


                // 判断"编码","名称","单据类型"是否重复
                // 修改时排除自身
                if(StringUtils.isEmpty(number)){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“编码”不能为空。", "MergeRuleAddServicePlugin_0", "fi-er-opplugin", new Object[0]));
                    continue;
                }
                QFilter numberList = new QFilter("number", "=", number);
                // Excluding the rule's own id lets an edited rule keep its own values. The same
                // filter is reused for all three queries.
                QFilter pkId = new QFilter("id", "!=", dataEntity.getPkValue());
                DynamicObjectCollection er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{numberList, pkId});
                if(er_mergerulecfgs.size() >0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“编码”已经存在，不允许重复。", "MergeRuleAddServicePlugin_1", "fi-er-opplugin", new Object[0]));
                    continue;
                }

                // numberList is reused here to hold the name filter, and then the bill type filter
                // below.
                numberList = new QFilter("name", "=", name);
                er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{numberList, pkId});
                if(er_mergerulecfgs.size() >0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“名称”已经存在，不允许重复。", "MergeRuleAddServicePlugin_2", "fi-er-opplugin", new Object[0]));
                    continue;
                }

                // Only one rule may exist for each bill type.
                numberList = new QFilter("billtype", "=", billtype);
                er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{numberList, pkId});
                if(er_mergerulecfgs.size() >0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“单据类型”已经存在，不允许重复。", "MergeRuleAddServicePlugin_3", "fi-er-opplugin", new Object[0]));
                    continue;
                }
            }
        }
    }
}
