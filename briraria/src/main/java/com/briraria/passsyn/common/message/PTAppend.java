package com.briraria.passsyn.common.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PTAppend implements Cloneable, Serializable {
	private static final Log log = LogFactory.getLog(PTAppend.class);
	private Properties props=new Properties();

	public static final String APPEND_ID = "id";
	public static final String APPEND_NAME = "name";
	public static final String APPEND_SIZE = "size";
	public static final String APPEND_TYPE = "type";
	public static final String APPEND_COMMENT = "comment";
	public static final String APPEND_URL="url";

	/**
	 * empty constructor.
	 */
	public PTAppend() {
		super();
	}

	/** 构造器
	 * @param   appendFileURL  缺省的URI文件
	 * @throws   IOException IO异常
	 */
	public PTAppend(String appendFileURL) throws IOException {
		URL appendURL = new URL(appendFileURL);
		this.setName(appendURL.getFile());
		InputStream is = (InputStream)appendURL.getContent();
		this.setSize(is.available());
		this.setUrl(appendFileURL);
	}
	
	/** getter method
	 * @see PTAppend#setId(String)
	 * @return Java.lang.String
	 */
	public String getId() {
		return props.getProperty(APPEND_ID);
	}

	/**
	 * setter method
	 * @see PTAppend#getId()
	 * @param id java.lang.String
	 */
	public void setId(String id) {
		props.setProperty(APPEND_ID, id);
	}

	/**
	 * 设置附件id
	 * @param id
	 */
	public void setId(int id){
		this.setId(String.valueOf(id));
	}
	
	/** getter method
	 * @see PTAppend#setName(String)
	 * @return Java.lang.String
	 */
	public String getName() {
		return props.getProperty(APPEND_NAME);
	}

	/**
	 * setter method
	 * @see PTAppend#getName()
	 * @param name java.lang.String
	 */
	public void setName(String name) {
		props.setProperty(APPEND_NAME , name);
	}

	/**
	 * 获取附件大小
	 *
	 * @return
	 */
	public long getSize() {
		try{
			return Long.parseLong(props.getProperty(APPEND_SIZE));
		}catch(NumberFormatException e){
			return 0;
		}
	}

	/**
	 * 设定附件大小
	 *
	 * @param size
	 */
	public void setSize(long size) {
		props.setProperty(APPEND_SIZE,String.valueOf(size));
	}

	/** getter method
	 * @see PTAppend#setType(String)
	 * @return Java.lang.String
	 */
	public String getType() {
		return props.getProperty(APPEND_TYPE);
	}

	/**
	 * setter method
	 * @see PTAppend#getType()
	 * @param aType java.lang.String
	 */
	public void setType(String aType) {
		props.setProperty(APPEND_TYPE,aType);
	}

	/**设置附件URL方法1，直接给定URL字符串
	 * @param url
	 */
	public void setUrl(String url) {
		props.setProperty(APPEND_URL,url);
	}
	
	/**设置附件URL方法2，直接给定URL对象
	 * @param url URL
	 */
	public void setUrl(URL url){
		setUrl(url.toString());
	}
	
	/**设置附件URL方法3，直接给定URI对象
	 * @param uri
	 */
	public void setUri(URI uri){
		try {
			setUrl(new File(uri).toURL().toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if(log.isErrorEnabled()){
				log.error("exception",e);
			}
		}
	}
	
	/** getter method
	 * @see PTAppend#setUrl(String)
	 * @return Java.lang.String
	 */
	public String getUrl() {
		return props.getProperty(APPEND_URL);
	}

	/** getter method
	 * @see PTAppend#setComment(String)
	 * @return Java.lang.String
	 */
	public String getComment() {
		return props.getProperty(APPEND_COMMENT);
	}

	/**
	 * 设定附注信息
	 * @param comment 附注信息
	 */
	public void setComment(String comment){
		props.setProperty(APPEND_COMMENT, comment);
	}
	
	/**
	 * 获取附件属性
	 * @return
	 */
	public Properties getProps() {
		return props;
	}

	/**
	 *  设置附件属性
	 * @param props
	 */
	public void setProps(Properties props) {
		this.props = props;
	}

	public String toString() {
		StringBuffer buf=new StringBuffer(1024);
		buf.append("name=")
		.append(this.getName())
		.append(",")
		.append("url=")
		.append(getUrl());
		return buf.toString();
	}
	
	/**
	 * 根据设置的URI信息返回文件输入流
	 *
	 * @return
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		URL url=new URL(this.getUrl());
		return (InputStream)url.getContent();
	}

	/**
	 * 返回附件属性头信息
	 * @return 属性串
	 * @throws IOException
	 */
	public String getHeader() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out,"append header");
		return out.toString();
	}

	/**
	 * 从字符串中装入附件属性
	 *
	 * @param header
	 * @throws IOException
	 */
	public void fillHeader(String header) throws IOException {
		Properties props=new Properties();
		props.load(new ByteArrayInputStream(header.getBytes()));
		this.setProps(props);
		return;
	}
	
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}	
}
