/*
 * Turns dynamic conditions from the form field syntax into SQL for an in-memory HSQLDB and checks
 * TableTransform copying rows under such a condition.
 */
package com.briraria.passsyn.xfile.complextransform1;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** 动态条件译成 HSQLDB 的条件：表名和列名前加 _，== 为 =，&& 为 and，|| 为 or，xpath 取最后一段；按条件在库中转换表 */
public class DynamicConditionTest {

	private static String translate(String expression) {
		Condition condition = new Condition();
		condition.setExpression(expression);
		// Runs Util_lbq.diposeDynamicCon, then LeachTableInfo.DisposeDynamic, and reads the
		// expression of the first condition in the result.
		return LeachTableInfo.DisposeDynamic(Util_lbq.diposeDynamicCon(Collections.singletonList(condition))).get(0).getExpression();
	}

	@Test
	public void operatorsAndNamesAreTranslated() {
		assertEquals("_ord._qty=3", translate("ord:[qty]==3"));
		// Logical operators get two spaces on each side: ' && ' becomes '  and  ' and ' || '
		// becomes '  or  '; string literals keep their quotes.
		assertEquals("_ord._qty>2  and  _cust._city='北京'  or  _ord._buyer!='王'",
				translate("ord:[qty]>2 && cust:[city]=='北京' || ord:[buyer]!='王'"));
		// Only the last step of an XPath is kept: /myFields/rows/row/qty becomes _qty.
		assertEquals("_ord._qty<=1", translate("ord:/myFields/rows/row/qty<=1"));
	}

	/** 表 ord 一行 qty=3，按条件转换到 bill */
	private static TableInfo transform(String expression) {
		ColumnDef qty = new ColumnDef();
		qty.setName("qty");
		qty.setType("int");
		Map<String, ColumnDef> defs = new HashMap<String, ColumnDef>();
		defs.put("qty", qty);
		TableInfo ord = new TableInfo("ord", defs);
		// Values are given as strings, even for the int column.
		ord.insertRow(Collections.singletonMap("qty", "3"));
		Condition condition = new Condition();
		condition.setExpression(expression);
		// bill reuses the qty definition, and the FieldRelation fills bill:[qty] from ord:[qty].
		return TableTransform.transform(asList(ord), new TableInfo("bill", defs),
				Collections.<Rule>singletonList(new FieldRelation("bill:[qty]", "ord:[qty]")), asList(condition));
	}

	private static int openSessions() throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:aname", "sa", "");
		try {
			// Counts the sessions of in-memory database aname, including this query's own session,
			// which is closed before returning.
			ResultSet rs = connection.createStatement().executeQuery("select count(*) from information_schema.system_sessions");
			rs.next();
			return rs.getInt(1);
		} finally {
			connection.close();
		}
	}

	/** 转换完关闭它的连接 */
	@Test
	public void transformClosesItsConnection() throws Exception {
		int before = openSessions();
		assertEquals(asList(Collections.singletonMap("qty", "3")), transform("ord:[qty]>2").getDatas());
		// A connection left open by the transform would raise the count.
		assertEquals(before, openSessions());
	}

	/** 条件中的字段表里没有，库执行不了：转换报错，不把空表当结果交回 */
	@Test(expected = RuntimeException.class)
	public void conditionTheDatabaseCannotRunFailsTheTransform() {
		// price is not a column of ord, so the generated SQL cannot run.
		transform("ord:[price]>2");
	}
}
