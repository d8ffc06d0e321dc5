-- The database imessage and the user that ProxoolConf.xml names.
CREATE DATABASE IF NOT EXISTS imessage CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'imessage'@'localhost' IDENTIFIED BY 'imessage';
CREATE USER IF NOT EXISTS 'imessage'@'127.0.0.1' IDENTIFIED BY 'imessage';
GRANT ALL ON imessage.* TO 'imessage'@'localhost';
GRANT ALL ON imessage.* TO 'imessage'@'127.0.0.1';
