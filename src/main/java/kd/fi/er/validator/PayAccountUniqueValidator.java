/*
 * Rejects a save when the same bank account number appears more than once among a record's
 * payment-info entries. For each record, a set holds the numbers already seen, and a list collects
 * every repeat. Entries whose account is null are skipped. A record with any repeats gets one
 * error message that names them all.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 同1个人员保存时，若“收款信息”页签中存在相同的收款银行账号，则提示
 */
public class PayAccountUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<String> repeatAccountList = new ArrayList<>();
        Set<String> checkRepeatSet = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Both collections are shared across the loop, so they are cleared here. Otherwise a
            // number seen on one record would count as a repeat on the next.
            repeatAccountList.clear();
            checkRepeatSet.clear();
            DynamicObject billObj = dataEntity.getDataEntity();
            DynamicObjectCollection accountEntrys = billObj.getDynamicObjectCollection("accountentry");
            for (DynamicObject accounteEntry : accountEntrys) {
                String account = accounteEntry.getString("payeraccount");
                if (account != null) {
                    // Set.add returns false from the second occurrence on. For example, entries A,
                    // B, A, A give the list [A, A].
                    if (!checkRepeatSet.add(account)) {
                        repeatAccountList.add(account);
                    }
                }
            }
            if (repeatAccountList.size() > 0) {
                // The list is formatted through its toString, so the message shows a value such as
                // "[A, A]".
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款信息存在相同的银行账号%s，请修改。", "PayAccountUniqueValidator_1", "fi-er-opplugin", new Object[0]), repeatAccountList));
            }
        }
    }
}
