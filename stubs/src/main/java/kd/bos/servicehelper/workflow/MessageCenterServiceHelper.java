// Stand-in for the messaging server: each message sent is kept as a "msg_message" record in the store.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo message) {
        DynamicObject record = new DynamicObject(Store.type("msg_message"));
        record.set("title", message.getTitle());
        record.set("content", message.getContent());
        record.set("entitynumber", message.getEntityNumber());
        record.set("bizdataid", message.getBizDataId());
        record.set("tag", message.getTag());
        record.set("receivers", String.valueOf(message.getUserIds()));
        Store.save(record);
        return (Long) record.getPkValue();
    }
}
