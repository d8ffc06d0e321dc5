package cn.com.talrolor;

import static cn.com.talrolor.TestSupport.crontab;
import static cn.com.talrolor.TestSupport.exec;
import static cn.com.talrolor.TestSupport.task;
import static cn.com.talrolor.TestSupport.values;
import static org.junit.Assert.assertEquals;

import cn.com.talrolor.action.SendBookMessageServer;
import cn.com.talrolor.util.DbUtil;

import java.util.Arrays;

import org.junit.Test;

import stubs.PlatformStandIn;

/**
 * The booked SMS run. SendBookMessageServer.main shuts the pools, so this class runs in a JVM of its own.
 */
public class SendBookMessageServerTest {

	@Test
	public void dueTasksOfUsableSpsReachThePlatform() throws Exception {
		TestSupport.reset();
		exec("insert into sms_sp_info (id, status, is_lock) values (?, ?, ?)", 101, 1, 0);
		task(2612170001L, 10000, 0);
		task(2612170002L, 20000, 0);
		task(2612170003L, 10000, 0);
		task(2612170004L, 10000, 1);
		crontab(1, 2612170001L, 100, 0, -1);
		crontab(2, 2612170002L, 100, 0, -1);
		crontab(3, 2612170003L, 101, 0, -1); // locked SP
		crontab(4, 2612170004L, 100, 0, -1); // task already sent
		crontab(5, 2612170001L, 100, 0, 60); // not due yet
		crontab(6, 2612170001L, 100, 2, -1); // API kind: sent by the API run that main starts next

		SendBookMessageServer.main(null);

		assertEquals(Arrays.asList("send sendMessage [1, 2612170001, ]", "sendMmsPc {otype=0, taskid=2612170002}"),
				PlatformStandIn.RECEIVED);
		DbUtil.configure();
		assertEquals(Arrays.asList("3", "3", "2", "2", "1", "3"), values("select status from sms_crontab_send order by id"));
	}
}
