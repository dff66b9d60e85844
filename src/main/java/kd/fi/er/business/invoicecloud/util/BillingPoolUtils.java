/*
 * Turns pool generation models into saved, audited billing pool records and returns links from
 * source bill entries to the new records. For each model, its five parts are copied field by field
 * onto one new record, and its relation models become voucher entry rows. The result carries
 * either an error message or the relation list.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单池记录
 */
public class BillingPoolUtils {

    /**
     * 按模型生成已审核的账单池记录（er_billingpool），关联分录记下来源单据与发票分录；流水号已在账单池中的发票不能再生成
     */
    public static PoolResultModel createPoolDynamicOb(List<PoolGenerateModel> models) {
        List<DynamicObject> pools = new ArrayList<>();
        List<PoolRelation> relations = new ArrayList<>();
        for (PoolGenerateModel model : models) {
            Object serialNo = model.getPoolHeadModel().getValues().get("serialno");
            // A blank serial number skips the duplicate check. On a duplicate the method returns
            // at once, before the save, so no record of the batch is stored.
            if (StringUtils.isNotBlank((String) serialNo)
                    && QueryServiceHelper.exists("er_billingpool", new QFilter[]{new QFilter("serialno", "=", serialNo)})) {
                return new PoolResultModel(false, String.format("发票%s已在账单池中。", model.getPoolHeadModel().getValues().get("invoiceno")), null);
            }
            DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
            // The id is generated before saving, so the bill number and the relations can
            // reference it.
            long poolId = ORM.create().genLongIds("er_billingpool", 1)[0];
            pool.set("id", poolId);
            for (PoolModel part : new PoolModel[]{model.getPoolHeadModel(), model.getPoolSellerPurchaserModel(), model.getPoolTravelModel(),
                    model.getPoolAmountModel(), model.getPoolOtherModel()}) {
                // Later parts overwrite earlier ones when they share a field name.
                part.getValues().forEach(pool::set);
            }
            // For example, id 12345 gives bill number ZD-12345.
            String billNo = "ZD-" + poolId;
            pool.set("billno", billNo);
            pool.set("billstatus", "C");
            for (PoolRelationModel relation : model.getPoolRelationModels()) {
                DynamicObject row = pool.getDynamicObjectCollection("voucherentity").addNew();
                relation.getValues().forEach(row::set);
                // relbillid is read as a string and parsed, so a non-numeric value throws.
                relations.add(new PoolRelation(Long.valueOf(row.getString("relbillid")), row.getLong("relentryid"), poolId, billNo));
            }
            pools.add(pool);
        }
        SaveServiceHelper.save(pools.toArray(new DynamicObject[0]));
        return new PoolResultModel(true, null, relations);
    }
}
