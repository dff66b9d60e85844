/*
 * On audit, runs ErReimburseAmountValidator and, inside the transaction, stamps audit status,
 * auditor, modifier and modification time on each bill. After the transaction body it sets
 * auditStatus 2 on the source bills. Source bills are found through each bill's wbsrcbilltype and
 * wbsrcbillid and are loaded from this operation's own entity type.
 */
package kd.fi.er.opplugin.web.reimctl;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.ErReimburseAmountValidator;

/**
 * 个人 费用报销额度调节单 审核
 */
public class ErReimCtlAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new ErReimburseAmountValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // The current user is read once and written as both auditor and modifier, so both always
        // name the user running the audit.
        RequestContext requestContext = RequestContext.get();

        for (DynamicObject dataEntity : dataEntities) {
            //更新审核状态
            dataEntity.set("auditStatus", "1");
            //更新审核人
            dataEntity.set("auditor", requestContext.getUserId());
            //更新修改人
            dataEntity.set("modifier", requestContext.getUserId());
            //更新修改时间
            dataEntity.set("modifytime", new Date());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //反写源单的状态
        wbSrcBill(e);
    }

    /**
     * 反写来源调节单的审核状态
     */
    private void wbSrcBill(EndOperationTransactionArgs e) {
        // Only bills whose source type is er_reimctl_modify and whose source id is set and nonzero
        // are collected. The set removes duplicates when several bills point at one source.
        DynamicObject[] dataEntities = e.getDataEntities();
        //需要反写的源单
        Set<Long> srcBillIds = new HashSet<Long>();
        for (DynamicObject bill : dataEntities) {
            String srcType = (String) bill.get("wbsrcbilltype");
            if ("er_reimctl_modify".equals(srcType)) {
                Long srcId = (Long) bill.get("wbsrcbillid");
                if (srcId != null && srcId != 0L) {
                    srcBillIds.add(srcId);
                }
            }
        }

        // Nothing is loaded or saved when no bill has such a source. The sources are read from the
        // same entity type as the audited bills, with only id and auditStatus, and all of them are
        // saved in one call.
        if (srcBillIds.size() > 0) {
            QFilter qf = new QFilter("id", "in", srcBillIds);
            DynamicObject[] bills = BusinessDataServiceHelper.load(billEntityType.getName(), "id,auditStatus", new QFilter[]{qf});

            for (int i = 0; i < bills.length; i++) {
                DynamicObject applyBill = bills[i];
                applyBill.set("auditStatus", '2');
            }
            //保存源单
            SaveServiceHelper.save(bills);
        }
    }

}
