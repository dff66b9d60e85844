/*
 * Adds a trip-itinerary currency check to the pay-by-head submit validation of its superclass.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class TripBillPayByHeadSubmitValidator extends AbstractPayByHeadSubmitValidator {

	@Override
	public Set<String> preparePropertys() {
		// Adds the trip entry and its currency field to the properties the superclass requests, so
		// they are loaded before isSameCurrencyOfExpEntry reads them.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("tripentry");
		preparePropertys.add("tripcurrency");
		return preparePropertys;
	}

	@Override
	protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorArray, Object acctCurrencyId, String payByHeadPropName) {
		boolean isSame = true;
		DynamicObjectCollection tripEntryColl = bill.getDynamicObjectCollection("tripentry");
		// Stops at the first trip row whose currency differs from acctCurrencyId, puts a message
		// naming payByHeadPropName in errorArray[0] and returns false. With no trip rows the
		// result is true.
		for (DynamicObject dynamicObject : tripEntryColl) {
			Object currencyID = dynamicObject.getDynamicObject("tripcurrency").getPkValue();
			if(!acctCurrencyId.equals(currencyID)){
				isSame = false;
				if(errorArray == null){
					errorArray = new String[1];
				}
				errorArray[0] =  String.format(ResManager.loadKDString("%s单据行程的币种和收款信息的币种必须相同。", "TripBillPayByHeadSubmitValidator_0", "fi-er-opplugin", new Object[0]),payByHeadPropName);
				break;
			}
		}
		return isSame;
	}
}
