/*
 * Checks, on bills with project rows, that the expense total stays within the projects' available
 * contract amount and that the write-off total stays within the expense total. Stop bills and
 * change type B are exempt. The company parameter er010 chooses between original-currency fields
 * and local-currency fields. It then checks that the write-off amounts summed per source
 * er_applyprojectbill do not exceed that bill's queried availableamount.
 */
package kd.fi.er.validator.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 合同与费用关联检查:
 * 1、关联立项时检查含税金额<=合同可用金额，以及检查分推冲销金额，<=含税金额
 */
public class ErContractProjectAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection projects = dataEntity.getDataEntity().getDynamicObjectCollection("projectentryentity");
            // 有项目分录时才校验
            if(!projects.isEmpty()){
                checkValidateAmount(dataEntity);
            }
        }
    }

    private void checkValidateAmount(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
        DynamicObjectCollection projects = dataEntity.getDataEntity().getDynamicObjectCollection("projectentryentity");
        // er010 is read for the bill's company and decides below which amount fields are compared.
        String writeofftype = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(dataEntity.getDataEntity().get("company")), "er010");

        String changetype = (String) dataEntity.getValue("changetype");
        String detailtype = (String) dataEntity.getValue("detailtype");
        // 终止单据或变更类型为B时不校验
        if("biztype_stopbill".equals(detailtype) || "B".equals(changetype)){
            return;
        }

        if(WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)){
            // The original-currency expense total sums expenseamount over every expense row.
            BigDecimal oriexpenseAmt = entries.stream().map(entry -> (BigDecimal)entry.get("expenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal orivalidateAmt = BigDecimal.ZERO;
            // Only project rows whose projectcurrency matches the first expense row's currency
            // count as available; with projects of 1000 in that currency and 200 in another, an
            // expense total of 1200 exceeds 1000 and errs. If the first row has no currency, the
            // available total stays 0.
            if(entries != null && entries.size() > 0 && entries.get(0).getDynamicObject("entrycurrency") != null){
                orivalidateAmt = projects.stream().filter(t -> t.get("projectcurrency") != null && Objects.equals(t.getDynamicObject("projectcurrency").getPkValue(), entries.get(0).getDynamicObject("entrycurrency").getPkValue())).map(entry -> (BigDecimal)entry.get("oriprojectcanamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }

            // The write-off total counts all project rows whatever their currency.
            BigDecimal oriwriteAmt = projects.stream().map(entry -> (BigDecimal)entry.get("oriprojectwriteoffamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if(oriexpenseAmt.compareTo(orivalidateAmt) > 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("含税金额原币大于立项可用合同金额原币，请修改后提交。", "ErContractProjectAmountValidator_3", "fi-er-opplugin"));
            }

            if(oriwriteAmt.compareTo(oriexpenseAmt) > 0){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("冲销金额原币大于含税金额原币，请修改后提交。", "ErContractProjectAmountValidator_4", "fi-er-opplugin"));
            }
        }
        else {
            // Outside original-currency write-off, local-currency fields are summed over all rows
            // with no currency filter.
            BigDecimal expenseAmt = entries.stream().map(entry -> (BigDecimal)entry.get("currexpenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal validateAmt = projects.stream().map(entry -> (BigDecimal)entry.get("projectcanamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal writeAmt = projects.stream().map(entry -> (BigDecimal)entry.get("projectwriteoffamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if(expenseAmt.compareTo(validateAmt) > 0){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("含税金额大于立项可用合同金额，请修改后提交。", "ErContractProjectAmountValidator_0", "fi-er-opplugin"));
            }

            if(writeAmt.compareTo(expenseAmt) > 0){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("冲销金额大于含税金额，请修改后提交。", "ErContractProjectAmountValidator_2", "fi-er-opplugin"));
            }
        }

        // 冲销金额不得超出来源立项单的可用金额
        if(projects != null && !projects.isEmpty() && !"biztype_stopbill".equals(detailtype) && !"B".equals(changetype)){
            Long sourcebillid = projects.get(0).getLong("sourcebillid");
            String srcbilltype = projects.get(0).getString("srcbilltype");
            // As in the expense check, the first project row alone decides whether the rows are
            // sourced from er_applyprojectbill; a sourcebillid of 0 skips the check.
            if (sourcebillid != 0 && "er_applyprojectbill".equals(srcbilltype))
            {
                BigDecimal writeoffamount = BigDecimal.ZERO;
                BigDecimal availableamount = BigDecimal.ZERO;
                Set<Long> idList = projects.stream().map(exp -> exp.getLong("sourcebillid")).collect(Collectors.toSet());
                if (idList != null && idList.size() > 0)
                {
                    DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill",
                            "id,nonpayamount,notpayamount,billno,availableamount", new QFilter[]
                                    { new QFilter("id", "in", idList) });
                    if (applyprojectList != null && applyprojectList.size() > 0)
                    {
                        for (DynamicObject applyproject : applyprojectList)
                        {
                            availableamount = applyproject.getBigDecimal("availableamount");
                            // Write-offs are summed per source bill; rows of 400 and 300 against a
                            // bill with availableamount 600 total 700 and add an error naming its
                            // billno.
                            writeoffamount = projects.stream().filter(m -> m.getLong("sourcebillid") == applyproject.getLong("id")).map(n -> n.getBigDecimal("projectwriteoffamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                            if (writeoffamount.compareTo(availableamount) > 0)
                            {
                                this.addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("立项单“%1$s”关联的申请金额合计不允许超出该立项单可用金额。", "RelationContractAmountValidator_2", "fi-er-opplugin"),
                                        applyproject.get("billno")));
                            }
                        }
                    }
                }
            }
        }
    }
}
