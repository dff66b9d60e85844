/*
 * Sends one message per bill to the user held in a named field, using the scene as both title and
 * tag.
 */
package kd.fi.er.business.message;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 报销消息发送
 */
public class ErMessageServiceHelper {

    /** 按场景给每张单据上 userField 字段的用户发消息 */
    public static void sendMessage(DynamicObject[] bills, String entityNumber, String userField, String scene) {
        for (DynamicObject bill : bills) {
            Long userId = ErCommonUtils.getPk(bill.get(userField));
            if (userId == null) {
                // Bills whose user field yields a null primary key are skipped without notice.
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setTitle(scene);
            message.setContent(bill.getString("billno"));
            message.setEntityNumber(entityNumber);
            message.setBizDataId(ErCommonUtils.getPk(bill.getPkValue()));
            message.setTag(scene);
            // Each message goes to exactly one user; the bill number becomes the content and the
            // bill key the business data id.
            message.setUserIds(Collections.singletonList(userId));
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}
