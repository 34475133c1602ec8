/*
 * Builds one message with a malformed to field, runs a local copy of the validation on it and
 * prints what it throws. The check trims to, and only when a comma remains does it ask the
 * splitter for pieces, stopping at the first blank one.
 */
package com.briraria.xflow.message.node.tool.test;

import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;

import java.util.ArrayList;
import java.util.List;

/**
 * Hand-run main-method check of the validation rules, printing the resulting exception.
 */
public class MessageValidTest {
     public static void main(String [] args) {
	     System.out.println(System.getProperty("java.class.path"));
         PTMessage message = new PTMessage();
         // The raw list boxes 3 and the cast unboxes it, so a is 3 and the catch prints est3
         // before the exception.
         List list = new ArrayList();
         list.add(3);
         int a = (Integer) list.get(0);
	     // A leading comma and a blank last target. After trimming, the split gives "", "e", "",
	     // so only the "to format" error is reported.
	     message.setTo(",e, ");
	     message.setCategory("s");
	     // from is set to a non-blank value, so the extra from rule adds no entry here.
	     message.setFrom("s");
	     MessageValidTest test = new MessageValidTest();
	     try{
             // Expected to throw; the catch prints the numbered error text.
             test.massageValidCheck(message);
	     }catch(Exception e){
            System.out.println("est" + a);
            System.out.println(e);
	     }
     }
	
     /**
      * The same rules as MessageToolImpl plus a required, non-blank from. Errors accumulate into
      * one numbered text, numbered in check order.
      */
     private void massageValidCheck(PTMessage message) throws MessagingException {
        MessagingException messageExp = null;
        String errorInfo = "";
        int id = 1;
        if(message == null) {
            errorInfo += "\n" + (id++) + ".消息不能为null";
            throw new MessagingException(errorInfo);
        }
        String to = message.getTo();
        String from = message.getFrom();
        String category = message.getCategory();
        // All null checks run before any blank check, so a message missing both to and from gets
        // entries 1 and 2; the blank checks skip nulls and never report a field twice.
        if(to == null)
            errorInfo += "\n" + (id++) + ".消息中的to不能为null";
        if(from == null)
            errorInfo += "\n" + (id++) + ".消息中的from不能为null";
        if(category == null)
            errorInfo += "\n" + (id++) + ".消息中的category不能为null";
        if(to != null) {
            to = to.trim();
            if(to.equals(""))
                errorInfo += "\n" + (id++) + ".消息中的to不能为空";
        }
        if(from != null) {
            from = from.trim();
            if(from.equals(""))
                errorInfo += "\n" + (id++) + ".消息中的from不能为空";
        }
        if(category != null) {
            category = category.trim();
            if(category.equals(""))
                errorInfo += "\n" + (id++) + ".消息中的category不能为空";
        }

        // Only a trimmed to that still holds a comma is split, so a single target such as "a"
        // never reaches the splitter.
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
     * Always returns at least one piece, keeping empty ones: "a,,b" gives "a", "", "b".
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

        // The rest after the last comma is added even when empty, which is how a trailing comma
        // shows up as a blank target.
        targets.add(to);
        return targets;
    }
    
}
