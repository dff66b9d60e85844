package kd.fi.er.opplugin.web.reimctl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.validator.ErReimburseAmountValidator;

/**
 * 个人 费用报销额度调节单 保存
 */
public class ErReimCtlSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ErReimCtlSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add("totalamount");
        keys.add("wbsrcbilltype");
        keys.add("wbsrcbillid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new ErReimburseAmountValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        RequestContext requestContext = RequestContext.get();
        for (DynamicObject dataEntity : dataEntities) {
            //更新修改人
            dataEntity.set("modifier", requestContext.getUserId());
            //更新修改时间
            dataEntity.set("modifytime", new Date());


            BigDecimal totalAmount = dataEntity.getBigDecimal("totalamount");
            // A positive total entered by the user is kept even if it differs from the months;
            // only a zero or negative total is recomputed. Example: a total of 0 with month1 100,
            // month2 50 and the rest 0 becomes 150.
            if(totalAmount.compareTo(BigDecimal.ZERO) <= 0){
                //计算合计
                BigDecimal totalYearAmount = BigDecimal.ZERO;
                String monthPrefix = "month";
                for (int i = 1; i <= 12; i++) {
                    // Field keys run from month1 to month12.
                    BigDecimal monthAmount = dataEntity.getBigDecimal(monthPrefix + i + "");
                    totalYearAmount = totalYearAmount.add(monthAmount);
                }
                // A computed total of zero or less is still written, so a bill with every month at
                // zero is saved with a total of zero.
                dataEntity.set("totalamount", totalYearAmount);
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        writeBackState(e);
    }

    /**
     * 反写额度申请单"关闭"状态
     */
    private void writeBackState(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //需要反写的申请单
        Set<Long> srcBillIds = new HashSet<Long>();
        // Only bills sourced from er_reimctlapplybill with a nonzero source id are collected.
        // Duplicates collapse, so an apply bill linked to several saved bills is updated once.
        for (DynamicObject bill : dataEntities) {
            String srcType = (String) bill.get("wbsrcbilltype");
            if ("er_reimctlapplybill".equals(srcType)) {
                Long srcId = (Long) bill.get("wbsrcbillid");
                if (srcId != null && srcId != 0L) {
                    srcBillIds.add(srcId);
                }
            }
        }

        // When no saved bill has such a source, nothing is logged, loaded or saved. The load reads
        // only id and billstatus, and the save writes all matching apply bills in one call.
        if (srcBillIds.size() > 0) {
            log.info("反写额度申请单“关闭”状态,更新的数据:" + SerializationUtils.toJsonString(srcBillIds));
            QFilter qf = new QFilter("id", "in", srcBillIds);
            DynamicObject[] applyBills = BusinessDataServiceHelper.load("er_reimctlapplybill", "id,billstatus", new QFilter[]{qf});
            for (int i = 0; i < applyBills.length; i++) {
                DynamicObject applyBill = applyBills[i];
                //关闭
                applyBill.set("billstatus", 'I');
            }
            //保存申请单
            SaveServiceHelper.save(applyBills);
        }
    }

}
