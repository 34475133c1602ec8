/*
 * Serializable message envelope: header values in a Properties object keyed by the MESSAGE_PROP_*
 * names, a body held as Java-serialized bytes, and a list of PTAppend attachments. Recipients are
 * kept in one comma-joined "to" header and exposed as an array by splitting it. The no-arg and
 * content constructors assign a random 32-hex-character id. The body is serialized when it is set,
 * so later changes to the original object do not reach the message, and getContent returns a
 * freshly deserialized copy on every call.
 */
package com.briraria.passsyn.common.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SerializationUtils;

public class PTMessage implements Serializable,Cloneable {
	/**
	 * Header keys; the MESSAGE_CATEGORY_* values below are the values stored under the category
	 * key.
	 */
	public static final String MESSAGE_PROP_ID = "briraria_msg_id";
	public static final String MESSAGE_PROP_SUBJECT = "briraria_msg_subject";
	public static final String MESSAGE_PROP_CATEGORY = "briraria_msg_category";
	public static final String MESSAGE_CATEGORY_DEFAULT = "default";
	public static final String MESSAGE_CATEGORY_WORKFLOW = "workflow";
	public static final String MESSAGE_CATEGORY_DATA = "data";
	public static final String MESSAGE_CATEGORY_ACK = "ack";
	public static final String MESSAGE_CATEGORY_PUBLISH = "publish";
	public static final String MESSAGE_CATEGORY_COMMAND = "command";
	public static final String MESSAGE_CATEGORY_COMMAND_ACK = "command_ack";
	public static final String MESSAGE_PROP_FROM = "briraria_msg_from";
	public static final String MESSAGE_PROP_TO = "briraria_msg_to";
	public static final String MESSAGE_PROP_LIFETIME = "briraria_msg_lifeTime";
	public static final String MESSAGE_PROP_REPLYTO = "briraria_msg_replyTo";
	public static final String MESSAGE_PROP_FROM_NAME = "briraria_msg_from_name";
	public static final String MESSAGE_PROP_TO_NAME = "briraria_msg_to_name";
	public static final String MESSAGE_PROP_KIND = "briraria_msg_kind";
	public static final String MESSAGE_KIND_FORM = "表单";
	public static final String MESSAGE_KIND_DATA = "数据同步";
	public static final String MESSAGE_PROP_EXCHANGE_ID = "briraria_msg_exchangeId";
	public static final String MESSAGE_PROP_SEND_TIME = "briraria_msg_sendTime";
	public static final String MESSAGE_PROP_RECEIVE_TIME = "briraria_msg_receiveTime";

	/**
	 * setToAry joins with this; getToAry splits on the same literal comma.
	 */
	public static final String SEPARATOR_TO=",";

	/**
	 * Changing this value makes messages already serialized with the current value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -7248760654677429991L;
	//消息头信息
	protected Properties props;

	//包体是通过正常的Java的序列化写入字节数组的,通过反序列化恢复成Java对象
	protected byte[] content;

	protected List<PTAppend> ptAppends;


	public PTMessage() {
		props=new Properties();
		this.content = null;
		//default clear appendch
		ptAppends=new ArrayList<PTAppend>();

		//set message ID;
		setId(generate32bitUUID());
	}

	/**
	 * 构造函数
	 *
	 * @param content
	 */
	public PTMessage(Object content) {
		props=new Properties();
		// Content that does not implement Serializable fails here with a ClassCastException.
		this.content = SerializationUtils.serialize((Serializable)content);
		//default clear append
		ptAppends=new ArrayList<PTAppend>();
		setId(generate32bitUUID());
	}


	/**
	 * The id is copied along with the other headers, so the copy keeps the original's id. Headers
	 * and body bytes are independent copies, but attachments are not carried over.
	 */
	public PTMessage(PTMessage ptMessage) {
		props=new Properties();
		props.putAll(ptMessage.getProps());
		setContentBytes(ArrayUtils.clone(ptMessage.getContentBytes()));
		ptAppends=new ArrayList<PTAppend>();
	}
	
	/**
	 * 清除内容
	 *
	 */
	public void clear() {
		// The id is removed too, so getId returns null until setId is called again.
		props=new Properties();
		this.content = null;
		//default clear appendch
		ptAppends=new ArrayList<PTAppend>();
	}

	/**设置消息头属性,注意，对于Header的键值对的数据，名字必须采用标准的命名规则,即字母数字的组合，如：定义合法的key:
	 * name,home_phone,email_no定义非法的key为:"home-phone","Home phone"
	 * 此外Header的值即value为String类型
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, String value) {
		// Null values are ignored. The specific setters such as setFrom call Properties directly,
		// and a null there throws NullPointerException.
		if (value != null) {
			props.setProperty(name, value);
		}
	}

	/**
	 * 获取属性值
	 * @param name
	 * @return
	 */
	public String getProperty(String name) {
		return props.getProperty(name);
	}

	/**取得消息的ID
	 * @see PTMessage#setId(String)
	 * @return
	 */
	public String getId() {
		return props.getProperty(MESSAGE_PROP_ID);
	}

	/**设定消息的ID
	 * @see PTMessage#getId()
	 * @param id
	 */
	public void setId(String id) {
		props.setProperty(MESSAGE_PROP_ID, id);
	}

	/**取得消息标题
	 * @see PTMessage#setSubject(String)
	 * @return
	 */
	public String getSubject() {
		return props.getProperty(MESSAGE_PROP_SUBJECT);
	}
	/**设定消息标题
	 * @see PTMessage#getSubject()
	 * @param subject
	 */
	public void setSubject(String subject) {
		if (subject != null) {
			props.setProperty(MESSAGE_PROP_SUBJECT, subject);
		}
	}

	/**取得发送者名称
	 * @return
	 */
	public String getFrom() {
		return props.getProperty(MESSAGE_PROP_FROM);
	}

	/**设置发送者名称
	 * @param from
	 */
	public void setFrom(String from) {
		props.setProperty(MESSAGE_PROP_FROM, from);
	}

	/**取得消息地址
	 * @return
	 */
	public String getTo() {
		return props.getProperty(MESSAGE_PROP_TO);
	}

	/**设置消息地址
	 * @param to
	 */
	public void setTo(String to) {
		props.setProperty(MESSAGE_PROP_TO, to);
	}



	/**
	 * 设置消息种类
	 * @param category 消息种类
	 */
	public void setCategory(String category) {
		props.setProperty(MESSAGE_PROP_CATEGORY, category);
	}

	/**
	 * 取得消息种类
	 * @return 种类串
	 */
	public String getCategory() {
		return props.getProperty(MESSAGE_PROP_CATEGORY);
	}

	/**
	 * 设置消息种类如是数据同步还是表单消息
	 * @param kind 种类
	 */
	public void setKind(String kind) {
		props.setProperty(MESSAGE_PROP_KIND, kind);
	}

	/**
	 * 取得消息种类
	 * @return 种类串
	 */
	public String getKind() {
		return props.getProperty(MESSAGE_PROP_KIND);
	}

	/**设置消息来源标识
	 * @param exchangeId
	 */
	public void setExchangeId(String exchangeId) {
		props.setProperty(MESSAGE_PROP_EXCHANGE_ID, exchangeId);
	}

	/**取得消息来源标识
	 * @return 返回数据交换编号
	 */
	public String getExchangeId() {
		return props.getProperty(MESSAGE_PROP_EXCHANGE_ID);
	}

	/**设置消息来源名
	 * @param fromName
	 */
	public void setFromName(String fromName) {
		props.setProperty(MESSAGE_PROP_FROM_NAME, fromName);
	}

	/**取得消息来源名
	 * @return fromName
	 */
	public String getFromName() {
		return props.getProperty(MESSAGE_PROP_FROM_NAME);
	}

	/**
	 * 设置目标名
	 * @param toName
	 */
	public void setToName(String toName) {
		props.setProperty(MESSAGE_PROP_TO_NAME, toName);
	}

	/**
	 * 取得目标名
	 * @return目标名
	 */
	public String getToName() {
		return props.getProperty(MESSAGE_PROP_TO_NAME);
	}


	/**设置发送时间
	 * @param sendTime
	 */
	public void setSendTime(String sendTime) {
		props.setProperty(MESSAGE_PROP_SEND_TIME, sendTime);
	}

	/**取得发送时间
	 * @return sendTime 发送时间
	 */
	public String getSendTime() {
		return props.getProperty(MESSAGE_PROP_SEND_TIME);
	}
	
	/**设置接收时间
	 * @param receiveTime
	 */
	public void setReceiveTime(String receiveTime) {
		props.setProperty(MESSAGE_PROP_RECEIVE_TIME, receiveTime);
	}

	/**取得接收时间
	 * @return receiveTime 接收时间
	 */
	public String getRecieveTime() {
		return props.getProperty(MESSAGE_PROP_RECEIVE_TIME);
	}

	/**
	 * 取得消息内容
	 * @return
	 */
	public Object getContent() {
		return SerializationUtils.deserialize(content);
	}

	/**
	 * 取得消息内容字节
	 * @return
	 */
	public byte[] getContentBytes() {
		return content;
	}

	/** 设置消息内容字节
	 * @param contentBytes
	 */
	public void setContentBytes(byte[] contentBytes) {
		this.content = contentBytes;
	}

	/** 设置消息内容(传入的内容对应的类必须实现Serializable接口)
	 * @param content
	 */
	public void setContent(Object content) {
		this.content = SerializationUtils.serialize((Serializable)content);
	}

	/**
	 * Example: ["A","B","C"] becomes "A,B,C", and an empty array becomes "".
	 */
	public void setToAry(String[] toAry) {
		StringBuffer toStr = new StringBuffer();
		for(int i = 0; i < toAry.length; i++) {
			toStr.append(toAry[i]);
			if(i != toAry.length - 1) {
				toStr.append(SEPARATOR_TO);
			}
		}
		setTo(toStr.toString());
	}

	/**
	 * 取得消息地址,以String[]方式返回多个地址
	 * @return
	 */
	public String [] getToAry() {
		String to = getTo();
		// A missing to header gives null rather than an empty array.
		if(to==null) return null;
		// "A,,B" yields ["A","","B"], trailing empty parts are dropped ("A,B," yields ["A","B"]),
		// and "" yields [""].
		return to.split(",");
	}

	public void removeTo(String toForDelete) {
		String[] toAry = getToAry();
		// Removes only the first match: "A,B,A" minus A becomes "B,A". A value that is not present
		// leaves the list unchanged.
		toAry = (String[])ArrayUtils.removeElement(toAry,toForDelete);
		setToAry(toAry);
	}

	public void addTo(String toForAdd) {
		String[] toAry = getToAry();
		// Appends without checking duplicates, so adding A to "A" gives "A,A". With no to header,
		// ArrayUtils.add builds a one-element array, so the result is just the new value.
		toAry = (String[])ArrayUtils.add(toAry,toForAdd);
		setToAry(toAry);
	}

	/**
	 * 获取消息属性
	 *
	 * @return
	 */
	public Properties getProps() {
		// Returns the live header object; changes made through it alter the message directly.
		return props;
	}

	/**
	 * 设定消息属性
	 *
	 * @param props
	 */
	public void setProps(Properties props) {
		this.props = props;
	}

	/**
	 * 返回附件
	 *
	 * @return
	 */
	public List<PTAppend> getAppends() {
		// Returns the live list, not a copy.
		return ptAppends;
	}

	/**设定附件
	 * @param PTAppends
	 */
	public void setAppends(List<PTAppend> PTAppends) {
		ptAppends = PTAppends;
	}

	/**
	 * Builds a snapshot copy of the headers. Keys are cast to String, so a non-String key put
	 * directly into getProps() causes a ClassCastException.
	 */
	public Map<String,String> getPropertyMap() {
		Map<String,String> map = new HashMap<String,String>();

		Enumeration<Object> e=props.keys();
		while(e.hasMoreElements()){
			String key=(String)e.nextElement();
			String value=props.getProperty(key);
			map.put(key,value);
		}
		return map;
	}


	public String toString() {
		StringBuilder buf=new StringBuilder();
		buf.append("PTMessage{");
		buf.append("id=").append(this.getId())
			.append(", category=").append(this.getCategory())
			.append(" ,subject=").append(getSubject())
			.append(", content='").append(content).append('\'')
			.append(", ptAppends=").append(ptAppends)
			.append(", props=").append(props).append('}');

		return buf.toString();
	}

	/**
	 * Shallow copy: the clone shares the same props, content array and attachment list.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	private String generate32bitUUID(){
		UUID uuid = UUID.randomUUID();
		long lUuidHigh = uuid.getMostSignificantBits();
		long lUuidLow = uuid.getLeastSignificantBits();

		// 各补足16位
		String sUuidHigh = String.format("%016x", lUuidHigh);
		String sUuidLow = String.format("%016x", lUuidLow);

		return sUuidHigh+sUuidLow;
	}
}
