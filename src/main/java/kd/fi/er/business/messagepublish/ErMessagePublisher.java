package kd.fi.er.business.messagepublish;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import outside.mq.Service;

/** 报销消息发布：把消息发到消息服务器的主题上。 */
public class ErMessagePublisher {

    public static void publishMessageToMq(String region, String topic, Map<String, Object> message) {
        Service.publish(region, topic, JSON.toJSONString(message));
    }
}
