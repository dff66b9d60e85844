/*
 * Publishes one message to a named queue in a region through a simple MQ publisher created per
 * call, closing that publisher even when publishing throws.
 */
package kd.fi.er.business.messagepublish;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 费用报销消息发布：把消息发到消息服务器的队列
 */
public class ErMessagePublisher {

    public static void publishMessageToMq(String region, String queue, Object message) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, queue);
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
    }
}
