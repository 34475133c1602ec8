/*
 * Sends messages after validating their addressing and stamping a send time, and registers
 * listeners wrapped with this object's certificate, command tools and log writer. The setters are
 * meant to be called before use, because registration and time stamping read the fields at call
 * time. Sending goes through the sender obtained from MessageUtils.
 */
package com.briraria.xflow.message.node.tool;

import com.briraria.passsyn.common.message.MessageListener;
import com.briraria.passsyn.common.message.MessageProcessListener;
import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;
import com.briraria.passsyn.common.util.RMITimeUtils;
import com.briraria.passsyn.common.util.SystemCommandTools;
import com.briraria.passsyn.common.utils.MessageUtils;
import com.briraria.security.passsyncert.PasssynCertificate;
import com.briraria.xflow.message.node.processor.logging.MessageLogWriter;

import java.util.ArrayList;
import java.util.List;

public class MessageToolImpl implements MessageTool {

    private PasssynCertificate passsynCertificate;
    private SystemCommandTools systemCommandTools;
    private MessageLogWriter messageLogWriter;

    public void setPasssynCertificate(PasssynCertificate passsynCertificate) {
        this.passsynCertificate = passsynCertificate;
    }

    public void setSystemCommandTools(SystemCommandTools systemCommandTools) {
        this.systemCommandTools = systemCommandTools;
    }

    public SystemCommandTools getSystemCommandTools() {
        return this.systemCommandTools;
    }


    public void setMessageLogWriter(MessageLogWriter messageLogWriter) {
        this.messageLogWriter = messageLogWriter;
    }

    public MessageLogWriter getMessageLogWriter() {
        return this.messageLogWriter;
    }


    public void registMessageListener(MessageListener messageListener, String category)
            throws MessagingException {
        // The wrapper receives the current field values, so inject the certificate, tools and log
        // writer before registering; each call builds a new wrapper.
        MessageProcessListener messageProcessListener = new MessageProcessListener();
        messageProcessListener.setMessageListener(messageListener);
        messageProcessListener.setPasssynCertificate(this.passsynCertificate);
        messageProcessListener.setSystemCommandTools(this.systemCommandTools);
        messageProcessListener.setMessageLogWriter(messageLogWriter);
        MessageUtils.registMessageListener(messageProcessListener, category);
    }

    public void sendMessage(PTMessage message) throws MessagingException {
        // Validation runs first, so an invalid message never gets a send time or reaches the
        // sender.
        massageValidCheck(message); // 消息有效性检查

        setMessageSendTime(message); // 设置正确的时间

        MessageUtils.getMessageSender().send(message);
    }

    private void massageValidCheck(PTMessage message) throws MessagingException {
        MessagingException messageExp = null;
        String errorInfo = "";
        int id = 1;
        if(message == null) {
            errorInfo += "\n" + (id++) + ".消息不能为null";
            throw new MessagingException(errorInfo);
        }
        String to = message.getTo();
        String category = message.getCategory();
        if(to == null)
            errorInfo += "\n" + (id++) + ".消息中的to不能为null";
        if(category == null)
            errorInfo += "\n" + (id++) + ".消息中的category不能为null";
        if(to != null) {
            to = to.trim();
            if(to.equals(""))
                errorInfo += "\n" + (id++) + ".消息中的to不能为空";
        }
        if(category != null) {
            category = category.trim();
            if(category.equals(""))
                errorInfo += "\n" + (id++) + ".消息中的category不能为空";
        }

        // A comma list must have no blank entries, so "a,,b" or "a," fails. The loop stops at the
        // first blank, so this error is added only once.
        if(to != null && to.indexOf(',') != -1) {
            List<String> targets = extractEle(to, ',');
            for(int i = 0; i < targets.size(); i++) {
                String target = targets.get(i);
                target = target.trim();
                if(target.equals("")) {
                    errorInfo += "\n" + (id++) + ".消息中的to格式非法";
                    break;
                }
            }
        }

        if(errorInfo.length() > 0) {
            messageExp = new MessagingException(errorInfo);
            throw messageExp;
        }
    }

    /**
     * Splits on every comma and keeps the empty pieces before, between and after commas, so "a,,b"
     * gives [a, "", b]. The remainder after the last comma is always appended.
     */
    private List<String> extractEle(String to, char ch) {
        List<String> targets = new ArrayList<String>();
        int index = to.indexOf(',');
        while(index != -1) {
            String targetTo = to.substring(0, index);
            to = to.substring(index + 1);
            index = to.indexOf(',');
            targets.add(targetTo);
        }

        targets.add(to);
        return targets;
    }


    /**
     * Overwrites any send time already on the message with the value from
     * RMITimeUtils.getRmiOrLocTime, using the injected systemCommandTools.
     */
    private void setMessageSendTime(PTMessage message) {
        String sendTime = RMITimeUtils.getRmiOrLocTime(systemCommandTools);
        message.setSendTime(sendTime);
    }
}
