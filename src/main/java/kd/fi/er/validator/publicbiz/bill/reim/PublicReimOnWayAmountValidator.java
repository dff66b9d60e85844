/*
 * Checks that a reimbursement bill's amounts, after deducting prepayment or loan, stay
 * non-negative and within what its linked project application bills and contract ledger bills
 * still allow. Red-offset bills are skipped. For the rest, expense entries are grouped by source
 * project bill and contract entries by contract, each group's total is compared with figures
 * queried from the source, and every breach adds an error to the bill. The setting read from
 * ErStdConfig chooses the project limit: "2" means the available amount, "3" means no limit, and
 * any other value means the unpaid amount. Contract limits apply only under "2".
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import java.math.BigDecimal;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 报销金额扣除预付或借款金额后不能为负数，也不能超出关联立项单或合同台账单的可用（未付）金额
 *
 */
public class PublicReimOnWayAmountValidator extends AbstractValidator {

  private static final Log logger = LogFactory.getLog(PublicReimOnWayAmountValidator.class);

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntitys = getDataEntities();
    for (ExtendedDataEntity dataEntity : dataEntitys) {
      DynamicObject bill = dataEntity.getDataEntity();
      // A red-offset bill is skipped; the bills after it in the batch are still validated.
      if (bill.getBoolean("isredoffset")) { // 红冲单不做校验
        continue;
      }

      String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();

      DynamicObjectCollection exps = bill.getDynamicObjectCollection("expenseentryentity");
      DynamicObjectCollection contractList = bill.getDynamicObjectCollection("contractentry");
      // A framework-contract bill skips the whole contract ledger check below, though its expense
      // entries are still checked.
      boolean frameworkcontract = bill.getBoolean("frameworkcontract");

      if (exps != null && !exps.isEmpty()) {
        // 判断是否关联立项单生成
        Long wbsrcbillid = exps.get(0).getLong("wbsrcbillid");// 源单id
        String wbsrcbilltype = exps.get(0).getString("wbsrcbilltype");// 源单类型
        // Only the first entry decides whether the expense entries come from a project. Both
        // source types are accepted, yet the lookup below always reads er_applyprojectbill.
        if (wbsrcbillid != 0L && ("er_applyprojectbill".equals(wbsrcbilltype) || "project".equals(wbsrcbilltype))) {

          BigDecimal payAmount = BigDecimal.ZERO;
          BigDecimal availableamount = BigDecimal.ZERO;

          // Collecting ids into a set means each source bill is queried and checked once, even
          // when several entries point to it.
          Set<Long> idList = exps.stream().map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
          if (idList != null && idList.size() > 0) {
            DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill",
              "id,nonpayamount,notpayamount,billno,availableamount", new QFilter[] {new QFilter("id", "in", idList)});
            if (applyprojectList != null && applyprojectList.size() > 0) {
              for (DynamicObject applyproject : applyprojectList) {
                availableamount = applyproject.getBigDecimal("availableamount");
                // Totals expnonpayamount over the entries tied to this project bill. Entries of 80
                // and 50 against an available amount of 100 give 130, which breaks the limit under
                // setting "2".
                payAmount = exps.stream().filter(m -> m.getLong("wbsrcbillid") == applyproject.getLong("id"))
                  .map(n -> n.getBigDecimal("expnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                logger.info("---availableamount---" + availableamount + "---payAmount---" + payAmount);

                // 校验：总金额需大于等于0
                if (payAmount.compareTo(BigDecimal.ZERO) < 0) {
                  addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许为负数。", "RelationContractAmountValidator_3",
                    "fi-er-opplugin", new Object[] {}), applyproject.get("billno")));

                } else if ("2".equals(applyprojectbillRelated)) {// 校验可用金额
                  if (payAmount.compareTo(availableamount) > 0) {
                    addErrorMessage(dataEntity, String.format(
                      ResManager.loadKDString("立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该立项单可用金额。",
                        "RelationContractAmountValidator_1", "fi-er-opplugin", new Object[] {}),
                      applyproject.get("billno")));
                  }

                } else if ("3".equals(applyprojectbillRelated)) {// 不做校验
                } else {// 校验立项单未付金额
                  // This branch is also reached when the setting is null or any value other than
                  // "2" or "3". Entries totalling 40 against an unpaid amount of 30 fail here.
                  BigDecimal notpayamount = applyproject.getBigDecimal("notpayamount");
                  if (payAmount.compareTo(notpayamount) > 0) {
                    addErrorMessage(dataEntity, String.format(
                      ResManager.loadKDString("立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该立项单未付金额。",
                        "RelationContractAmountValidator_23", "fi-er-opplugin", new Object[] {}),
                      applyproject.get("billno")));
                  }
                }
              }
            }
          }
        }

      }

      // 合同台账可能存在重复的情况
      if (!frameworkcontract && contractList != null && contractList.size() > 0) {
        // Duplicate rows for one contract collapse into one id here, while the totals below still
        // add up every row for that contract.
        Set<Long> idList =
            contractList.stream().map(exp -> exp.getLong("contractsid")).collect(Collectors.toSet());
        // One query fetches both the local and the original-currency figures for all referenced
        // contracts.
        DynamicObjectCollection contracts = QueryServiceHelper.query("er_contractbill",
          "id,nonpayamount,notpayamount,billno,contractcode,availableamount,billcanloanamount,balanceamount,"
              + "orinotpayamount,orinonpayamount,oriavailableamount,oricanloanamount,oribalanceamount",
          new QFilter[] {new QFilter("id", "in", idList)});
        if (contracts != null && contracts.size() > 0) {
          for (DynamicObject contract : contracts) {
            BigDecimal payAmount = contractList.stream()
                .filter(m -> m.getLong("contractsid") == contract.getLong("id"))
                .map(n -> n.getBigDecimal("contractnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add); // 本位币关联付款金额
            BigDecimal availableAmount = contract.getBigDecimal("availableamount");
            BigDecimal billcanloanamount = contract.getBigDecimal("billcanloanamount");
            BigDecimal balanceamount = contract.getBigDecimal("balanceamount");
            BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
            // The local-currency limit is the smallest of the available, loanable and balance
            // amounts; with 500, 300 and 400 it becomes 300.
            availableAmount =
                availableAmount.compareTo(billcanloanamount) < 0
                    ? availableAmount.compareTo(balanceamount) < 0 ? availableAmount : balanceamount
                    : billcanloanamount.compareTo(balanceamount) < 0 ? billcanloanamount : balanceamount;

            BigDecimal oripayAmount = contractList.stream()
                .filter(m -> m.getLong("contractsid") == contract.getLong("id"))
                .map(n -> n.getBigDecimal("oricontractnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add); // 原币关联付款金额
            BigDecimal oriavailableAmount = contract.getBigDecimal("oriavailableAmount");
            BigDecimal oricanloanamount = contract.getBigDecimal("oricanloanamount");
            BigDecimal oribalanceamount = contract.getBigDecimal("oribalanceamount");
            BigDecimal orinotpayamount = contract.getBigDecimal("orinotpayamount");
            // The same minimum is taken over the original-currency figures.
            oriavailableAmount =
                oriavailableAmount.compareTo(oricanloanamount) < 0
                    ? oriavailableAmount.compareTo(oribalanceamount) < 0 ? oriavailableAmount
                        : oribalanceamount
                    : oricanloanamount.compareTo(oribalanceamount) < 0 ? oricanloanamount : oribalanceamount;

            logger.info("---payAmount---" + payAmount + "---availableAmount---" + availableAmount
                + "---billcanloanamount---" + billcanloanamount + "---balanceamount---" + balanceamount
                + "---oripayAmount---" + oripayAmount + "---oriavailableAmount---" + oriavailableAmount
                + "---oricanloanamount---" + oricanloanamount + "---oribalanceamount---" + oribalanceamount);
            // Original currency is checked first. The continue skips every later check for this
            // contract, so at most one error is reported per contract.
            if (oripayAmount.compareTo(BigDecimal.ZERO) < 0) {
              addErrorMessage(dataEntity,
                  String.format(
                      ResManager.loadKDString("合同台账单“%1$s”关联的报销金额原币合计扣除预付或借款金额原币后不允许为负数。",
                          "RelationContractAmountValidator_12", "fi-er-opplugin", new Object[] {}),
                      contract.get("contractcode")));
              continue;
            }

            // 校验总金额需大于等于0
            if (payAmount.compareTo(BigDecimal.ZERO) < 0) {
              addErrorMessage(dataEntity, String.format(
                  ResManager.loadKDString("合同台账单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许为负数。",
                      "RelationContractAmountValidator_7", "fi-er-opplugin", new Object[] {}),
                  contract.get("contractcode")));
              continue;
            }

            // 校验可用金额
            if ("2".equals(applyprojectbillRelated)) {
              // Local currency is compared before original currency, and the original-currency
              // limit is checked only when the local total fits. A local total of 250 against a
              // limit of 300 passes, and then an original total of 260 against a limit of 240
              // fails.
              if (payAmount.compareTo(availableAmount) > 0) {
                addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("合同台账单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该合同台账单可用金额。",
                        "RelationContractAmountValidator_6", "fi-er-opplugin", new Object[] {}),
                    contract.get("contractcode")));
                continue;
              } else if (oripayAmount.compareTo(oriavailableAmount) > 0) { // 校验原币可用金额
                addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("合同台账单“%1$s”关联的报销金额原币合计扣除预付或借款金额原币后不允许超出该合同台账单可用金额原币。",
                        "RelationContractAmountValidator_10", "fi-er-opplugin", new Object[] {}),
                        contract.get("contractcode")));
              }
            }
          }
        }

      }
    }
  }

}
