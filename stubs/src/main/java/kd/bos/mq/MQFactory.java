// Stand-in for the host platform's message queue factory; the messaging server keeps each message in the store.
package kd.bos.mq;

public class MQFactory {

    public static MQFactory get() {
        return new MQFactory();
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }
}
