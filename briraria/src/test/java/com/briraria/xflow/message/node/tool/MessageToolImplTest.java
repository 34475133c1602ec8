/*
 * Sends messages with missing, blank or malformed to and category values through sendMessage and
 * compares the exact rejection text.
 */
package com.briraria.xflow.message.node.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.briraria.passsyn.common.message.PTMessage;
import com.briraria.passsyn.common.message.exception.MessagingException;

import org.junit.Test;

/** sendMessage 的检查，不合格的消息给出编号的错误说明，不盖时间也不发送 */
public class MessageToolImplTest {

	private String rejection(String to, String category) {
		PTMessage message = new PTMessage("x");
		// A null argument leaves that field unset, which is how the null cases are built.
		if (to != null) message.setTo(to);
		if (category != null) message.setCategory(category);
		try {
			new MessageToolImpl().sendMessage(message);
			// fail throws an AssertionError, not a MessagingException, so an accepted message
			// fails the test rather than being caught below.
			fail("accepted to=" + to);
		} catch (MessagingException e) {
			// 发送前先盖发送时间，时间仍为空即没有发送
			assertNull(message.getSendTime());
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void blankOrMalformedToIsRejected() {
		// A to of only spaces is reported as empty, not malformed.
		assertEquals("\n1.消息中的to不能为空", rejection("  ", "data"));
		// Both an empty entry between commas and a trailing comma count as malformed.
		assertEquals("\n1.消息中的to格式非法", rejection("N0002,,N0003", "data"));
		assertEquals("\n1.消息中的to格式非法", rejection("N0002,", "data"));
		// Errors are listed in order, to before category, each after a newline.
		assertEquals("\n1.消息中的to不能为null\n2.消息中的category不能为null", rejection(null, null));
		assertEquals("\n1.消息中的to不能为空\n2.消息中的category不能为空", rejection("", " "));
	}
}
