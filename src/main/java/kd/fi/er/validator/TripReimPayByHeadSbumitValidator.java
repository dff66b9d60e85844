/*
 * Extends the parent's submit check for bills paid at header level. Besides the parent's
 * expense-entry currency rule, the detail row currency under every trip entry must equal the payee
 * account currency passed in as acctCurrencyId.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 差旅报销单-单据级别 提交校验
 */
public class TripReimPayByHeadSbumitValidator extends TripBillPayByHeadSubmitValidator {

    /**
     * Loads the trip entries, their details and the detail currency so the override below can read
     * them.
     */
    @Override
    public Set<String> preparePropertys() {

        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("tripentry");
        preparePropertys.add("entryentity");
        preparePropertys.add("entrycurrency");
        return preparePropertys;
    }

    @Override
    protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorArray, Object acctCurrencyId, String payByHeadPropName) {
        // The parent check runs first; if it fails, its result is returned as is and the trip
        // details are not scanned.
        boolean isSame = super.isSameCurrencyOfExpEntry(bill, errorArray, acctCurrencyId, payByHeadPropName);
        if (!isSame) {
            return isSame;
        }
        DynamicObjectCollection tripEntryColl = bill.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripEntry : tripEntryColl) {
            DynamicObjectCollection detailEntryCollection = tripEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : detailEntryCollection) {
                // Currencies are compared by primary key; the first mismatch writes the message
                // into errorArray[0] and ends the scan with false.
                Object currencyId = detail.getDynamicObject("entrycurrency").getPkValue();
                if (currencyId.equals(acctCurrencyId)) {
                    continue;
                }
                isSame = false;
                if (errorArray == null) {
                    errorArray = new String[1];
                }
                errorArray[0] = String.format(ResManager.loadKDString("%s单据行程明细中的币种和收款信息的币种必须相同。", "TripBillPayByHeadSubmitValidator_1", "fi-er-opplugin", new Object[0]), payByHeadPropName);
                break;
            }
            if (!isSame) {
                return isSame;
            }
        }
        return isSame;
    }
}
