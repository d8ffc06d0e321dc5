/*
 * Starts a RocketMQ name server, broker and push consumer inside this JVM once for the class, then
 * checks that SendToMQHandler and the API booked run deliver messages that reach the consumer.
 * Before any of this, mq_type is set to rocket straight in SystemConstant's loaded properties,
 * since the sending side reads it only once. The name server listens on 9876 and the broker on
 * 10911; the broker and consumer take the name server address, topic and tag from the settings, so
 * those must point at this name server. Each received message is stored in consumed as its keys, a
 * space and its UTF-8 body.
 */
package cn.com.talrolor;

import static cn.com.talrolor.TestSupport.crontab;
import static cn.com.talrolor.TestSupport.exec;
import static cn.com.talrolor.TestSupport.task;
import static cn.com.talrolor.TestSupport.values;
import static org.junit.Assert.assertEquals;

import cn.com.talrolor.action.SendApiBookMessageServer;
import cn.com.talrolor.handler.SendToMQHandler;
import cn.com.talrolor.util.SystemConstant;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MQ send, and the API booked run with mq_type rocket, against a real 3.2.6 name server and broker in this JVM.
 */
public class RocketMQTest {
	/**
	 * Shared by both tests; poll takes the oldest entry, so a message one test leaves behind would
	 * be seen by the next.
	 */
	private static final BlockingQueue<String> consumed = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startBroker() throws Exception {
		// mq_type is read once when SendToApiPcHandler loads, which has not happened yet in this JVM
		Field props = SystemConstant.class.getDeclaredField("props");
		// props is private, so reflection must open it.
		props.setAccessible(true);
		((Properties) props.get(null)).setProperty("mq_type", "rocket");

		// Sets the remoting version before any server or client starts.
		System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
		// A fresh temp store under target per run, so no messages from earlier runs remain.
		String store = Files.createTempDirectory(Paths.get("target"), "rocketmq-store").toAbsolutePath().toString();
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(store + "/kvConfig.json");
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(9876);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		// The broker announces the loopback address for both roles.
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerIP2("127.0.0.1");
		brokerConfig.setNamesrvAddr(SystemConstant.getString("name_server"));
		brokerConfig.setAutoCreateTopicEnable(true);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(10911);
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(store);
		storeConfig.setStorePathCommitLog(store + "/commitlog");
		// 8 MiB commit log files and small consume queue and index sizes keep the mapped files
		// small.
		storeConfig.setMapedFileSizeCommitLog(8388608);
		storeConfig.setMapedFileSizeConsumeQueue(200000);
		storeConfig.setMaxHashSlotNum(10000);
		storeConfig.setMaxIndexNum(40000);
		storeConfig.setMaxMessageSize(4194304);
		BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
		broker.initialize();
		// The topic exists before start, so the consumer's subscription finds it.
		broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(SystemConstant.getString("topic")));
		broker.start();

		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("backend_test");
		consumer.setNamesrvAddr(SystemConstant.getString("name_server"));
		// Starting from the first offset lets the consumer read messages sent before it caught up.
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		consumer.subscribe(SystemConstant.getString("topic"), SystemConstant.getString("tag"));
		consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
			for (MessageExt message : messages) {
				// Example: key k1 with a JSON body gives "k1 {...}".
				consumed.add(message.getKeys() + " " + new String(message.getBody(), StandardCharsets.UTF_8));
			}
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
	}

	@Test
	public void mqSendReachesTheConfiguredTopic() throws Exception {
		// k1 becomes the message key.
		SendToMQHandler.getInstance().send("{\"taskId\":\"1\",\"content\":\"中文\"}", "k1");
		assertEquals("k1 {\"taskId\":\"1\",\"content\":\"中文\"}", consumed.poll(60, TimeUnit.SECONDS));
	}

	@Test
	public void apiBookedRunWithRocketSendsTheTaskToTheTopic() throws Exception {
		// This class has no @Before, so the database is reset here.
		TestSupport.reset();
		exec("insert into sms_api_setting (sp_id, is_flowcode) values (?, ?)", 100, "1");
		task(2612170030L, 10000, 0);
		exec("insert into sms_api_crontab_task (task_id, sp_id, mobileMdns, mobile_num) values (?, ?, ?, ?)",
				2612170030L, 100, "13800000003", 1);
		crontab(1, 2612170030L, 100, 2, -1);

		SendApiBookMessageServer.main(null);

		// The key is the task id and the body is the task's JSON array.
		assertEquals("2612170030 [null,\"2612170030\",null,\"100\",null,\"1\",null,\"2000\",null,\"13800000003\",null,"
				+ "\"【测试】短信2612170030\",\"\",\"10650001\",\"10690001\",\"10620001\",null,null,null]",
				consumed.poll(60, TimeUnit.SECONDS));
		// The row becomes SENDED (3) after the send.
		assertEquals(Arrays.asList("3"), values("select status from sms_crontab_send"));
	}
}
