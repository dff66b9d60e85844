/*
 * Operation plug-in for a bill that holds a tipsinfoentry grid. Before the operation runs, it
 * requires at least one row in that grid. After the transaction, it resets the first-login flag of
 * each page whose id matches a bill type listed in those rows. The validator runs first, so the
 * reset only sees bills that passed it. Both steps read the grid and its billtype column.
 */
package kd.fi.er.opplugin.web.tips;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReimburseTipsOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the rows and their billtype values would not be loaded for the
        // validator and the after-transaction step.
        e.getFieldKeys().add("tipsinfoentry");
        e.getFieldKeys().add("tipsinfoentry.billtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
                if (extendedDataEntities == null)
                    return;
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    DynamicObjectCollection tipsInfo = dataEntity.getDynamicObjectCollection("tipsinfoentry");
                    // A null or empty grid gives one message for that bill; a bill with any row
                    // passes.
                    if (tipsInfo == null || tipsInfo.isEmpty()) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“提示信息”第1行:“单据”“提示内容”。",
                                "ReimburseTipsOp_0", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // Rows from all bills are merged into one set, so a type listed by several bills or rows
        // is queried once. For example, two bills that both list the same type give a one-element
        // set.
        Set<String> billTypes = Arrays.stream(dataEntities)
                .flatMap(bill -> bill.getDynamicObjectCollection("tipsinfoentry").stream())
                .map(r -> r.getString("billtype"))
                .collect(Collectors.toSet());
        //移动端差旅报销单共用差旅报销单的提示信息，一并重置其首次登录标识
        if (billTypes.contains("er_tripreimbill_grid")) {
            billTypes.add("er_tripreim_grid_mb");
        }
        QFilter formIdFilter = new QFilter("pageid", "in", billTypes);
        // Only the isfirstlogin field of the matching bos_devp_firstlogin records is loaded, since
        // it is the only field changed and saved below.
        DynamicObject[] usersFirstLoginInfo = BusinessDataServiceHelper.load("bos_devp_firstlogin", "isfirstlogin", new QFilter[]{formIdFilter});
        if (usersFirstLoginInfo == null || usersFirstLoginInfo.length == 0) {
            return;
        }
        Arrays.stream(usersFirstLoginInfo).parallel().forEach(user -> {
            // Each loaded record gets the flag "0", then the whole array is written back with one
            // save call.
            user.set("isfirstlogin", "0");
        });
        SaveServiceHelper.save(usersFirstLoginInfo);
    }
}
