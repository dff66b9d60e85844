/*
 * Default helpers shared by the save and submit operations. Before persisting, they fill two
 * derived fields of a billing pool bill: a serial number and a display name. Both write straight
 * into the bill passed in.
 */
package kd.fi.er.opplugin.billingpool;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public interface BillingPoolOp {

    /**
     * 生成流水号
     * @param bill 票据
     */
    default void genSerialNo(DynamicObject bill) {
        // A null bill is ignored, and a serial number that is already set is kept, so saving the
        // same bill again does not change it.
        if (null != bill) {
            if (StringUtils.isBlank(bill.getString("serialno"))) {
                UUID uuid = UUID.randomUUID();
                // The 36-character UUID text becomes 32 hex characters once its four dashes are
                // removed.
                String uuidWithoutDashes = uuid.toString().replace("-", "");
                bill.set("serialno", uuidWithoutDashes);
            }
        }
    }

    /**
     * 生成名称字段
     * @param bill 票据
     */
    default void genName(DynamicObject bill) {
        // The name is only written when both usage and the pool type are present; otherwise any
        // earlier name stays as it is.
        String usage = bill.getString("usage");
        DynamicObject billPoolType = bill.getDynamicObject("billpooltype");
        DynamicObject invoiceType = bill.getDynamicObject("invoicetype");
        String invoiceTypeName = "";
        if (null != invoiceType) {
            invoiceTypeName = invoiceType.getString("name") + "/";
        }
        if (null != usage && null != billPoolType) {
            // Example: invoice type "A", pool type "B", usage "C", applier "D" gives "A/BC(D)".
            // Without an invoice type it gives "BC(D)". The applier must be set whenever usage and
            // the pool type are.
            String name = String.format("%s%s%s(%s)", invoiceTypeName, billPoolType.getString("name"), usage,bill.getDynamicObject("applier").getString("name"));
            // The name is cut to its first 2000 characters.
            if(name.length()>2000){
                name = name.substring(0, 2000);
            }
            bill.set("name", name);
        }
    }
}
