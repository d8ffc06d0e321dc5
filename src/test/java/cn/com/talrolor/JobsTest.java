/*
 * Runs each batch program's main, or a helper its callers use, against MySQL, a local Redis, and
 * in-process SMTP and HTTP servers, then checks the requests TestSupport.received gives back, the
 * rows values reads and the Redis keys. setUp resets the database before every test, so each test
 * inserts only what it adds on top of the shared fixtures. Tests that run main check its effects
 * right after it returns, except the loop sender, whose Redis key is polled for.
 */
package cn.com.talrolor;

import static cn.com.talrolor.TestSupport.crontab;
import static cn.com.talrolor.TestSupport.exec;
import static cn.com.talrolor.TestSupport.received;
import static cn.com.talrolor.TestSupport.task;
import static cn.com.talrolor.TestSupport.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.action.AuditTaskRemindServer;
import cn.com.talrolor.action.LoopSendSmsServer;
import cn.com.talrolor.action.SendApiBookMessageServer;
import cn.com.talrolor.action.SendBirthdayMessageServer;
import cn.com.talrolor.base.jdbc.dao.CrontabDaoJdbc;
import cn.com.talrolor.base.jdbc.dao.impl.CrontabDaoJdbcImpl;
import cn.com.talrolor.base.jdbc.dao.impl.SendApiCrontabTaskDaoImpl;
import cn.com.talrolor.handler.SendHandler;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.Constant;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HttpClientUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The other programs and helpers of the batch side, each through the code its user calls.
 */
public class JobsTest {
	/**
	 * JUnit makes a new test instance per test, so each test opens its own connection to Redis on
	 * the default port.
	 */
	private Jedis redis = new Jedis("127.0.0.1", 6379);

	@Before
	public void setUp() throws Exception {
		// SP 100 and user 1, used below but never inserted, come from this reset.
		TestSupport.reset();
	}

	@Test
	public void apiBookedRunPushesTheTaskToRedis() throws Exception {
		// Clearing the queue and the SP cache key makes the TTL check below see an entry written
		// by this run.
		redis.del("apipc_yx_1", "api_crontab_sp_100_1");
		exec("insert into sms_api_setting (sp_id, is_flowcode) values (?, ?)", 100, "0");
		task(2612170010L, 10000, 0);
		exec("insert into sms_api_crontab_task (task_id, sp_id, unicomMdns, mobileMdns, telcomMdns, unicom_num,"
				+ " mobile_num, telecom_num, extendAccessNum, sn) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				2612170010L, 100, "13100000001", "13800000002", "", 1, 1, 0, "01", "sn1");
		crontab(1, 2612170010L, 100, 2, -1);
		crontab(2, 2612179999L, 100, 2, -1); // no such task

		SendApiBookMessageServer.main(null);

		// Exactly one JSON array for the existing task reaches the queue.
		assertEquals(Collections.singletonList("[null,\"2612170010\",null,\"100\",\"1\",\"1\",\"0\",\"2000\",\"13100000001\","
				+ "\"13800000002\",\"\",\"【测试】短信2612170010\",\"01\",\"10650001\",\"10690001\",\"10620001\",null,\"sn1\",null]"),
				redis.lrange("apipc_yx_1", 0, -1));
		// Row 1 becomes SENDED (3) and row 2, whose task is missing, NOT_PASS (2).
		assertEquals(Arrays.asList("3", "2"), values("select status from sms_crontab_send order by id"));
		long ttl = redis.ttl("api_crontab_sp_100_1");
		// The 250 to 300 range leaves room for the seconds the run takes.
		assertTrue("SP cached for 300 s: " + ttl, ttl > 250 && ttl <= 300);

		// A queue that refuses the push: the row is NOT_PASS, not SENDED
		redis.set("apipc_yx_1", "not a list");
		// Row 1 is put back to PASS (1) so the second run picks it up again.
		exec("update sms_crontab_send set status = ? where id = ?", 1, 1);
		SendApiBookMessageServer.main(null);
		assertEquals(Arrays.asList("2", "2"), values("select status from sms_crontab_send order by id"));
		redis.del("apipc_yx_1");
	}

	@Test
	public void birthdayGreetingsGoOncePerDay() throws Exception {
		exec("insert into sms_message (id, sp_id, content) values (?, ?, ?)", 1, 100, "【测试】{姓名}，生日快乐！");
		exec("insert into sms_crontab (id, sp_id, imessage_id, cron_type, status, book_time) values (?, ?, ?, ?, ?, ?)",
				1, 100, 1, 2, 0, "2000-01-01 00:00:00");
		String contact = "insert into sms_crontab_mdn (cron_id, sp_id, mobile, contactname, birthday, createid)"
				+ " values (?, ?, ?, ?, ?, ?)";
		LocalDate today = LocalDate.now();
		// Born today 28 years ago, so month and day match.
		exec(contact, 1, 100, "13800000011", "张三", today.minusYears(28), 1);
		// One day earlier, so this contact is never greeted today.
		exec(contact, 1, 100, "13800000012", "李四", today.minusYears(28).minusDays(1), 1);
		exec(contact, 1, 100, "13800000013", "王五", today.minusYears(32), 1);

		// SP 101 has the signature cut from every text of its task
		exec("insert into sms_sp_info (id, status, is_lock, is_need_signture) values (?, ?, ?, ?)", 101, 1, 1, "1");
		exec("insert into sms_message (id, sp_id, content) values (?, ?, ?)", 2, 101, "【测试】{姓名}，生日快乐！");
		exec("insert into sms_crontab (id, sp_id, imessage_id, cron_type, status, book_time) values (?, ?, ?, ?, ?, ?)",
				2, 101, 2, 2, 0, "2000-01-01 00:00:00");
		exec(contact, 2, 101, "13800000014", "赵六", today.minusYears(40), 1);
		exec(contact, 2, 101, "13800000015", "钱七", today.minusYears(41), 1);

		// Two runs on the same day; the four requests checked below cover both runs, so the second
		// adds none.
		SendBirthdayMessageServer.main(null);
		SendBirthdayMessageServer.main(null);

		assertEquals(Arrays.asList(
				"send_sms_url {LoginName=alice, MessageContent=【测试】张三，生日快乐！, Password=pw1, SpCode=100, UserNumber=13800000011}",
				"send_sms_url {LoginName=alice, MessageContent=【测试】王五，生日快乐！, Password=pw1, SpCode=100, UserNumber=13800000013}",
				"send_sms_url {LoginName=alice, MessageContent=赵六，生日快乐！, Password=pw1, SpCode=101, UserNumber=13800000014}",
				"send_sms_url {LoginName=alice, MessageContent=钱七，生日快乐！, Password=pw1, SpCode=101, UserNumber=13800000015}"),
				received(4));
		// Only the four greeted numbers have success records.
		assertEquals(Arrays.asList("13800000011", "13800000013", "13800000014", "13800000015"),
				values("select mobile from sms_birthday_send_record where is_success = ? order by id", 1));
	}

	@Test
	public void loopSenderPostsTheNumbersAndHoldsTheTaskFor500Seconds() throws Exception {
		redis.del("loop_2");
		exec("insert into sms_message (id, sp_id, content) values (?, ?, ?)", 2, 100, "循环短信内容");
		exec("insert into sms_crontab (id, sp_id, imessage_id, cron_type, status) values (?, ?, ?, ?, ?)", 2, 100, 2, 1, 0);
		String number = "insert into sms_crontab_mdn (cron_id, sp_id, mobile) values (?, ?, ?)";
		exec(number, 2, 100, "13800000021");
		exec(number, 2, 100, "13800000022");
		// Task 3 has no SP.
		exec("insert into sms_crontab (id, sp_id, imessage_id, cron_type, status) values (?, ?, ?, ?, ?)", 3, null, 2, 1, 0);

		LoopSendSmsServer.main(null);

		// Numbers are comma-joined in id order, as getSendMdn builds them.
		assertEquals(Collections.singletonList("sendNoIDInterface {content=循环短信内容, mobiles=13800000021,13800000022, spId=100}"),
				received(1));
		// Up to 50 polls 100 ms apart, about 5 s, since the key is written after main returns.
		for (int i = 0; i < 50 && redis.get("loop_2") == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("1", redis.get("loop_2"));
		// Most of a 500-second hold must remain.
		assertTrue(redis.ttl("loop_2") > 450);
		// Task 3 without an SP fails its pass; the thread goes on
		Thread.sleep(1000);
		// A LoopSendSmsServer thread must still be alive after the failing task.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof LoopSendSmsServer));
	}

	@Test
	public void auditReminderTextsOnlyOverdueUsers() throws Exception {
		// User 2 of SP 100 has its own overtime settings.
		exec("insert into sms_sp_user_info (id, sp_id, username, password, mdn, audit_overtime_status, audit_overtime)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", 2, 100, "bob", "pw2", "13800000002", 1, 600);
		// Every audit row was created two hours ago.
		String audit = "insert into sms_send_user_audit (user_id, send_task_id, remind_status, create_time)"
				+ " values (?, ?, ?, now() - interval 2 hour)";
		// User 1 has two pending audits, user 2 one.
		exec(audit, 1, 11, 0);
		exec(audit, 1, 12, 0);
		exec(audit, 2, 13, 0);
		String auditTask = "insert into sms_send_audit_task (id, user_audit_status) values (?, ?)";
		exec(auditTask, 11, 1);
		exec(auditTask, 12, 1);
		exec(auditTask, 13, 1);

		AuditTaskRemindServer.main(null);

		List<String> received = received(1);
		assertEquals(1, received.size());
		// The random value and SerialNumber change per run, so the text is matched as a pattern;
		// the count is user 1's two audits.
		assertTrue(received.get(0), received.get(0).matches("send_sms_url \\{LoginName=alice, MessageContent=您有2条待审核短信发送任务，"
				+ "如要在手机上审核，请点击: http://audit.example/remind.html\\?random=\\d+, Password=pw1, SerialNumber=1000000\\d+,"
				+ " SpCode=100, UserNumber=13800000001, f=1}"));
		// User 1's two rows become REMIND_STATUS_DONE (1); user 2's row stays 0.
		assertEquals(Arrays.asList("1", "1", "0"), values("select remind_status from sms_send_user_audit order by id"));
	}

	@Test
	public void alarmMailReachesTheSmtpServer() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The account lets the SMTP server accept the login that sendEmail makes.
		smtp.setUser("alarm@example.com", "alarm@example.com", "secret");
		smtp.start();
		try {
			// Arguments are content, host, user, password, recipient and subject, as the checks
			// below show.
			AlarmUtil.sendEmail("<b>告警</b>", "127.0.0.1", "alarm@example.com", "secret", "ops@example.com", "告警邮件");
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("告警邮件", mails[0].getSubject());
			assertEquals("<b>告警</b>", mails[0].getContent());
			assertTrue(mails[0].getContentType().startsWith("text/html"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void feeReservationReturnsTheBillingCode() throws Exception {
		// The code comes back from the billing reply; the one request carries the five arguments
		// as JSON in this key order.
		assertEquals(-6, SendHandler.reserveSend("2612170001", "100", "1", "10", "10"));
		assertEquals(Collections.singletonList("bs_url {\"taskid\":\"2612170001\",\"spid\":\"100\",\"feetype\":\"1\",\"allnumber\":\"10\",\"total\":\"10\"}"),
				received(1));
	}

	@Test
	public void httpHelpersDecodeInTheGivenCharsetAndGiveNullWhenNothingListens() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
		// Answers any path with GBK bytes, so only a GBK decode gives the text back.
		server.createContext("/", exchange -> {
			byte[] body = "你好".getBytes("gbk");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			assertEquals("你好", HttpClientUtil.getHttpData("http://127.0.0.1:18081/", "gbk"));
			assertEquals("你好", HttpClientUtil.postHttpData("http://127.0.0.1:18081/", Collections.singletonMap("a", "b"), "gbk"));
		} finally {
			server.stop(0);
		}
		// After stop nothing listens, so both helpers return null rather than throw.
		assertNull(HttpClientUtil.getHttpData("http://127.0.0.1:18081/", "utf-8"));
		assertNull(HttpClientUtil.postHttpData("http://127.0.0.1:18081/", null, "utf-8"));
	}

	@Test
	public void apiTaskUpkeepUpdatesAndDeletesTheTask() throws Exception {
		task(2612170020L, 10000, 0);
		SendApiCrontabTaskDaoImpl dao = new SendApiCrontabTaskDaoImpl();
		dao.upateApiTaskStatus("2612170020", 5);
		assertEquals(Collections.singletonList("5"), values("select status from sms_send_task"));
		dao.deleteApiTask("2612170020");
		assertEquals(Collections.emptyList(), values("select status from sms_send_task"));
	}

	@Test
	public void otherDaoQueriesReadTheirRows() throws Exception {
		exec("insert into sms_sp_info (id, status, is_lock) values (?, ?, ?)", 101, 1, 0);
		String number = "insert into sms_crontab_mdn (cron_id, sp_id, mobile, contactname) values (?, ?, ?, ?)";
		exec(number, 3, 100, "13800000031", "张三");
		// A null name, which sendMdns turns into "".
		exec(number, 3, 100, "13800000032", null);
		// Cron 4 is filtered out by cron_id.
		exec(number, 4, 100, "13800000041", null);
		CrontabDaoJdbc dao = new CrontabDaoJdbcImpl();

		assertEquals(Map.of("13800000031", "张三", "13800000032", ""), dao.sendMdns("100", 3L));
		Map<String, String> user = dao.getUserInfo("100");
		assertEquals("alice", user.get("username"));
		assertEquals("13800000001", user.get("mdn"));
		// SP 100 from the reset and SP 101 inserted above.
		assertEquals(Arrays.asList("100", "101"), dao.getspIdList());
	}

	@Test
	public void platformCodesMapToTheirDatabases() throws Exception {
		assertEquals("im_cq", Constant.getDbNameByPlatform("9"));
		assertEquals("IM_CQ_DB_PASSWORD", Constant.getPasswordByPlatform("9"));
		assertNull(Constant.getDbNameByPlatform("35"));
		assertNull(Constant.getPasswordByPlatform("35"));
		try (Connection conn = DbUtil.getConnection("")) {
			assertTrue(conn.isValid(5));
		}
		// The same classes run from a folder whose path holds a space
		Path dir = Paths.get("target", "classes with space");
		// Only DbUtil.class and ProxoolConf.xml are copied; every other class comes from the
		// normal class path added after this folder.
		Path util = Files.createDirectories(dir.resolve("cn/com/talrolor/util"));
		Files.copy(Paths.get(DbUtil.class.getResource("DbUtil.class").toURI()), util.resolve("DbUtil.class"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get(DbUtil.class.getResource("/ProxoolConf.xml").toURI()), dir.resolve("ProxoolConf.xml"), StandardCopyOption.REPLACE_EXISTING);
		List<URL> urls = new ArrayList<URL>(Collections.singletonList(dir.toUri().toURL()));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(Paths.get(entry).toUri().toURL());
		}
		// With the platform loader as parent, the copy in the spaced folder is found first instead
		// of the DbUtil already loaded, so it resolves ProxoolConf.xml from that path.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Class<?> dbUtil = loader.loadClass(DbUtil.class.getName());
			// Reflection is needed since this DbUtil is a different class from the one compiled
			// against; configure runs before getConnection.
			dbUtil.getMethod("configure").invoke(null);
			try (Connection conn = (Connection) dbUtil.getMethod("getConnection").invoke(null)) {
				assertTrue(conn.isValid(5));
			}
		}
	}

	@Test
	public void numberHelpers() {
		// With CN, a leading 86 or +86 is stripped, and a plain number is kept.
		assertEquals("13800000001", StringUtil.toRawNumber("CN", "8613800000001"));
		assertEquals("13800000001", StringUtil.toRawNumber("CN", "+8613800000001"));
		assertEquals("13800000001", StringUtil.toRawNumber("CN", "13800000001"));
		// A country other than CN gives "".
		assertEquals("", StringUtil.toRawNumber("US", "8613800000001"));
		// isEmpty treats a blank string as empty, isNullOrEmpty does not, and nullToEmpty turns it
		// into "".
		assertTrue(StringUtil.isEmpty("  "));
		assertFalse(StringUtil.isNullOrEmpty("  "));
		assertEquals("", StringUtil.nullToEmpty("  "));
	}
}
