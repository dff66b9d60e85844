// Stand-in for the messaging server's publisher: a published message is kept in the store (mq_message).
package kd.bos.mq;

import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class MessagePublisher {

    private final String region;
    private final String queue;

    public MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        DynamicObject record = new DynamicObject(Store.type("mq_message"));
        record.set("region", region);
        record.set("queue", queue);
        record.set("message", JSON.toJSONString(message));
        record.set("publishtime", new Date());
        Store.save(record);
    }

    public void close() {
    }
}
