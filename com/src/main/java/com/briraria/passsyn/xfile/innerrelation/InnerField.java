/*
 * Parses rule expressions whose fields are written as a prefix, a colon and a slash path, and
 * classifies those fields against a form Document. getXpath, getGroupKey and getTrail cut a field
 * into its path, its parent path (the group key) and its last segment. Util_lbq.ismultilist on the
 * prefixed group path decides whether a field sits in a repeating group. That test drives
 * sortField, sortGroup and isInReason, while isRightTg and extractFields limit where sum() may
 * appear.
 */
package com.briraria.passsyn.xfile.innerrelation;

import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/**
 * 表间转换的映射关系
 * 分解表单的表达式
 *
 */
public class InnerField {
	/**
	 * 取出输入表达式中每个表达式的字段类型，分门别类
	 * @param expresses  表达式的LIST
	 * @return  映射关系分类 
	 * sig：单字段的XPATH，mul：群字段的KEY
	 */
	public static Map<String,Set<String>> sortField(List<String> expresses,Document doc){
		// The sig and mul keys are always present, possibly with empty sets. For a field
		// t:/myFields/g/x the group tested is /myFields/g. If that is a repeating group,
		// /myFields/g goes into mul; otherwise /myFields/g/x goes into sig. Repeats across
		// expressions are dropped.
		Map<String, Set<String>> fields = new HashMap<String, Set<String>>();
		Set<String> sigSet = new HashSet<String>();
		Set<String> mulSet = new HashSet<String>();
		String prefix = Util_lbq.getPrefix(doc);
		// 遍历表达式
		for(int i = 0;i < expresses.size();i++){
			String express = expresses.get(i);
			// 取出表达式中的所有字段
			List<String> list = getField(express);
			// 遍历表达式中的字段
			for(int j = 0;j < list.size();j++){
				String field = list.get(j);
				// 得到字段的标签（群表）
				String group = getXpath(getGroupKey(field));
				if(Util_lbq.ismultilist(doc, Util_lbq.addPrefix(group, prefix))){
					mulSet.add(group);
				}else{
					// 否则单字段
					sigSet.add(getXpath(field));
				}
			}	
		}
		fields.put("sig", sigSet);
		fields.put("mul", mulSet);
		return fields;
	}
	
	/**
	 * 找到所有有单群类型字段的表达式
	 * @param kinds	映射类型
	 * @param key	映射的字段key
	 * @param expresses  表达式集
	 * @return
	 */
	static List<String> getExpress(String kinds,String key,List<String> expresses){
		// 结果集存储
		List<String> expresses1 = new ArrayList<String>();
		// kinds is not read. Each expression is added at most once, in input order.
		for(int i = 0;i < expresses.size();i++){
			String express = expresses.get(i);
			// 取出该条表达式所有的字段
			List<String> list = getField(express);
			for(int j = 0;j < list.size();j++){
				// 按整段路径匹配，key 不匹配名字更长的字段或群（如 tax 与 taxRate）
				if((list.get(j)+"/").contains(key+"/")){
					// 找到了
					expresses1.add(express);
					break;
				}
			}
		}
		return expresses1;
	}
	/**
	 * 分解单群表达式
	 * @param kinds		单群类型 sig mul
	 * @param key		群的名称（key）
	 * @param express1	含有key的表达式
	 * @param doc		整个数的DOM
	 * @return
	 */
	static FieldGroup sortGroup(String kinds,String key,List<String> express1,Document doc){
		// Fields from all the expressions are merged into a set first, so each distinct field is
		// classified once, in no defined order. For mul, a field is local when its parent group
		// equals key, an outside group field when its parent is another repeating group, and an
		// outside single field otherwise. For any other kind, a field is local only when its own
		// path equals key. Example: key /myFields/group/group1 with kind mul makes
		// t:/myFields/group/group1/数量 local if that group repeats in doc, and id becomes
		// msoxd_group1.
		FieldGroup fg = new FieldGroup();
		String prefix = Util_lbq.getPrefix(doc);
		String kind;
		String id;
		kind = kinds;
		List<LocalEle> localer = new ArrayList<LocalEle>();
		List<MulOutlander> muloutlander = new ArrayList<MulOutlander>();
		List<SigOutlander> sigoutlander = new ArrayList<SigOutlander>();
		Set<String> xpaths = new HashSet<String>();
		// 遍历所有的表达式
		for(int i =0;i < express1.size();i++){
			String express = express1.get(i);
			// 取出一个表达式中所有的字段id
			List<String> list = getField(express);
			// 遍历所有的字段
			for(int j = 0; j< list.size();j++){
				// 取出字段id
				String xpath = list.get(j);
				xpaths.add(xpath);
			}
		}
		// 字段放入list中
		List<String> xpathlist = new ArrayList<String>();
		xpathlist.addAll(xpaths);
		if(kind.equals("mul")){
			id = "msoxd_"+getTrail(key);
			for(int i = 0;i < xpathlist.size();i++){
				String xpath = getXpath(getGroupKey(xpathlist.get(i)));
				if(Util_lbq.ismultilist(doc, Util_lbq.addPrefix(xpath, prefix))){
					// 群表
					if(xpath.equals(key)){
						// 是这个表的
						LocalEle localele = new LocalEle();
						// born keeps the raw field, derive the prefixed path, head the group path,
						// and trail the last segment of derive.
						localele.setBorn(xpathlist.get(i));
						// 增加前缀
						localele.setDerive(Util_lbq.addPrefix(getXpath(xpathlist.get(i)), prefix));
						localele.setHead(xpath);
						localele.setTrail(getTrail(localele.getDerive()));
						localer.add(localele);
					}else{
						MulOutlander muloutlandele = new MulOutlander();
						muloutlandele.setBorn(xpathlist.get(i));
						muloutlandele.setDerive(Util_lbq.addPrefix(getXpath(xpathlist.get(i)), prefix));
						muloutlandele.setHead(xpath);
						muloutlander.add(muloutlandele);
					}
				}else{
					// 单个字段
					SigOutlander sigoutlandele =new SigOutlander();
					sigoutlandele.setBorn(xpathlist.get(i));
					sigoutlandele.setDerive(Util_lbq.addPrefix(getXpath(xpathlist.get(i)), prefix));
					sigoutlander.add(sigoutlandele);
				}
			}
		}else{
			id = "msoxd_"+getTrail(key);
			for(int i = 0;i < xpathlist.size();i++){
				String xpath = getXpath(xpathlist.get(i));
				if(xpath.equals(key)){
					// 找到本身的元素
					LocalEle localele = new LocalEle();
					localele.setBorn(xpathlist.get(i));
					localele.setDerive(Util_lbq.addPrefix(getXpath(xpathlist.get(i)), prefix));
					localele.setHead(getGroupKey(xpath));
					localele.setTrail(getTrail(localele.getDerive()));
					localer.add(localele);
				}else if(Util_lbq.ismultilist(doc, Util_lbq.addPrefix(getGroupKey(xpath), prefix))){
					// 外面的群表
					MulOutlander muloutlandele = new MulOutlander();
					muloutlandele.setBorn(xpathlist.get(i));
					muloutlandele.setDerive(Util_lbq.addPrefix(getXpath(xpathlist.get(i)), prefix));
					muloutlandele.setHead(getGroupKey(xpath));
					muloutlander.add(muloutlandele);
				}else{
					// 外部单元
					SigOutlander sigoutlandele =new SigOutlander();
					sigoutlandele.setBorn(xpathlist.get(i));
					sigoutlandele.setDerive(Util_lbq.addPrefix(getXpath(xpathlist.get(i)), prefix));
					sigoutlander.add(sigoutlandele);
				}
			}
		}
		fg.setId(id);
		fg.setKind(kind);
		fg.setLocaler(localer);
		fg.setMuloutlander(muloutlander);
		fg.setSigoutlander(sigoutlander);
		return fg;
	}
	
	/**
	 * 判断表间转换的转换规则，是否合法
	 * @param rules 用户定义的规则集合
	 * @param doc  整个表格的doc
	 * @return
	 */
	public static boolean isInReason(List<Rule> rules,Document doc){
		// 要求：
		// 1、最多只能转移到一个群中的某个属性或者另外一个单字段
		// 2、进行转移的时候左右两边属于同一个群
		// 3、右边可以为：单SUM函数、或者单个字段、
		// 4、右边可以为：群带上SUM函数，群可以和一个单字段合并
		// 5、右边可以为：单个字段或者多个单字段，必须满足在同一个群
		if(rules == null || rules.size() == 0)
			return false;
		// isRightTg vets every target first. Then, for a rule whose right side leaves the target's
		// group, each repeating-group field must be inside sum() and each single field must not
		// be. For a rule that stays in the target's group, no sum() is allowed. Any exception,
		// including one caused by a null extractFields result, also gives false.
		if(!isRightTg(rules))
			return false;
		try{
			// 遍历每条规则
			for(int i = 0;i<rules.size();i++){
				FieldRelation frule = (FieldRelation)rules.get(i);
				// 判断是否在同一个群中
				if(!isInSomGp(frule)){
					// 不在同一个群中
					// 右边元素的类型映射
					Map<String,String> eles = extractFields(frule.getExpress());
					List<String> elekeylist = new ArrayList<String>();
					elekeylist.addAll(eles.keySet());
					String prefix = Util_lbq.getPrefix(doc);
					// 遍历每个元素，查看是怎么属性
					for(int j = 0;j < elekeylist.size();j++){
						String s = elekeylist.get(j);
						// 获得每个字段的group
						String xpath = expressGroup(Util_lbq.addPrefix(s, prefix));
						if(Util_lbq.ismultilist(doc, xpath)){
							// 群字段，应该为SUM函数映射
							if(!eles.get(s).equals("sum"))
								return false;
						}else{
							// 单字段，但是如果存在SUM函数映射
							// 违反规则
							if(eles.get(s).equals("sum"))
								return false;
						}
					}
				}else{
					//在同一个群中
					// 但是，存在了SUM函数
					List<String> list = new ArrayList<String>();
					list.addAll(extractFields(frule.getExpress()).values());
					if(list.contains("sum"))
						return false;
				}
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	/**
	 * 得到规则中所有的字段
	 * @param express 表达式
	 * @return 字段的list
	 */
	private static List<String> getField(String express) {
		// The first field comes from the whole string through Util_lbq.totalSubString. After each
		// ':' the text is cut two characters past it, and another field is taken while a ':'
		// remains. This gives one field per ':' in order, repeats kept; a string without ':' still
		// yields one.
		List<String> eles = new ArrayList<String>();
		eles.add(Util_lbq.totalSubString(':', express));
		int j = express.indexOf(':');
		while(j != -1){
			express = express.substring(j+2);
			if(express.indexOf(':') != -1){
				eles.add(Util_lbq.totalSubString(':', express));
			}
			j = express.indexOf(':');
		}
		return eles;
	}

	/**
	 * 提取右边表达式中单字段的映射形式
	 * @param express 右边的表达式
	 * @return 提取出每个单字段和其映射关系，
	 */
	static Map<String,String> extractFields(String express){
		// sum( calls are read from last to first on a copy with spaces removed. Each argument is
		// the text between its '(' and the next ')'. A call with no ')' is skipped but still cut
		// off. Fields equal to an argument map to sum, and the rest map to an empty string. The
		// method returns null when the count of sum-marked fields differs from the count of calls,
		// e.g. sum(t:/a/b)+sum(t:/a/b) gives one key for two calls.
		Map<String,String> fieldeles = new HashMap<String,String>();
		String s = express;
		List<String> eles = new ArrayList<String>();
		List<String> sums =new ArrayList<String>();
		eles = getField(express);
		// 去除所有其中表达中的空格
		s = s.replaceAll(" ", "");
		int i = s.lastIndexOf("sum(");
		while(i != -1){
			int start,end;
			start = i+ 3;
			end = s.indexOf(')', start);
			String sumArg = "";
			if(end != -1){
				sumArg = s.substring(start+1,end);
				sums.add(sumArg);
				}
			s = s.substring(0,i);
			i = s.lastIndexOf("sum(");
		}
		// 每个sum作用的字段
		for(int j = 0;j < sums.size();j++){
			String sum = sums.get(j);
			for(int k = 0;k < eles.size();k++){
				if(eles.get(k).equals(sum)){
					fieldeles.put(eles.get(k),"sum");
				}
			}
		}
		// key集合
		Set<String> elekeys = fieldeles.keySet();
		List<String> elekeystrs = new ArrayList<String>();
		elekeystrs.addAll(elekeys);
		// key的数量不对
		// 有sum的参数不是表达式中的字段
		// 说明存在了非法的输入
		if(elekeystrs.size() != sums.size())
			return null;
		for(int j = 0;j < eles.size();j++){
			String ele = eles.get(j);
			if(!elekeystrs.contains(ele))
				fieldeles.put(ele, "");
		}
		return fieldeles;
	}
	
	/**
	 * 判断转入是否为分解表单可用的映射
	 * 
	 * @param rules   映射规则
	 */	
	private static boolean isRightTg(List<Rule> rules){
		// 判断是否是正确的目标转入
		// 目标只能是单个字段，且不能带SUM函数
		boolean flag = false;
		// Each target must parse to exactly one field that equals the whole target string and is
		// not sum-marked. So sum(...), arithmetic or two fields return false at once. An empty
		// list returns true.
		for(int i = 0;i< rules.size();i++){
			flag = false;
			FieldRelation frule = (FieldRelation)rules.get(i);
			// 得到左边的目标
			String target = frule.getTarget();
			// 取出目标中存在的字段以及对应的映射类型
			Map<String  ,String> targets = extractFields(target);
			// sum 的参数不是单个字段时为 null，目标不合法
			if(targets == null)
				return false;
			Set<String> keys = targets.keySet();
			if(keys.size() > 1)
				// key有多个，不允许
				return false;
			if(keys.contains(target)){
				// 目标本身是字段
				if(!targets.get(target).equals("sum"))
					flag = true;
			}
			if(!flag){
				// 目标不是单个字段、不允许
				return false;
			}
		}
		return true;
	}

	/**
	 * 左右两边的字段是否同一个群
	 * @param  rule 规则
	 * @return 是否在同一群中
	 */
	static boolean isInSomGp(Rule rule){
		// True when every right-side field has the target's group key; for example, t:/f/g/a and
		// t:/f/g/b share /f/g. The String overload below runs the same test.
		FieldRelation fieldRelation = (FieldRelation)rule;
		String target = fieldRelation.getTarget();
		String express = fieldRelation.getExpress();
		String targetg = expressGroup(target);
		List<String> eles = getField(express);
		for(int i =0;i < eles.size();i++){
			if(!(expressGroup(eles.get(i))).equals(targetg))
				return false;
		}
		return true;
	}
	
	/**
	 * 左边右边的字段是否是同一群字段
	 * @param target 目标字段
	 * @param express 源表达式
	 * @return 结果
	 */
	static boolean isInSomGp(String target,String express){
		String targetg = expressGroup(target);
		List<String> eles = getField(express);
		for(int i =0;i < eles.size();i++){
			if(!(expressGroup(eles.get(i))).equals(targetg)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 字段的groupkey
	 * @param ele 字段名
	 * @return groupkey
	 */
	private static String expressGroup(String ele){
		// On any exception the trace is printed and the input itself serves as its group.
		try{
			return getGroupKey(getXpath(ele));
		}catch(Exception e){
			e.printStackTrace();
			return ele;
		}
	}
	/**
	 * 
	 * @param xpath 冒号分割的字段
	 * @return XPATH
	 */
	static String getXpath(String xpath){
		// Cuts up to the first ':', e.g. t:/myFields/a → /myFields/a. Text without ':' is returned
		// unchanged.
		int colon = xpath.indexOf(':');
		if(colon != -1){
			xpath = xpath.substring(colon+1);
		}
		return xpath;
	}
	
	/**
	 * 
	 * @param xpath XPATH
	 * @return groupkey
	 */
	static String getGroupKey(String xpath){
		// /myFields/g/x → /myFields/g. A string without '/' is its own group key.
		int slash = xpath.lastIndexOf('/');
		if(slash != -1){
			return xpath.substring(0,slash);
		}else{
			return xpath;
		}
	}
	/**
	 * 
	 * @param xpath XPATH
	 * @return 最后一个'/'之后的部分
	 */
	static String getTrail( String xpath){
		int slash = xpath.lastIndexOf('/');
		if(slash != -1){
			return xpath.substring(slash+1);
		}else{
			return xpath;
		}
	}
	public static void main(String[] args) {
		// Sample expressions in the prefixed-path form; only ex2 is passed to extractFields.
		List<String> expresses = new ArrayList<String>();
		String ex1 = "t:/myFields/group/group1/数量*t:/myFields/group/group1/单价";
		String ex2 = "sum(t:/myFields/group/group1/价格)*(1+t:/myFields/增值/个人增值税)";
		String ex3 = "sum(t:/myFields/group/group1/数量)";
		expresses.add(ex1);
		expresses.add(ex2);
		expresses.add(ex3);
		Map<String,String>  map = extractFields(ex2);
		
	}
}
