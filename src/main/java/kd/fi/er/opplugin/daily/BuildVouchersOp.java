/*
 * Guards voucher generation for a bill. A validator rejects bills that already have a voucher
 * unless they are shared monthly as before-share. At the start of the transaction, an option is
 * set to skip the template uniqueness check. Both steps are skipped when the ErStdConfig flag
 * BuildVouchersOp_disabled is true.
 */
package kd.fi.er.opplugin.daily;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 生成凭证操作插件
 *
 */
public class BuildVouchersOp extends AbstractOperationServicePlugIn {

    /**
     * Read once, when the plugin instance is created.
     */
    private boolean disabled = ErStdConfig.getBoolean("BuildVouchersOp_disabled");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded so the validator below can read them.
        List<String> keyList = e.getFieldKeys();
        keyList.add("hasvoucher");
        keyList.add("sharerule");
        keyList.add("isbeforeshare");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        if (disabled) {
            return;
        }

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                    DynamicObject dataObj = extendedDataEntity.getDataEntity();
                    boolean hasvoucher = dataObj.getBoolean("hasvoucher");
                    boolean monthrule = "monthrule".equals(dataObj.getString("sharerule"));
                    //按月分摊时，判断是否前分摊，如果是前分摊，那么允许生成凭证多次
                    boolean isShare = true;
                    // A bill without the isbeforeshare property counts as before-share, so a
                    // monthly rule alone lets it through.
                    if (dataObj.containsProperty("isbeforeshare"))
                    {
                        isShare = dataObj.getBoolean("isbeforeshare");
                    }
                    // Example: hasvoucher true, sharerule "monthrule" and isbeforeshare true
                    // passes. The same bill with isbeforeshare false, or with any other sharerule,
                    // gets the error. Bills without a voucher always pass.
                    if (hasvoucher) {
                        if (!monthrule) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("已生成凭证的非按月分摊的单据，不允许重复生成凭证。", "BuildVouchersOp_0",
                                    "fi-er-opplugin", new Object[0]));
                        } else if (!isShare) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("已生成凭证的非按月分摊的单据，不允许重复生成凭证。", "BuildVouchersOp_0",
                                    "fi-er-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // When disabled, the option is not set, so the template uniqueness check stays in force.
        if (disabled) {
            return;
        }
        // 设置忽略单据模板唯一性检查
        getOption().setVariableValue("ignoretemplateunique","true");

    }
}
