/*
 * Base validator for bills paid by head. When ispaybyhead is on, a bill may hold at most one
 * receiving-account row. For that single row, the subclass decides whether its currency matches
 * the bill's detail entries. The subclass also supplies the message, and validate reports it only
 * when PayeeServiceHelper.storageLimits returns false for the bill.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;

/**
 * 单据收款信息界面校验器
 */
public abstract class AbstractPayByHeadSubmitValidator extends AbstractValidator {
	
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("accountentry");
		preparePropertys.add("accountcurrency");
		preparePropertys.add("ispaybyhead");
		return preparePropertys;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = (DynamicObject) dataEntity.getDataEntity();
			if(!isNeedValidate(bill)){
				continue;
			}
			// The localized display name of the ispaybyhead field is put into each message through
			// %s.
			String payByHeadPropName = bill.getDynamicObjectType().getProperty("ispaybyhead").getDisplayName().getLocaleValue();
			DynamicObjectCollection acctEntryCollection = bill.getDynamicObjectCollection("accountentry");
			// A bill with no account rows passes.
			if(acctEntryCollection==null || acctEntryCollection.size()<=0 ){
				continue;
			}
			if(acctEntryCollection.size()>1){
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s单据只允许录入一条收款信息。",
                        "AbstractPayByHeadSubmitValidator_0", "fi-er-opplugin", new Object[0]), payByHeadPropName));
			}else{
				Object acctCurrencyId = ((DynamicObject)acctEntryCollection.get(0)).getDynamicObject("accountcurrency").getPkValue();
				// One-element array used as an out parameter: the subclass writes the error text
				// into slot 0 when the currencies differ.
				String[] errorArray=new String[1];
				if(!this.isSameCurrencyOfExpEntry(bill, errorArray, acctCurrencyId,payByHeadPropName)){
					if(!PayeeServiceHelper.storageLimits(bill)){
					   this.addErrorMessage(dataEntity, errorArray[0]);
					}
				}
			}
		}
	}
	
	protected abstract boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorArray, Object acctCurrencyId,String payByHeadPropName);
	
	/**
	 * Subclasses may override this to choose which bills are checked; by default only bills whose
	 * ispaybyhead is true are checked.
	 */
	protected boolean isNeedValidate(DynamicObject bill){
		return bill.getBoolean("ispaybyhead");
	}
	
}
