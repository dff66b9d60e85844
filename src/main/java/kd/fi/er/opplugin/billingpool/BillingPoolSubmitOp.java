/*
 * Submit operation for billing pool bills. It has every field loaded, plus the invoice type's
 * unique condition and js. It adds a submit validator and a control validator. The control
 * validator gets its arguments from a function that turns each entity into one argument set: cost
 * company, invoice date, invoice number and primary key. Before the transaction, each bill's
 * receipt date is set to its invoice date. A blank invoice number or code becomes "-", and the
 * shared helpers then fill the name and serial number.
 */
package kd.fi.er.opplugin.billingpool;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolControlValidator;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolSubmitValidator;

import org.apache.commons.lang3.StringUtils;

public class BillingPoolSubmitOp extends AbstractOperationServicePlugIn implements BillingPoolOp {


    private static final Log logger = LogFactory.getLog(BillingPoolSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        // 发票类型唯一条件与js代码
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("invoicetype.uniquecondition");
        fieldKeys.add("invoicetype.js");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillingPoolSubmitValidator());
        //票控
        Function<ExtendedDataEntity, List<BillingPoolControlValidator.BillingPoolControlValidatorArgs>> controlValidatorFunc = data -> {
            DynamicObject dataEntity = data.getDataEntity();
            //成本公司
            Long accountOrg = (Long)dataEntity.getDynamicObject("costcompany").getPkValue();
            Date invoiceDate = dataEntity.getDate("invoicedate");
            String invoiceNo = dataEntity.getString("invoiceno");
            Long billingId = (Long) dataEntity.getPkValue();
            // The last constructor argument is passed as false for every submitted bill.
            BillingPoolControlValidator.BillingPoolControlValidatorArgs args = new BillingPoolControlValidator.BillingPoolControlValidatorArgs(accountOrg, invoiceDate, invoiceNo, billingId, false);
            return Lists.newArrayList(args);
        };
        e.addValidator(new BillingPoolControlValidator(controlValidatorFunc));

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // The receipt date is always overwritten with the invoice date, even when that is
            // null.
            bill.set("receiptdate", bill.get("invoicedate"));
            // isBlank treats null, empty and whitespace-only values alike, so "  " becomes "-" as
            // well.
            if(StringUtils.isBlank(bill.getString("invoiceno"))) {
                bill.set("invoiceno", "-");
            }
            if(StringUtils.isBlank(bill.getString("invoicecode"))) {
                bill.set("invoicecode", "-");
            }
            // 生成name字段
            genName(bill);
            // 生成流水号
            genSerialNo(bill);
        }
    }
}
