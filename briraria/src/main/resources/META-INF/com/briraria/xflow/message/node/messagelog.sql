-- 消息日志表（MessageLogWriterImpl 写入）；表已存在时建表报错，由 ignore-failures 略过
-- 日志即时写盘，进程退出不丢记录
SET WRITE_DELAY FALSE;
CREATE TABLE messagelog(id VARCHAR(64) NOT NULL, subject VARCHAR(255), sender VARCHAR(255), receiver VARCHAR(1024), type VARCHAR(64), status VARCHAR(32), sendTime TIMESTAMP, receiveTime TIMESTAMP, exchangeId VARCHAR(64), latest_syn_time TIMESTAMP, latest_syn_sender VARCHAR(255), senderPasssyn VARCHAR(64));