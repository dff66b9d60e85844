/*
 * For each bill, the "accountentry" rows are checked for a payer bank whose "enable" flag is
 * false. Their 1-based row numbers are collected, and a single error message per bill lists them
 * all.
 */
package kd.fi.er.opplugin.publicbiz.bill.applypay;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

class payerBankCheck extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObjectCollection accountEntrys = dataEntity.getDataEntity().getDynamicObjectCollection("accountentry");
            // 当前行
            int index = 1;
            // Row numbers start at 1 and are counted for every row, so skipped rows still advance
            // the count.
            List<Integer> indexs = new ArrayList<>();
            for (DynamicObject accountEntry : accountEntrys) {
                DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
                // Rows with no payer bank are not reported. Only a bank that is present and
                // disabled is collected.
                if (payerbank != null && !payerbank.getBoolean("enable")) {
                    indexs.add(index);
                }
                index++;
            }
            if (!indexs.isEmpty()) {
                // The list is turned into plain text for the %s placeholder. For example, [2, 5]
                // prints as "[2, 5]". Stripping everything except digits, commas and '|' gives
                // "2,5", and the commas then become full-width "，", giving "2，5".
                addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "ApplyPayBillOP_1", "fi-er-opplugin", indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")));
            }
        }
	}

}
