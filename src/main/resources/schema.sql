-- Schema of the database imessage (MariaDB, utf8mb4).
-- Status and type values are those of cn.com.talrolor.util.SystemConstant.

CREATE TABLE IF NOT EXISTS sms_sp_info (
  id INT PRIMARY KEY,
  ip VARCHAR(64),
  status INT,                 -- 1: usable
  is_lock INT,                -- 1: not locked; the booked run sends only when status and is_lock are 1
  fee_type VARCHAR(16),
  mobile_prefix VARCHAR(32),
  mobile_suffix VARCHAR(32),
  unicom_prefix VARCHAR(32),
  unicom_suffix VARCHAR(32),
  telecom_prefix VARCHAR(32),
  telecom_suffix VARCHAR(32),
  mobile_num VARCHAR(32),     -- access numbers per carrier
  unicom_num VARCHAR(32),
  telecom_num VARCHAR(32),
  report_url VARCHAR(255),
  reply_url VARCHAR(255),
  is_audit_word INT,
  groupid INT,
  sp_channelconfig INT,
  signature VARCHAR(64),
  is_api VARCHAR(8),
  is_need_signture VARCHAR(8)  -- 1: the signature 【...】 is cut from birthday texts
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_user_info (
  id INT PRIMARY KEY AUTO_INCREMENT,
  sp_id INT,
  username VARCHAR(64),
  password VARCHAR(64),
  name VARCHAR(64),
  mdn VARCHAR(20),               -- where audit reminders go
  audit_overtime_status INT,     -- 1: remind when audit tasks are overdue
  audit_overtime INT,            -- minutes after which a pending audit is overdue
  error_count INT,
  role_id INT,
  month_limit_num INT,
  day_limit_num INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_send_audit_task (
  id BIGINT PRIMARY KEY,
  user_audit_status INT          -- 1: waits for the user's audit
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_send_user_audit (
  id BIGINT PRIMARY KEY AUTO_INCREMENT,
  user_id INT,
  send_task_id BIGINT,
  remind_status INT DEFAULT 0,   -- 0: to remind; REMIND_STATUS_DONE (1): reminded
  create_time DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_send_task (
  id BIGINT PRIMARY KEY,         -- begins with the yyMMdd of CREATETIME
  CREATETIME DATETIME,
  userid INT,                    -- sms_sp_user_info.id
  content TEXT,
  status INT,                    -- 0: not sent yet
  allNum INT,
  total INT,
  sendtype INT                   -- 20000, 30000: sendMmsPc; others: SOAP PushService
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_crontab_send (
  id BIGINT PRIMARY KEY AUTO_INCREMENT,
  taskid BIGINT,                 -- sms_send_task.id
  sp_id INT,
  send_type INT,                 -- TYPE_OF_BOOK_API_SEND (2): API task; other values: booked task
  book_type INT,                 -- TYPE_OF_BOOK_SEND (1): booked
  status INT,                    -- VALUE_OF_STATUS_PASS (1): to send; VALUE_OF_STATUS_NOT_PASS (2); VALUE_OF_STATUS_SENDED (3)
  book_time DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_api_crontab_task (
  id BIGINT PRIMARY KEY AUTO_INCREMENT,
  task_id BIGINT,                -- sms_send_task.id
  sp_id INT,
  unicomMdns TEXT,
  mobileMdns TEXT,
  telcomMdns TEXT,
  unicom_num INT,
  mobile_num INT,
  telecom_num INT,
  extendAccessNum VARCHAR(32),
  sn VARCHAR(64),
  msgFmt VARCHAR(16),
  is_del INT DEFAULT 0           -- 0: in force
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_api_setting (
  sp_id INT PRIMARY KEY,
  sp_audit_type VARCHAR(16),
  samemdnmaxnum VARCHAR(16),
  minsendtotal INT,
  no_limit_mdn VARCHAR(255),
  isvalidbome INT,
  sp_audit_number INT,
  is_flowcode VARCHAR(8),
  samecontentmaxnum VARCHAR(16),
  begin_send_time VARCHAR(16),
  end_send_time VARCHAR(16),
  send_type VARCHAR(16),
  plan_send_time VARCHAR(32),
  content_type INT
) DEFAULT CHARSET=utf8mb4;

-- Loop and birthday tasks.
CREATE TABLE IF NOT EXISTS sms_crontab (
  id BIGINT PRIMARY KEY AUTO_INCREMENT,
  sp_id INT,
  imessage_id BIGINT,            -- sms_message.id
  cron_type INT,                 -- 1: loop; 2: birthday
  status INT DEFAULT 0,          -- 0: to send; other values: stopped
  book_time DATETIME             -- birthday: the time of day to send
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_message (
  id BIGINT PRIMARY KEY AUTO_INCREMENT,
  sp_id INT,
  content TEXT                   -- {姓名} stands for the contact's name in birthday texts
) DEFAULT CHARSET=utf8mb4;

-- The numbers of a loop task, the contacts of a birthday task.
CREATE TABLE IF NOT EXISTS sms_crontab_mdn (
  id BIGINT PRIMARY KEY AUTO_INCREMENT,
  cron_id BIGINT,                -- sms_crontab.id
  sp_id INT,
  mobile VARCHAR(20),
  contactname VARCHAR(64),
  birthday DATE,
  createid INT                   -- sms_sp_user_info.id of the user who added it
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_birthday_send_record (
  id BIGINT PRIMARY KEY AUTO_INCREMENT,
  spid INT,
  createid INT,
  contactname VARCHAR(64),
  mobile VARCHAR(20),
  content TEXT,
  cron_id BIGINT,
  is_success INT,                -- 1: the gateway answered result=0
  send_time DATETIME
) DEFAULT CHARSET=utf8mb4;
