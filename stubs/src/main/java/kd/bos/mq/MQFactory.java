// Stand-in for the host platform's message queue factory; the messaging server is a stand-in that keeps
// each published message in the store (mq_message: region, queue, message, publishtime).
package kd.bos.mq;

public class MQFactory {

    public static MQFactory get() {
        return new MQFactory();
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }
}
