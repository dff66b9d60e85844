// Stand-in for the messaging server (an outside server). Its state is in the store: "mq_message" (region, topic,
// message) holds each message published, in order, for the consumers of the topic.
package outside.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class Service {

    public static void publish(String region, String topic, String message) {
        DynamicObject record = new DynamicObject(Store.type("mq_message"));
        record.set("region", region);
        record.set("topic", topic);
        record.set("message", message);
        Store.save(record);
    }
}
