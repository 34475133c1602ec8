package com.briraria.passsyn.xfile.complextransform1;

import static org.junit.Assert.assertEquals;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.Collections;

import org.junit.Test;

/** 动态条件译成 HSQLDB 的条件：表名和列名前加 _，== 为 =，&& 为 and，|| 为 or，xpath 取最后一段 */
public class DynamicConditionTest {

	private static String translate(String expression) {
		Condition condition = new Condition();
		condition.setExpression(expression);
		return LeachTableInfo.DisposeDynamic(Util_lbq.diposeDynamicCon(Collections.singletonList(condition))).get(0).getExpression();
	}

	@Test
	public void operatorsAndNamesAreTranslated() {
		assertEquals("_ord._qty=3", translate("ord:[qty]==3"));
		assertEquals("_ord._qty>2  and  _cust._city='北京'  or  _ord._buyer!='王'",
				translate("ord:[qty]>2 && cust:[city]=='北京' || ord:[buyer]!='王'"));
		assertEquals("_ord._qty<=1", translate("ord:/myFields/rows/row/qty<=1"));
	}
}
