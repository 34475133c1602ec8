/*
 * Persists message lifecycle into the messagelog table through the injected DBTools. SENDING and
 * RECEIVED insert a new row keyed by the message id, while SENDED and ACK update that row by id.
 * dbUtils must be set before writeLog is called. Parse and SQL failures are printed and logged but
 * never rethrown, so a caller cannot tell whether the row was written.
 */
package com.briraria.xflow.message.node.processor.logging;

import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.tools.DBTools;
import com.briraria.passsyn.common.util.SystemCommandTools;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageLogWriterImpl implements MessageLogWriter{
	protected Log log = LogFactory.getLog(getClass());
	private final String MESSAGELOG_TABLE_NAME = "messagelog";
	private DBTools dbUtils;
	private  SystemCommandTools systemCommandTools;
	
	public static final String MESSAGE_LOG_TYPE_MESSAGE = "message";
	public static final String MESSAGE_LOG_TYPE_FORM = "form";
	
	/**
	 * These redeclare the interface's values with the same text, and writeLog resolves the
	 * unqualified names to these.
	 */
	public static final String MESSAGE_LOG_STATUS_DELETED = "deleted";
	public static final String MESSAGE_LOG_STATUS_SENDING = "sending";
	public static final String MESSAGE_LOG_STATUS_SENDED = "sended";
	public static final String MESSAGE_LOG_STATUS_RECEIVING = "receiving";
	public static final String MESSAGE_LOG_STATUS_RECEIVED = "received";	
	public static final String MESSAGE_LOG_STATUS_ACK = "ack";
	
	
	public void setSystemCommandTools(SystemCommandTools systemCommandTools) {
		this.systemCommandTools = systemCommandTools;
	}
	
	/**
	 * @return the dbUtils  
	 */
	public DBTools getDbUtils() {
		return dbUtils;
	}

	/**
	 * @param dbUtils
	 *            the dbUtils to set
	 */
	public void setDbUtils(DBTools dbUtils) {
		this.dbUtils = dbUtils;
	}
	
	public void writeLog(PTMessage ptMessage, MessageLogStatus messageLogStatus){
		System.out.println("writeLog:\nPTMessage=" + ptMessage + "\nmessageLogStatus=" + messageLogStatus);
		
		// Twelve placeholders in column order; both insert branches must build params in exactly
		// this order.
		String insertSql = "INSERT INTO " + MESSAGELOG_TABLE_NAME
		+ "(id,subject,sender,receiver,type,status,sendTime,receiveTime,exchangeId,latest_syn_time,latest_syn_sender,senderPasssyn)"
		+ " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		String updateSql = "UPDATE " + MESSAGELOG_TABLE_NAME + " SET ";
		Object[] params = null;
		
		// message相关属性
		String id = ptMessage.getId();
		String subject = ptMessage.getSubject();
		String sender = ptMessage.getFromName();
		String receiver = ptMessage.getToName();
		String type = ptMessage.getKind();

		String status = null;
		Date sendTime = null;
		Date receiveTime = null;
		String exchangeId = ptMessage.getExchangeId(); 
		String senderPasssyn = ptMessage.getFrom();
		
		// sendTime is still null here, so latest_syn_time stays null unless a branch replaces it;
		// latest_syn_sender is never reassigned and always holds the sender name.
		Date latest_syn_time = sendTime;
		String latest_syn_sender  = sender;
		
		// 处理status，sendTime，receiveTime属性值
		if (messageLogStatus.equals(MessageLogStatus.SENDING)) {
			status = MESSAGE_LOG_STATUS_SENDING;

			// A sending row has no sendTime, receiveTime or latest_syn_time yet; SENDED later
			// fills the first and last by updating this same id.
			params = new Object[] { id, subject, sender, receiver, type, status, null, receiveTime, exchangeId ,latest_syn_time,latest_syn_sender,senderPasssyn};
			
			try {
				this.dbUtils.update(insertSql, params);
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isErrorEnabled())
					log.error("exception", e);
			}
		} else if (messageLogStatus.equals(MessageLogStatus.RECEIVED)) {
			status = MESSAGE_LOG_STATUS_RECEIVED;

			// Both strings must match yyyy-MM-dd HH:mm:ss. If the receive time parses but the send
			// time fails, receiveTime is kept, sendTime and latest_syn_time stay null, and the row
			// is still inserted.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				receiveTime = sdf.parse(ptMessage.getRecieveTime());
				sendTime = sdf.parse(ptMessage.getSendTime());
				
				latest_syn_time = receiveTime;
			} catch (Exception e) {
				e.printStackTrace();
			}

			params = new Object[] { id, subject, sender, receiver, type, status, sendTime, receiveTime, exchangeId ,latest_syn_time,latest_syn_sender,senderPasssyn};
			
			try {
				this.dbUtils.update(insertSql, params);
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isErrorEnabled())
					log.error("exception", e);
			}
		} else if (messageLogStatus.equals(MessageLogStatus.SENDED)) {
			// Only this branch changes status; ACK leaves the stored status as it was.
			updateSql += "status=? , sendTime=? , latest_syn_time=? where id=?";

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				sendTime = sdf.parse(ptMessage.getSendTime());
				
				latest_syn_time = sendTime;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Order follows the placeholders: status, sendTime, latest_syn_time, then the id for
			// the where clause. If parsing failed, both times are written as null over the row's
			// values.
			params = new Object[] { MESSAGE_LOG_STATUS_SENDED, sendTime ,latest_syn_time,id };

			try {
				this.dbUtils.update(updateSql, params);
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isErrorEnabled())
					log.error("exception", e);
			}
		} else if (messageLogStatus.equals(MessageLogStatus.ACK)) {
			updateSql += " receiveTime=? , latest_syn_time=? where id=?";
			
			// Checked only when the JVM runs with assertions enabled.
			assert ptMessage.getRecieveTime() != null;
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				receiveTime = sdf.parse(ptMessage.getRecieveTime());
				latest_syn_time = receiveTime;
			} catch (ParseException e) {
				e.printStackTrace();
				if (log.isErrorEnabled())
					log.error("exception", e);
			}

			// Sets receiveTime and latest_syn_time of the row with this id; after a parse failure
			// both are written as null.
			params = new Object[] {   receiveTime ,latest_syn_time, id };
			
			try {
				this.dbUtils.update(updateSql, params);
			} catch (Exception e) {
				e.printStackTrace();
				if (log.isErrorEnabled())
					log.error("exception", e);
			}
		}
	
	}

	
}
