/*
 * On un-submit of repayment bills, this plugin clears the link fields on every entry of each
 * manually linked cas_recbill receipt bill and saves it. It also collects the receipt bill's id
 * when its billstatus is not D. After all bills are processed, the collected ids drive one batched
 * delete against t_er_repayrecentry on the er database route, which removes the rows recording
 * those receipt bills as taken by a repayment. onPreparePropertys supplies the recentry fields
 * that the transaction step reads.
 */
package kd.fi.er.opplugin.web;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 还款单反提交
 * 说明：清除与手动关联收款单之间的关联关系
 */
public class ErReapymentUnSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * recentry.recbillid and recentry.ismanualrelated must remain in this list, because the
     * un-submit step reads both from each bill's rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        //公司
        fieldKeys.add("company");
        //单据状态
        fieldKeys.add("billstatus");
        //申请人姓名
        fieldKeys.add("applier.name");
        //付款账户
        fieldKeys.add("payeraccount");
        //金额
        fieldKeys.add("amount");
        // 增加收款明细
        fieldKeys.add("recentry.recbillno");
        // 收款明细：收款银行、收款银行账号、收款币种、收款汇率、收款日期、收款类型、收款金额、实收金额、收款单ID
        fieldKeys.add("recentry.payeebank");
        fieldKeys.add("recentry.accountbank");
        fieldKeys.add("recentry.reccurrency");
        fieldKeys.add("recentry.recexchangerate");
        fieldKeys.add("recentry.payeedate");
        fieldKeys.add("recentry.receivingtype");
        fieldKeys.add("recentry.oriactrecamt");
        fieldKeys.add("recentry.actrecamt");
        fieldKeys.add("recentry.recbillid");

        // 收款银行账户名称
        fieldKeys.add("recentry.accountname");

        //是否手动关联收款单
        fieldKeys.add("recentry.ismanualrelated");

        // 核定金额
        fieldKeys.add("approveamount");
    }
    /**
     * 反提交
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // This list gathers receipt bill ids across all bills of the operation, so the delete runs
        // once at the end instead of once per bill.
        List<Object[]> ids = Lists.newArrayList();
        // The flag is reassigned from each bill's first recentry row and is only read within the
        // iteration that set it.
        boolean ismanualrelated = false;
        for (DynamicObject dataEntity : dataEntities) {
            //关联的收款单处理
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            // Bills with a null or empty recentry collection add nothing to ids and clear no
            // receipt bill.
            if(recentryCollectoin==null || recentryCollectoin.isEmpty()){
                continue;
            }

            //以第一行判断是否手动关联
            ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
            // Manual linking is judged for the whole bill from row 0 alone. When row 0 is not
            // manual, no receipt bill of that bill is unlinked or queued for deletion.
            if (ismanualrelated) {
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                    // A null result from the cache skips the row, so its id is neither cleared nor
                    // queued.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                    if (dynamicObject != null) {
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");//收款单明细
                        if (entrys!=null && !entrys.isEmpty()) {
                            for (int j = 0; j < entrys.size(); j++) {
                                //解除之前的关联关系
                                entrys.get(j).set("e_sourcebillid", 0);
                                entrys.get(j).set("e_corebillno", "");
                                entrys.get(j).set("e_corebilltype", "");
                                entrys.get(j).set("e_sourcebillentryid", 0);
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        // Receipt bills whose status is D still have their entries cleared and
                        // saved. Their ids are not queued, so their t_er_repayrecentry rows are
                        // kept.
                        if (!"D".equals(dynamicObject.getString("billstatus"))) {
                            // Each id is wrapped as a one-element parameter array to match the
                            // single placeholder in the delete statement. A receipt bill linked
                            // from several rows is queued once per row.
                            ids.add(new Object[] {recbillid});
                        }
                    }
                }
            }
        }
        //reverse deletion of the association
        // Nothing to delete when no receipt bill loaded, or all of them had status "D".
        if (!ids.isEmpty()) {
            // One batch runs every queued delete. For example, ids [[101],[102]] executes the
            // statement twice, with frecbillid 101 and then 102, inside the operation transaction.
            DB.executeBatch(DBRoute.of("er"),sql_deleteareceivingbillrecord, ids);
        }

    }

    /**
     * delete :占用的手动关联记录
     */
    final static String sql_deleteareceivingbillrecord = "delete from t_er_repayrecentry where frecbillid = ?";
}
