/*
 * Converts between PTMessage objects and JMS ObjectMessages and writes PTMessages out as jar
 * archives. fillJMSMessage puts the PTMessage into the ObjectMessage body and copies its id,
 * category, subject, property map and append headers into message properties. The package getters
 * read the sequence and total properties of split messages. writeTo lays a message out as a jar
 * with a content entry and numbered appends/ entries, and updateAppendUrl points each append's URL
 * at its matching entry.
 */
package com.briraria.passsyn.common.message.tools;

import com.briraria.passsyn.common.message.PTAppend;
import com.briraria.passsyn.common.message.PTMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 为了分别文件而生成jar包类
 */

public class PTMessageTool {
	
	private static final Log log = LogFactory.getLog(PTMessageTool.class);

	/**
	 * Property names shared by senders and readers; sequence and number are read back as ints by
	 * getPackageSequence and getPackageNumber.
	 */
	public static final String MESSAGE_PROP_ID = "id";		                    //消息属性ID
	public static final String MESSAGE_PROP_PACKAGE_SEQUENCE = "packageSequence";	//消息属性_分包次序
	public static final String MESSAGE_PROP_PACKAGE_NUMBER = "packageNumber";		//消息属性_分包总数
	public static final String APPEND_FILE_EXT = "APD";			                    //附件后缀名
	/**
	 * Size threshold in bytes: 100 * 1024 = 102400.
	 */
	public static final int FILE_SPLIT_LIMIT = 100 * 1024;   	                    //文件分割临界点, 100K	
	private static final long serialVersionUID = -1272758681712573292L;
	/**
	 * Chunk size for copying append data in writeTo and for the shared buffer in
	 * fillMessageContent.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * 生成JMSMessage,其中包含了PTMessage对象
	 * @param ptMessage
	 * @param objectMessage
	 * @return	message
	 * @throws IOException 
	 */
	public static ObjectMessage fillJMSMessage(PTMessage ptMessage,ObjectMessage objectMessage) throws JMSException, IOException {
		// A null or empty category becomes "default", so the category property is always set.
		String category = ptMessage.getCategory();
		if(StringUtils.isEmpty(category))		//默认消息分类
			category = "default";
		objectMessage.setStringProperty(MESSAGE_PROP_ID, ptMessage.getId());
		objectMessage.setStringProperty("briraria_msg_category", category);
		objectMessage.setStringProperty("briraria_msg_subject", ptMessage.getSubject());
		// JMS itself allows only primitive wrappers and String as property values; the Map here
		// and the List below rely on ActiveMQ also accepting maps and lists.
		objectMessage.setObjectProperty("properties", ptMessage.getPropertyMap());

		// appendNumber is 0 for a null append list and the list size otherwise, so it always
		// equals the length of appendHeaderList.
		if(ptMessage.getAppends()!=null)
			objectMessage.setIntProperty("appendNumber", ptMessage.getAppends().size());
		else
			objectMessage.setIntProperty("appendNumber", 0);

		List<String> appendHeaderList = new ArrayList<String>();
		if(ptMessage.getAppends()!=null)
		{
			for(PTAppend append : ptMessage.getAppends())
			{
				appendHeaderList.add(append.getHeader());
			}
		}
		objectMessage.setObjectProperty("appendHeaderList", appendHeaderList);

		// 装载PTMessage本身
		objectMessage.setObject(ptMessage);

		return objectMessage;
	}
	
	public static boolean isMultPackage(ObjectMessage objectMessage)
	{
		// An absent property reads as -1, so only a total above 1 counts as split; a total of 1
		// means a single package.
		if (getPackageNumber(objectMessage) > 1)
			return true;
		else
			return false;
	}
	
	public static String getMessageId(ObjectMessage objectMessage)
	{
		String messageId = null;
		try 
		{
			// Returns null when the id property cannot be read.
			messageId = objectMessage.getStringProperty(MESSAGE_PROP_ID);
		} 
		catch (JMSException e) 
		{
		}
		return messageId;
	}
	
	public static int getPackageSequence(ObjectMessage objectMessage)
	{
		// -1 is returned when the property is absent or unreadable.
		int sequence = -1;
		try 
		{
			sequence = objectMessage.getIntProperty(MESSAGE_PROP_PACKAGE_SEQUENCE);
		} 
		catch (Exception e) 	// 无此属性时抛 NumberFormatException
		{
		}
		return sequence;
	}
	
	public static int getPackageNumber(ObjectMessage objectMessage)
	{
		int packageNumber = -1;
		try 
		{
			packageNumber = objectMessage.getIntProperty(MESSAGE_PROP_PACKAGE_NUMBER);
		} 
		catch (Exception e) 
		{
		}
		return packageNumber;
	}
	
	//test to end packet
	public static boolean isLastPackage(ObjectMessage objectMessage)
	{
		// Sequence 3 of 3 is last; when neither property is set, both getters return -1 and this
		// also returns true.
		return (getPackageNumber(objectMessage) == getPackageSequence(objectMessage));
	}
	
	/**
	 * validate if the message have content 
	 * @param message
	 * @return true/false
	 */
	public static boolean isPTMessage(Message message)
	{
		try 
		{
			// Any other message type or payload, and any JMSException while reading the body,
			// yields false.
			if (message instanceof ObjectMessage)
			{
				Object object = ((ObjectMessage) message).getObject();
				if  ( object instanceof PTMessage)
				{
					return true;
				}
			}
		} 
		catch (JMSException e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * Serialize the message properties as the header text
	 */
	public static String getHeader(PTMessage ptMessage) throws IOException{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Properties.store writes a comment line with the given text and a timestamp line before
		// the key=value lines, so the header text differs between calls even for equal properties.
		ptMessage.getProps().store(out, "message header");
		return out.toString();
	}
	/*
	 * Finish the message write work
	 * The parameter os stands for the destination output stream
	 */
	public static void writeTo(PTMessage message,OutputStream os) throws IOException {
		// The header becomes both the jar comment and the content entry's comment; an empty
		// appends/ directory entry follows, then one entry per append.
		JarOutputStream out=new JarOutputStream(os);
		
	 String header=getHeader(message);
		out.setComment(header);
		
		JarEntry entry = new JarEntry(CONTENT_IN_JAR);
		entry.setComment(header);
		out.putNextEntry(entry);
		// A null body still produces an empty content entry.
		if(message.getContentBytes()!=null)	//output content
			out.write(message.getContentBytes());
		out.closeEntry();		
		
		// write the appends directory entry
		entry = new JarEntry("appends/");
		out.putNextEntry(entry);
		out.closeEntry();	

		List<PTAppend> appends=message.getAppends();
		// Expects a non-null append list; entry names start at 1, so the first append is
		// appends/1, the form updateAppendUrl also assumes.
		for(int i=0;i<appends.size();i++)
		{
			PTAppend append=appends.get(i);
			entry = new JarEntry("appends/"+(i+1));
			entry.setComment(append.getHeader());
			out.putNextEntry(entry);
			URL url=new URL(append.getUrl());
			// Opens each append's source through its URL and copies it in BUFFER_SIZE chunks.
			InputStream in=(InputStream)url.getContent();
			int length=0;
			byte[] datas=new byte[BUFFER_SIZE];
			while((length=in.read(datas))!=-1)
			{
				out.write(datas, 0, length);
			}
			in.close();
			out.closeEntry();
		}

		// finish writes the jar's central directory; close also closes os, so the caller's stream
		// cannot be used afterwards.
		out.finish();
		out.close();
		os.close();
	}
	/*
	 * Finish the message write work
	 * The parameter jarFile stands for the target jar to write message
	 */
	public static void writeTo(PTMessage message,File jarFile) throws FileNotFoundException, IOException {
		// An existing file is truncated and rewritten, and writeTo itself closes the stream opened
		// here.
		if(!jarFile.exists())
			jarFile.createNewFile();
		writeTo(message,new FileOutputStream(jarFile));
	}
	/*
	 * Updating the url to jar url
	 */
	public static void updateAppendUrl(PTMessage message ,String jarUrl)
	{
		for(int i=0;i<message.getAppends().size();i++)
		{
			PTAppend append=message.getAppends().get(i);
			
			// Example: with jarUrl J, the append at index 1 becomes J!/appends/2, matching the
			// entry name writeTo gives it.
			append.setUrl(jarUrl+"!/appends/"+(i+1));
			

		}
	}
	private static void fillMessageHeader(String header,PTMessage message) throws IOException
	{
		Properties props=new Properties();
		// Parses header text in the form getHeader produces; Properties.load skips the comment
		// lines that store wrote.
		props.load(new ByteArrayInputStream(header.getBytes()));
		message.setProps(props);
	}
	private static void fillMessageContent(InputStream contentInputStream,PTMessage message) throws IOException
	{
		BufferedInputStream bis = new BufferedInputStream(contentInputStream);  
		ByteArrayOutputStream content=new ByteArrayOutputStream();
	   int n = 0;  
	   // Reads the whole stream into memory through the shared static buffer, 1024 bytes at a
	   // time.
	   while((n=bis.read(buffer))!=-1){
	    content.write(buffer, 0, n);
	   } 	
	   message.setContentBytes(content.toByteArray());
	}
	
	/**
	 * One buffer shared by every fillMessageContent call.
	 */
	private static byte[] buffer=new byte[BUFFER_SIZE];
	/**
	 * Name of the body entry in jars written by writeTo.
	 */
	private static String CONTENT_IN_JAR="content";
	/**
	 * Casts the body to PTMessage, so call isPTMessage first, because any other body type throws
	 * ClassCastException; a JMSException yields null.
	 */
	public static PTMessage createPTMessageFrom(ObjectMessage message)
	{
		PTMessage ptMessage = null;
		try 
		{
			ptMessage = (PTMessage) message.getObject();
		} 
		catch (JMSException e) 
		{
			e.printStackTrace();
		}
		return ptMessage;
	}
}
