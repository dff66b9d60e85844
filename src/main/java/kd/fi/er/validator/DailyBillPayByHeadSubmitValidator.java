/*
 * Validator for daily expense bills paid by head: it loads the expense entries and their currency
 * and supplies the currency check the base class calls.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 单据收款信息界面校验器
 */
public class DailyBillPayByHeadSubmitValidator extends AbstractPayByHeadSubmitValidator {
	
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("expenseentryentity");
		preparePropertys.add("entrycurrency");
		return preparePropertys;
	}

	@Override
	protected boolean isSameCurrencyOfExpEntry(DynamicObject bill,String[] errorArray, Object acctCurrencyId,String payByHeadPropName) {
		boolean isSame = true;
		DynamicObjectCollection expenseEntryColl = bill.getDynamicObjectCollection("expenseentryentity");
		// Currency keys are compared with equals. At the first entry whose currency differs, the
		// message goes into errorArray[0] and the method returns false. A bill with no entries
		// returns true.
		for (DynamicObject dynamicObject : expenseEntryColl) {
			Object currencyID = dynamicObject.getDynamicObject("entrycurrency").getPkValue();
			if(!acctCurrencyId.equals(currencyID)){
				isSame =false;
				if(errorArray==null){
					errorArray=new String[1];
				}
				errorArray[0] = String.format(ResManager.loadKDString("%s单据收款信息币种必须与费用明细币种一致。",
                        "DailyBillPayByHeadSubmitValidator_0", "fi-er-opplugin", new Object[0]), payByHeadPropName);
				break;
			}
		}
		return isSame;
	}

}
