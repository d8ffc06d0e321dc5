/*
 * Holds one RocketMQ producer for the whole process and sends JSON strings through it
 * asynchronously. The single instance is built when the class loads, and its constructor starts
 * the producer from SystemConstant settings. Every send overload ends in the four-argument send,
 * which takes topic, tag and key and reports the outcome only through a callback log. close shuts
 * the producer down.
 */
package cn.com.talrolor.handler;

import cn.com.talrolor.util.SystemConstant;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendToMQHandler {
	private static final Logger log = LoggerFactory.getLogger(SendToMQHandler.class);
	
	private DefaultMQProducer producer;
	private static SendToMQHandler instance = new SendToMQHandler();
	
	
	public static SendToMQHandler getInstance() {
	    return instance;
	}

	private SendToMQHandler() {
		initConnect();
		log.info("SenderToMQ start succ");
	}

	/**
	 * A failed start is only printed. Later sends then fail inside send's catch and are logged as
	 * json_not_send.
	 */
	private void initConnect() 
	{
		try 
		{
			log.info("initConnect mq start");
			// 声明并初始化一个producer   
			// 需要一个producer group名字作为构造方法的参数   
			producer = new DefaultMQProducer(SystemConstant.getString("producerGroup"));
			// 设置NameServer的地址   
			producer.setNamesrvAddr(SystemConstant.getString("name_server"));
			// Below, the broker heartbeat runs every 60000 ms (60 s), and the message size cap is
			// 1024*1024*2 = 2,097,152 bytes.
			producer.setInstanceName(SystemConstant.getString("producer_Instance"));  
			//心跳间隔  
			producer.setHeartbeatBrokerInterval(60000);
			//默认的MaxSizen超过引起的异常
			producer.setMaxMessageSize(1024*1024*2);
			//启动Producer实例
			producer.start();
			log.info("initConnect succ");
		} catch (MQClientException e) {
			e.printStackTrace();
		}  
	}

  
	public boolean send(final String json)  {
		
		String tag = SystemConstant.getString("tag");
		String topic = SystemConstant.getString("topic");
		// Topic and tag come from configuration, and the message key is empty.
		return send(json, topic, tag,"");
	}

	public boolean send(final String json,final String keys)  {
		
		String tag = SystemConstant.getString("tag");
		String topic = SystemConstant.getString("topic");
		
		return send(json, topic, tag,keys);
	}
	
	
	public boolean send(final String json,final String topic,final String tag,final String key )   {
		try{
				// getBytes uses the platform default charset, so how non-ASCII text is encoded
				// depends on the JVM setting.
				final Message msg = new Message( topic, tag, key, json.getBytes() );
				
				final long begin = System.currentTimeMillis();
				
				// The callback runs after this method has returned, so begin is captured as final
				// for it to measure the round trip.
				producer.send(msg, new SendCallback(){
					 public void onSuccess(SendResult sendResult) {
						 long duration = System.currentTimeMillis() - begin;
						 log.info(topic+","+key+"("+ duration + "ms)");
					 }
					 public void onException(Throwable e) {
						 log.info(topic+","+key+","+false);
						 log.warn("Exception:" + e.getMessage(), e);	
						 log.error("json_not_send:" + json);
					 }
				 }
				);
			
		} catch (Exception e) {
			log.warn("Exception:" + e.getMessage(), e);	
			log.error("json_not_send:" + json);
		}
		// The return value doesn't depend on the outcome; failures show up only as json_not_send
		// log lines.
		return true;
	}
	
	
	
	public void close(){
		// Nothing in this class starts the producer again, so the shared instance can't be reused
		// after close.
		this.producer.shutdown();
	}
	
}
