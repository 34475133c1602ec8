/*
 * Generates InfoPath form script for rules that compute one form field from an expression over
 * other fields, and edits the form's manifest and views to match. innerField drives the run:
 * standardWant turns field names into template XPaths, the rules are checked, targets are locked
 * in every view, script.js is created or cut back at its marker, and autoProduct fills a copy of
 * the replacePart.js text per field group through sigJS or mulJS before commonScript.js is
 * appended. One manifest Document is shared through these steps and written only at the end, after
 * addField has registered one domEventHandler per group. clearAll and rollback take the script and
 * handlers back out.
 */
package com.briraria.passsyn.xfile.innerrelation;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.FieldRelation;
import com.briraria.passsyn.xfile.Rule;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class AutoProduct {


	/**
	 * Rewrites each rule so that every prefix:[name] reference in its expression and target
	 * becomes the path of the named element in the template; the text before the bracket, such as
	 * the prefix and colon, stays. New FieldRelation objects are returned and the caller's rules
	 * are not changed. Every entry is cast to FieldRelation, so each Rule passed in must be one.
	 */
	private static List<Rule> standardWant(List<Rule> srcautoRule,
			Document tempDoc) {
		List<Rule> standardRule = new ArrayList<Rule>();
		String prefix = tempDoc.getRootElement().getNamespacePrefix();
		Map<String, String> map = new HashMap<String, String>();
		for(int i=0;i<srcautoRule.size();i++){
			FieldRelation fr = (FieldRelation)srcautoRule.get(i);
			String express = fr.getExpress();
			String target = fr.getTarget();
			List<String> list = getField(express);
			for(int j = 0;j<list.size();j++){
				String name = list.get(j);
				String xpath = getPathByName(name, tempDoc);
				xpath = Dom4jUtil.unPrefixXpath(xpath);
				// String.replace swaps every occurrence, and getField lists each name once, so a
				// name used twice in one expression is rewritten in a single step.
				express = express.replace("["+name+"]", xpath);
			}
			list = getField(target);
			for(int j = 0;j<list.size();j++){
				String name = list.get(j);
				String xpath = getPathByName(name, tempDoc);
				xpath = Dom4jUtil.unPrefixXpath(xpath);
				target = target.replace("["+name+"]", xpath);
			}
			fr = new FieldRelation(target, express);
			standardRule.add(fr);
		}
		return standardRule;
	}

	/**
	 * Selects the first element below any element of the template whose name is the given one
	 * qualified with the root's namespace prefix, and returns its absolute path. The name must
	 * match an element there, as the path is read straight off the result.
	 */
	static String getPathByName(String name,
			Document tempDoc) {
		String prefix = tempDoc.getRootElement().getNamespacePrefix();
		Element elE = (Element)tempDoc.selectSingleNode("//*/"+Util_lbq.addPrefix(name,prefix));
		return elE.getPath();
	}

	/**
	 * Collects the distinct names written as :[name], each taken up to the first ']' after its
	 * ':['; the text is then cut just past ':[' so the next search starts there. For
	 * "sum(my:[a])*my:[b]+my:[a]" the result holds a and b once each, in HashSet order; text
	 * without ':[' gives an empty list.
	 */
	static List<String> getField(String express) {
		Set<String> eles = new HashSet<String>();
		String ele = "";
		int start = express.indexOf(":[");
		while(start!=-1){
			if(start!=-1){
				ele = express.substring(start+2,express.indexOf(']', start+2));
			}
			eles.add(ele);
			express = express.substring(start+2);
			start = express.indexOf(":[");
		}
		List<String> inEles = new ArrayList<String>();
		inEles.addAll(eles);
		return inEles;
	}

	/**
	 * Deletes script.js under path/infopath and removes its file entry, the xsf:scripts block and
	 * the domEventHandlers block from manifest.xsf, writes the manifest, then passes each view it
	 * lists through Util_lbq.delTextReadOnly and writes that view back.
	 */
	public static void clearAll(String path) {
		Document doc = Dom4jUtil.readDocument(path+"/infopath/manifest.xsf");
		File scriptfile = new File(path+"/infopath/script.js");
		if(scriptfile.exists()){
			scriptfile.delete();
		}
		List list = doc.selectNodes("/xsf:xDocumentClass/xsf:package/xsf:files/xsf:file");
		for(int i=0;list!=null&&i<list.size();i++){
			Element ele = (Element) list.get(i);
			String name = ele.attributeValue("name");
			if(name!=null&&name.equals("script.js")){
				ele.getParent().remove(ele);
			}
		}
		Element ele = (Element) doc.selectSingleNode("/xsf:xDocumentClass/xsf:scripts");
		if(ele!=null){
			ele.getParent().remove(ele);
		}
		Element handlerEle = (Element)doc.selectSingleNode("/xsf:xDocumentClass/xsf:domEventHandlers");
		if(handlerEle!=null){
			handlerEle.getParent().remove(handlerEle);
		}
		Dom4jUtil.writerXML(doc, path+"/infopath/manifest.xsf");
		List<String> views = Dom4jUtil.getViewFilesName(doc);
		for(int i=0;views!=null&&i<views.size();i++){
			String viewpath = path+"/infopath/"+views.get(i);
			Document viewDoc = Dom4jUtil.readDocument(viewpath);
			Util_lbq.delTextReadOnly(viewDoc);
			Dom4jUtil.writerXML(viewDoc, viewpath);
		}

	}

	/**
	 * True only when every rule passes RuleCheck.isRightInnerFieldRelation against the given
	 * document; a null entry is checked as an empty expression and target. A null or empty list
	 * passes, since the loop never runs.
	 */
	private static boolean isRightRules(List<Rule> srcautoRule, Document doc) {
		for(int i=0;srcautoRule!=null&&i<srcautoRule.size();i++){
			FieldRelation fr = (FieldRelation)srcautoRule.get(i);
			String express = "",target = "";
			if(fr!=null){
				express = fr.getExpress();
				target = fr.getTarget();
			}
			boolean flag = RuleCheck.isRightInnerFieldRelation(express, target, doc);
			if(!flag)return false;
		}
		return true;
	}
	//判断填入的关系式是否标准
		private static boolean isFieldRules(List<Rule> srcautoRule, Document doc) {
			// The prefix for RuleCheck.elicitEle is the first rule's target up to its first ':';
			// with no ':' the substring call throws and the prefix falls back to the empty string.
			// Each rule is then checked against the elements found, stopping at the first failure.
			FieldRelation fR = (FieldRelation)srcautoRule.get(0);
			String prefix = fR.getTarget();
			try{
				prefix = prefix.substring(0, prefix.indexOf(':'));
			}catch(Exception e){
				prefix="";
			}
			List<String> eles = RuleCheck.elicitEle(doc,prefix);
			for(int i=0;srcautoRule!=null&&i<srcautoRule.size();i++){
				FieldRelation fr = (FieldRelation)srcautoRule.get(i);
				boolean flag = RuleCheck.isRightRule(eles, fr);
				if(!flag)return false;
			}
			return true;
		}

	/**
	 * filespath is the folder whose infopath subfolder holds the form files, and scriptspath the
	 * folder with replacePart.js and commonScript.js. Rules pass through Util_lbq.disposeRule
	 * first, and an empty result ends the call with nothing changed. When InnerField.isInReason or
	 * isRightRules fails, a message is printed and no file is touched.
	 */
	public static void innerField(List<Rule> srcautoRule,String filespath,String scriptspath){
		srcautoRule = Util_lbq.disposeRule(srcautoRule);
		if(srcautoRule==null||srcautoRule.size()==0)return;
		Document template = Dom4jUtil.readDocument(filespath+"/infopath/template.xml");
		//标准化填入的规则
		srcautoRule = standardWant(srcautoRule,template);
		System.out.println("填入的表单内关系为：");
		for(int i=0;i<srcautoRule.size();i++){
			System.out.println(srcautoRule.get(i).getTarget()+"="+srcautoRule.get(i).getExpress());
		}
		List<Rule> autoRule = new ArrayList<Rule>();
		//排除一方表达式、一方目标为空的关系式
		for(int i=0;i<srcautoRule.size();i++){
			FieldRelation fr = (FieldRelation)srcautoRule.get(i);
			if(fr.getExpress()==null||fr.getExpress().equals(""))continue;
			if(fr.getTarget()==null||fr.getTarget().equals(""))continue;
			autoRule.add(fr);
		}
		// This manifest is the one outputScriptfile and autoProduct edit and that is written at
		// the end; targetReadOnly reads its own copy only to find the views.
		Document doc = Dom4jUtil.readDocument(filespath+"/infopath/manifest.xsf");
		File scriptfile = new File(filespath+"/infopath/script.js");


		//判断字段逻辑是否合理
		boolean inReason = InnerField.isInReason(autoRule,doc);
		if(inReason){
	    	   //判断规则是否标准
	    	   boolean isRightRules = isRightRules(autoRule,template);
	    	   if(isRightRules){
	    		   //将用户所填的目标字段设为只读状态
	    		   targetReadOnly(autoRule,filespath);
	    		   // The header is written only when script.js is missing or the manifest does not
	    		   // list it; outputScriptfile truncates the file, so whatever it held is lost in
	    		   // that case.
	    		   if((!scriptfile.exists())||(!isContainScript(doc))){
	    			   //输出script文件头(utf8格式)并登记到manifest
	    			   outputScriptfile(scriptfile,template,doc);
	    		   }
	    		   // Everything from the //${cut} marker on is dropped before the new code is
	    		   // appended, so earlier generated code is replaced only when it sits after that
	    		   // marker; with no marker the new code lands after the old.
	    		   clearScript(scriptfile);
	    		   File repfile = new File(scriptspath+"/replacePart.js");
	    		   File comfile = new File(scriptspath+"/commonScript.js");
	    		   // autoProduct also adds the domEventHandlers to doc, which is why the manifest
	    		   // is written only after it returns.
	    		   String script = autoProduct(autoRule,doc,repfile,scriptfile);
	    		   appendScript(scriptfile,script);
	    		   script = Util_lbq.fileToString(comfile);
	    		   appendScript(scriptfile, script);
	    		   Dom4jUtil.writerXML(doc, filespath+"/infopath/manifest.xsf");
	    	   }else{
	    		   System.out.println("规则不合标准");
	    		   return;
	    	   }
	       }else{
	    	   System.out.println("规则不合标准");
	    	   return;
	       }
		
	}

	/**
	 * Maps each expression to its target, lets InnerField.sortField split the fields into the
	 * "sig" and "mul" sets, and for each key groups the expressions that use it with
	 * InnerField.sortGroup. Each group's code is a filled copy of the replacePart.js text; single
	 * groups' code comes first, repeating groups' after.
	 */
	private static String autoProduct(List<Rule> autoRule,Document doc,File repfile,File scriptfile){
		List<String> expresses = new ArrayList<String>();

		// Keyed by expression text, so when two rules share an expression the later rule's target
		// is the one every group sees. The driver is the target's XPath qualified with the
		// manifest's prefix.
		Map <String,TargetObject> map = new HashMap<String,TargetObject>();
	    String prefix = Util_lbq.getPrefix(doc);
		String scriptStr = "";
		for(int i=0;i<autoRule.size();i++){
			FieldRelation fr =(FieldRelation) autoRule.get(i);
			expresses.add(fr.getExpress());
			TargetObject tg = new TargetObject();
			tg.setBorn(fr.getTarget());
			tg.setDriver(Util_lbq.addPrefix(InnerField.getXpath(fr.getTarget()),prefix));
			map.put(fr.getExpress(), tg);
		}
		Map<String,Set<String>> fields = InnerField.sortField(expresses,doc);
		Set<String> sigfields = fields.get("sig");
		Set<String> mulfields = fields.get("mul");
		List<String> sigfieldlist = new ArrayList<String>();
		sigfieldlist.addAll(sigfields);
		List<String> mulfieldlist = new ArrayList<String>();
		mulfieldlist.addAll(mulfields);
		List<FieldGroup> fglist = new ArrayList<FieldGroup>();
		for(int i=0;i<sigfieldlist.size();i++){
			String key = sigfieldlist.get(i);
			String kinds = "sig";
			List<String> express1 = InnerField.getExpress(kinds,key,expresses);
			FieldGroup fg = InnerField.sortGroup(kinds,key,express1,doc);
			String fileStr = Util_lbq.fileToString(repfile);
			fileStr = sigJS(fileStr,fg,express1,map);
			scriptStr = scriptStr + fileStr;
			fglist.add(fg);
		}

		for(int i=0;i<mulfieldlist.size();i++){
			String key = mulfieldlist.get(i);
			String kinds = "mul";
			List<String> express1 = InnerField.getExpress(kinds,key,expresses);
			FieldGroup fg = InnerField.sortGroup(kinds,key,express1,doc);
			String fileStr = Util_lbq.fileToString(repfile);
			fileStr = mulJS(fileStr,fg,express1,map);
			scriptStr = scriptStr + fileStr;
			fglist.add(fg);
		}
		
		//最后加入事件代码
		
		addField(fglist,doc);
		
		// addField, called just before, has registered one handler per group in doc, in the same
		// order in which the groups' code was produced.
		return scriptStr;
	}


	/**
	 * Fills the text for a repeating group in two parts. The first runs on the changed row
	 * (oEvent.Site): it reads the local fields' values and computes rules whose target
	 * InnerField.isInSomGp puts in the same group. The second works through xmlDom for the other
	 * rules: locals and repeating outside fields become node sets, single outside fields typed
	 * values. Each part renames field names in rules and targets to list slots and ends in
	 * setRoundedValue calls. The group must have at least one local.
	 */
	private static String mulJS(String fileStr,FieldGroup fg,List<String> express1,Map<String,TargetObject> map){

			fileStr = fileStr.replace("${fieldname}", fg.getId());
			Map<String,String> expressionMap = new HashMap<String,String>();
			Map<String,String> expressionMap2 = new HashMap<String,String>();
			List<String> mulrules = new ArrayList<String>();
			List<String> rules = new ArrayList<String>();
			List<TargetObject> multarget = new ArrayList<TargetObject>();
			List<TargetObject> sigtarget = new ArrayList<TargetObject>();
			List<LocalEle> localer = fg.getLocaler();
			List<MulOutlander> muloutlander = fg.getMuloutlander();
			List<SigOutlander> sigoutlander = fg.getSigoutlander();
			String s = "";
			// Builds the guard: one inequality per local trail, then one for the trail of the
			// group key of the first local's derive. Only the first line lacks the leading tabs
			// and &&, so it has to open the condition in the template.
			for(int i=0;i<localer.size();i++){
				LocalEle localEle = localer.get(i);
				if(i==0){
					s = s +"strChangedNode != \""+localEle.getTrail()+"\"\n";
				}else{
					s = s + "		"+"&&strChangedNode != \""+localEle.getTrail()+"\"\n		";
				}
			}
			s = s + "		"+"&&strChangedNode != \""+InnerField.getTrail(InnerField.getGroupKey(localer.get(0).getDerive()))+"\"\n		";
			fileStr = fileStr.replace("${strChangedNode}", s);

			int n1 = localer.size();   //本域条件形成的个数  剩下部分则为对表达式的改变
			int n3 = 0;
			for(int i=0;i<express1.size();i++){
				String express = express1.get(i);
				// 本组用副本，替换目标名时不改 map 中各组共用的对象
				TargetObject tg = new TargetObject();
				tg.setBorn(map.get(express).getBorn());
				tg.setDriver(map.get(express).getDriver());
				String target = map.get(express).getBorn();
				// Same-group rules and their targets go to mulrules and multarget, the rest to
				// rules and sigtarget; each pair is filled in one step, so index i of a rule list
				// always matches index i of its target list.
				if(InnerField.isInSomGp(target,express)){
					mulrules.add(express);
					multarget.add(tg);
					n3++;
				}else{
					rules.add(express);
					sigtarget.add(tg);
				}
			}
			fileStr = fileStr.replace("${number1}", n1+"");
			fileStr = fileStr.replace("${number3}",n3+"");
			s = "";
			//填入objectList1
			for(int i=0;i<n1;i++){
				LocalEle localEle = localer.get(i);
				// Local i is read as a typed value from the changed row, and its name maps to
				// objectList1[i]; with locals price and qty, a rule price*qty becomes
				// objectList1[0]*objectList1[1].
				s = s+"objectList1["+i+"]=getNodeTypedValue(oEvent.Site.selectSingleNode(\""+localEle.getTrail()+"\"),0,true);"+"\n	";
				expressionMap.put(localEle.getBorn(), new StringBuilder("objectList1[").append(i).append("]").toString());
			}
			fileStr = fileStr.replace("${setObjectList1}", s);
			s = "";
			//填入objectList3
			for(int i=0;i<n3;i++){
				TargetObject tg = multarget.get(i);
				// Target i is the node at its trail in the changed row, while its name in the rule
				// text maps to objectList4[i]; the two slots meet again in the setRoundedValue
				// call for index i.
				s = s +"objectList3["+i+"]=oEvent.Site.selectSingleNode(\""+InnerField.getTrail(tg.getDriver())+"\");"+"\n	";
				expressionMap2.put(tg.getBorn(), new StringBuilder("objectList4[").append(i).append("]").toString());
			}
			fileStr = fileStr.replace("${setObjectList3}", s);
			//填入objectList4

			String[] keys = expressionMap.keySet().toArray(new String[0]);
			// 长名先替换，免得短名截断长名（如 tax 与 taxRate）
			Arrays.sort(keys, (a, b) -> b.length() - a.length());
			s = "";
			for (int i = 0; i < keys.length; i++) {	//替换规则内的域名
				String key = keys[i];
				String relation = expressionMap.get(key);

				for(int j=0;j<n3;j++){
					String mulrule = mulrules.get(j);
					mulrule = mulrule.replace(key, relation);
					// Removing and re-adding at index j replaces the rule in place, which keeps
					// mulrules aligned with multarget.
					mulrules.remove(j);
					mulrules.add(j,mulrule);
				}
			}


			String[] keys2 = expressionMap2.keySet().toArray(new String[0]);
			Arrays.sort(keys2, (a, b) -> b.length() - a.length());
			for (int i = 0; i < keys2.length; i++) {	//替换目标内的域名
				String key = keys2[i];
				String relation = expressionMap2.get(key);

				for(int j=0;j<n3;j++){
					TargetObject tg = multarget.get(j);
					String target = tg.getBorn();
					target = target.replace(key, relation);
					// tg 是本组的副本，改它不影响其他组
					tg.setBorn(target);
					multarget.remove(j);
					multarget.add(j, tg);
				}
			}

			// Line i pairs target i with rule i; a target whose name was mapped now reads
			// objectList4[i], so a line comes out like
			// objectList4[0]=objectList1[0]*objectList1[1];.
			for(int i=0;i<n3;i++){
				TargetObject tg = multarget.get(i);

				String mulrule = mulrules.get(i);
				s = s + tg.getBorn()+"="+mulrule+";\n	";
			}
			fileStr = fileStr.replace("${setObjectList4}", s);
			s = "";
			for(int i=0;i<n3;i++){
				s = s + "setRoundedValue(objectList3["+i+"],objectList4["+i+"]);\n	";
			}
			fileStr = fileStr.replace("${setRoundedValue}", s);

			// The maps are cleared because the second part gives the same local names other slots:
			// node sets in objectList1_2 in place of row values.
			expressionMap.clear();
			expressionMap2.clear();
			// Slots in objectList1_2 run on across both loops below: with two locals and one
			// repeating outside field, the locals take 0 and 1, the outside field takes 2, and
			// ${number1_2} becomes 3.
			int n1_2 = localer.size()+muloutlander.size();
			int n2_2 = sigoutlander.size();
			fileStr = fileStr.replace("${number1_2}", n1_2+"");
			int t=0;
			s = "";
			for(;t<localer.size();t++){
				LocalEle localEle = localer.get(t);
				s = s + "objectList1_2["+t+"]=xmlDom.selectNodes(\""+localEle.getDerive()+"\");\n	";
				expressionMap.put(localEle.getBorn(), new StringBuilder("objectList1_2[").append(t).append("]").toString());
			}
			for(int i=0;i<muloutlander.size();i++){
				MulOutlander muloutlandele = muloutlander.get(i);
				s = s + "objectList1_2["+t+"]=xmlDom.selectNodes(\""+muloutlandele.getDerive()+"\");\n	";
				expressionMap.put(muloutlandele.getBorn(), new StringBuilder("objectList1_2[").append(t).append("]").toString());
				t++;
			}

			fileStr = fileStr.replace("${setObjectList1_2}", s);

			fileStr = fileStr.replace("${number2_2}", n2_2+"");
			s="";
			//填参数2_2
			for(int i=0;i<n2_2;i++){
				SigOutlander sigoutlandele = sigoutlander.get(i);
				// Single outside fields are read as typed values by their derive path, one slot
				// each, counted by n2_2.
				s = s + "objectList2_2["+i+"]=getNodeTypedValue(\""+sigoutlandele.getDerive()+"\",0,true);"+"\n	";
				expressionMap.put(sigoutlandele.getBorn(), new StringBuilder("objectList2_2[").append(i).append("]").toString());
			}
			fileStr = fileStr.replace("${setObjectList2_2}", s);
			int n3_2 = sigtarget.size();
			fileStr = fileStr.replace("${number3_2}", n3_2+"");
			s = "";
			// Only rules left out of the first part get targets here, selected through xmlDom by
			// their prefixed driver path rather than from the changed row.
			for(int i=0;i<sigtarget.size();i++){
				TargetObject tg = sigtarget.get(i);
				s = s + "objectList3_2["+i+"]=xmlDom.selectSingleNode(\""+tg.getDriver()+"\");"+"\n	";
				expressionMap2.put(tg.getBorn(), new StringBuilder("objectList4_2[").append(i).append("]").toString());
			}
			fileStr = fileStr.replace("${setObjectList3_2}", s);


			keys = expressionMap.keySet().toArray(new String[0]);
			Arrays.sort(keys, (a, b) -> b.length() - a.length());
			s = "";
			for (int i = 0; i < keys.length; i++) {	//替换规则内的域名
				String key = keys[i];
				String relation = expressionMap.get(key);

				// n3_2 equals the sizes of both rules and sigtarget, since the two lists were
				// filled together.
				for(int j=0;j<n3_2;j++){
					String rule = rules.get(j);
					rule = rule.replace(key, relation);
					rules.remove(j);
					rules.add(j,rule);
				}
			}


			keys2 = expressionMap2.keySet().toArray(new String[0]);
			Arrays.sort(keys2, (a, b) -> b.length() - a.length());
			for (int i = 0; i < keys2.length; i++) {	//替换目标内的域名
				String key = keys2[i];
				String relation = expressionMap2.get(key);

				for(int j=0;j<n3_2;j++){
					TargetObject tg = sigtarget.get(j);
					String target = tg.getBorn();
					target = target.replace(key, relation);
					tg.setBorn(target);
					sigtarget.remove(j);
					sigtarget.add(j, tg);
				}
			}

			for(int i=0;i<n3_2;i++){
				TargetObject tg = sigtarget.get(i);

				String rule = rules.get(i);
				s = s + tg.getBorn()+"="+rule+";\n	";
			}
			fileStr = fileStr.replace("${setObjectList4_2}", s);

			s = "";
			for(int i=0;i<n3_2;i++){
				s = s + "setRoundedValue(objectList3_2["+i+"],objectList4_2["+i+"]);\n	";
			}
			fileStr = fileStr.replace("${setRoundedValue_2}", s);

			return fileStr;

	}

	/**
	 * Fills the text for a group of single fields. The row-relative first part is switched off by
	 * putting 0 into ${number1} and ${number3} and emptying its code placeholders, so all work
	 * happens through xmlDom. Repeating outside fields become node sets, locals and single outside
	 * fields typed values, and each rule's target gets a slot. express1 is rewritten in place, so
	 * the caller's list ends up holding the renamed expressions.
	 */
	private static String sigJS(String fileStr,FieldGroup fg,List<String> express1,Map<String,TargetObject> map){
		fileStr = fileStr.replace("${fieldname}", fg.getId());
		List<TargetObject> tg = new ArrayList<TargetObject>();
		List<Rule> rules = new ArrayList<Rule>();
		for(int i=0;i<express1.size();i++){
			String rulekey = express1.get(i);
			// 本组用副本，同 mulJS
			TargetObject tg1 = new TargetObject();
			tg1.setBorn(map.get(rulekey).getBorn());
			tg1.setDriver(map.get(rulekey).getDriver());
			String targetStr = tg1.getBorn();
			tg.add(tg1);
			FieldRelation fr = new FieldRelation(targetStr,express1.get(i));
			rules.add(fr);
		}

		Map<String,String> expressionMap = new HashMap<String,String>();
		Map<String,String> expressionMap2 = new HashMap<String,String>();
		List<LocalEle> localer = fg.getLocaler();
		String s = "";
		// The guard is built as in mulJS, so this group too needs at least one local.
		for(int i=0;i<localer.size();i++){
			LocalEle localEle = localer.get(i);
			if(i==0){
				s = s +"strChangedNode != \""+localEle.getTrail()+"\"\n";
			}else{
				s = s + "		"+"&&strChangedNode != \""+localEle.getTrail()+"\"\n		";
			}
		}
		s = s + "		"+"&&strChangedNode != \""+InnerField.getTrail(InnerField.getGroupKey(localer.get(0).getDerive()))+"\"\n		";
		fileStr = fileStr.replace("${strChangedNode}", s);

		s = "";
		fileStr = fileStr.replace("${number1}", "0");
		fileStr = fileStr.replace("${setObjectList1}", s);
		fileStr = fileStr.replace("${number3}","0");
		fileStr = fileStr.replace("${setObjectList3}", s);
		fileStr = fileStr.replace("${setObjectList4}", s);
		fileStr = fileStr.replace("${setRoundedValue}", s);
		//填参数1_2
		List<MulOutlander> muloutlander =  fg.getMuloutlander();
		List<SigOutlander> sigoutlander = fg.getSigoutlander();
		s="";
		int n1_2 = muloutlander.size();
		for(int i=0;i<muloutlander.size();i++){
			MulOutlander muloutele = muloutlander.get(i);
			s = s + "objectList1_2["+i+"]=xmlDom.selectNodes(\""+muloutele.getDerive()+"\");\n	";
			expressionMap.put(muloutele.getBorn(), new StringBuilder("objectList1_2[").append(i).append("]").toString());
		}
		fileStr = fileStr.replace("${number1_2}", n1_2+"");
		fileStr = fileStr.replace("${setObjectList1_2}", s);

		// t carries on from the locals into the single outside fields: with one local and two
		// outside fields the slots are objectList2_2[0], [1] and [2], and ${number2_2} gets 3.
		int t=0;
		s="";
		//填参数2_2
		for(;t<localer.size();t++){
			LocalEle localEle = localer.get(t);
			s = s + "objectList2_2["+t+"]=getNodeTypedValue(\""+localEle.getDerive()+"\",0,true);"+"\n	";
			expressionMap.put(localEle.getBorn(), new StringBuilder("objectList2_2[").append(t).append("]").toString());
		}
		for(int i=0;i<sigoutlander.size();i++){	//填参数
			SigOutlander sigoutlandele = sigoutlander.get(i);
			s = s + "objectList2_2["+t+"] = getNodeTypedValue(\""+sigoutlandele.getDerive()+"\",0,true);"+"\n	";
			expressionMap.put(sigoutlandele.getBorn(), new StringBuilder("objectList2_2[").append(t).append("]").toString());
			t++;
		}
		fileStr = fileStr.replace("${number2_2}", t+"");
		fileStr = fileStr.replace("${setObjectList2_2}", s);
		// 最后填参数3_2，等号左边的项
		int n3_2 = tg.size();
		s="";
		for(int i=0;i<tg.size();i++){
			TargetObject tgele = tg.get(i);
			// Target i is the node at its driver path, and its name maps to objectList4_2[i] in
			// the assignment lines.
			s = s + "objectList3_2["+i+"] = xmlDom.selectSingleNode(\""+tgele.getDriver()+"\");\n	";
			expressionMap2.put(tgele.getBorn(), new StringBuilder("objectList4_2[").append(i).append("]").toString());
		}
		fileStr = fileStr.replace("${number3_2}", n3_2+"");
		fileStr = fileStr.replace("${setObjectList3_2}", s);
		s = "";
		String[] keys = expressionMap.keySet().toArray(new String[0]);
		// 长名先替换
		Arrays.sort(keys, (a, b) -> b.length() - a.length());

		for (int i = 0; i < keys.length; i++) {	//替换表达式内的对象名字
			String key = keys[i];
			String relation = expressionMap.get(key);
			for(int j=0;j<express1.size();j++){
				String express = express1.get(j);
				express = express.replace(key, relation);
				express1.remove(j);
				express1.add(j,express);
			}
		}
		String[] keys2 = expressionMap2.keySet().toArray(new String[0]);
		Arrays.sort(keys2, (a, b) -> b.length() - a.length());
		for (int i = 0; i < keys2.length; i++) {	//替换第三部分的对象名字
			String key = keys2[i];
			String relation = expressionMap2.get(key);
			for(int j=0;j<tg.size();j++){
				TargetObject tobject = tg.get(j);
				String ts = tobject.getBorn();
				ts = ts.replace(key, relation);
				// tobject 是本组的副本
				tobject.setBorn(ts);
				tg.remove(j);
				tg.add(j,tobject);
			}
		}
		// tg and express1 were filled in the same order, so index i joins each target with its own
		// renamed expression.
		for(int i=0;i<tg.size();i++){
			TargetObject tobject = tg.get(i);
			String ts = tobject.getBorn();
			String express = express1.get(i);
			s = s + ts+"="+express+";\n	";
		}

		fileStr = fileStr.replace("${setObjectList4_2}", s);
		s = "";
		for(int i=0;i<n3_2;i++){
			s = s + "setRoundedValue(objectList3_2["+i+"],objectList4_2["+i+"]);\n	";
		}
		fileStr = fileStr.replace("${setRoundedValue_2}", s);
		return fileStr;
	}

	/**
	 * True when any file entry in the manifest package is named script.js; a null node list counts
	 * as none.
	 */
	private static boolean isContainScript(Document doc) {
		List flagfile = doc.selectNodes("/xsf:xDocumentClass/xsf:package/xsf:files/xsf:file");
		boolean flag = false;
		for(int i=0;(flagfile!=null)&&(i<flagfile.size());i++){
			Element fileEle = (Element)flagfile.get(i);
			String filename = fileEle.attributeValue("name");
			if(filename!=null&&filename.equals("script.js")){
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Starts script.js afresh: the file is truncated, a UTF-8 byte order mark goes first, then a
	 * line setting SelectionNamespaces so script XPath can use xsi, xd and the template root's
	 * prefix. doc is the template, read only for that prefix and namespace; document is the
	 * manifest, which gains a script.js file entry and an xsf:scripts block when they are missing.
	 * Those manifest edits stay in memory for the caller to write, and any exception is printed
	 * and swallowed.
	 */
	private static void outputScriptfile(File file,Document doc,Document document) {
		Writer writer;
		try {
			FileOutputStream out = new FileOutputStream(file);
			writer = new OutputStreamWriter(out,"utf8");
			// The mark goes straight to the stream before the writer has output anything, so it
			// lands at the very start of the file.
			transFormat(out);
			String s = "";
			s = s + "XDocument.DOM.setProperty(\"SelectionNamespaces\", 'xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ";
			String namespace = doc.getRootElement().getNamespaceURI();
			String name = doc.getRootElement().getNamespacePrefix();
			// For root prefix my and namespace N this adds xmlns:my="N" to the namespace list.
			s = s + "xmlns:"+name+"=\""+namespace+"\" ";
			s = s + "xmlns:xd=\"http://schemas.microsoft.com/office/infopath/2003\"');\n";
			List flagfileList = document.selectNodes("/xsf:xDocumentClass/xsf:package/xsf:files/xsf:file");
			boolean flag = isContainScript(document);

			Element flagscript = (Element) document.selectSingleNode("/xsf:xDocumentClass/xsf:scripts/xsf:script");
			// The entry gives script.js the scriptType userEvents and is added only when no file
			// entry of that name exists.
			if(!flag){
				Element filesEle = (Element) document.selectSingleNode("/xsf:xDocumentClass/xsf:package/xsf:files");
				Element ele = filesEle.addElement("xsf:file");
				ele.addAttribute("name","script.js");
				Element sonele = ele.addElement("xsf:fileProperties");
				Element sonele1 = sonele.addElement("xsf:property");
				sonele1.addAttribute("name","scriptType");
				sonele1.addAttribute("type","string");
				sonele1.addAttribute("value","userEvents");
			}
			if(flagscript==null){
				Element root = document.getRootElement();
				Element ele = root.addElement("xsf:scripts");
				ele.addAttribute("language", "jscript");
				ele.addAttribute("enforceScriptTimeout", "yes");
				Element sonele = ele.addElement("xsf:script");
				sonele.addAttribute("src", "script.js");
			}
			writer.write(s);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//写入UTF-8的BOM
	private static void transFormat(FileOutputStream out) {
		// A write failure is printed, not thrown, so the caller goes on writing the script without
		// the mark.
		byte[] bytes = new byte[3];
		bytes[0] = (byte)0xEF;
		bytes[1] = (byte)0xBB;
		bytes[2] = (byte)0xBF;
		try {
			out.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keeps only the text before the first //${cut} in the file, or all of it when the marker is
	 * absent, and writes it back in UTF-8; exceptions are printed and swallowed.
	 */
	private static void clearScript(File file) {
		try {
			String content = Util_lbq.fileToString(file);
			int index = content.indexOf("//${cut}");
			if(index!=-1){
				content = content.substring(0,index);
			}
			FileOutputStream f = new FileOutputStream(file);
			Writer w = new OutputStreamWriter(f,"utf8");
			w.write(content);
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a null fieldName, every domEventHandler goes and the manifest is written. Otherwise
	 * only handlers whose handlerObject equals one of the names are removed, and the manifest is
	 * written too. script.js is cut at the marker in every case.
	 */
	public static void rollback(String filepath,List<String> fieldName){
		// When the manifest has no domEventHandlers element, the manifest is not written and
		// fieldName is ignored, though script.js has already been cut.
		Document doc = Dom4jUtil.readDocument(filepath+"/infopath/manifest.xsf");
		File file = new File(filepath+"/infopath/script.js");
		clearScript(file);
		Element ele = (Element)doc.selectSingleNode("/xsf:xDocumentClass/xsf:domEventHandlers");
		if(ele!=null&&fieldName==null){
			ele.content().clear();
			doc.remove(ele);
			Dom4jUtil.writerXML(doc, filepath+"/infopath/manifest.xsf");
			return;
		}else if(ele!=null){
			List list = ele.elements();
			for(int i=0;i<list.size();i++){
				Element sonele = (Element)list.get(i);
				String object = sonele.attributeValue("handlerObject");
				if(object!=null){
					// Names are matched exactly against handlerObject, as in the names addField
					// returns.
					for(int j=0;j<fieldName.size();j++){
						String fn = fieldName.get(j);
						if(object.equals(fn)){
							ele.content().remove(sonele);
						}
					}
				}
			}
			Dom4jUtil.writerXML(doc, filepath+"/infopath/manifest.xsf");
			return;
		}else{
			return;
		}
	}

	/**
	 * Reads the whole file and writes it back in UTF-8 with script appended.
	 */
	public static void appendScript(File scriptfile,String script){
		String content = Util_lbq.fileToString(scriptfile);
		content = content + script;
		// Exceptions while writing are printed, not thrown.
		try {
			FileOutputStream output = new FileOutputStream(scriptfile);
			Writer writer = new OutputStreamWriter(output,"utf8");
			writer.write(content);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Registers one domEventHandler per group and returns the handlerObject names. A repeating
	 * group uses its id, the name its script function has. Otherwise the name is the first
	 * local's trail after its first ':', prefixed with "msoxd_"; for example "my:总额" becomes
	 * "msoxd_总额".
	 */
	public static List<String> addField(List<FieldGroup> groups,Document doc){
		List<String> fieldName = new ArrayList<String>();
		for(int i=0;i<groups.size();i++){
			FieldGroup group = groups.get(i);
			String key ;
			// A group counts as repeating when it has more than one local or its kind is "mul";
			// the same test later picks the match value.
			if(group.getLocaler()!=null&&(group.getLocaler().size()>1||group.getKind().equals("mul"))){
				 key = group.getId();
			}else{
				 key = group.getLocaler().get(0).getTrail();
				 key = "msoxd_"+key.substring(key.indexOf(':')+1);
			}
			Element element = null;
			// The domEventHandlers block is created under the xsf:xDocumentClass root on first
			// use; if there is no such root, the names gathered so far are returned and the
			// remaining groups get no handler.
			if(doc.selectNodes("/xsf:xDocumentClass/xsf:domEventHandlers")==null||doc.selectNodes("/xsf:xDocumentClass/xsf:domEventHandlers").size()==0){
				Element ele = (Element)doc.selectSingleNode("/xsf:xDocumentClass");
				if(ele==null)return fieldName;
				element = ele.addElement("xsf:domEventHandlers");

			}else{
				// An existing handler with the same handlerObject is removed first, so a second
				// run replaces a group's handler instead of adding another.
				element = (Element)doc.selectSingleNode("/xsf:xDocumentClass/xsf:domEventHandlers");
				List list = element.elements();
				for(int j=0;j<list.size();j++){
					Element son = (Element)list.get(j);
					if(son!=null&&son.getName().equals("domEventHandler")){
						if((son.attributeValue("handlerObject")).equals(key))
							element.content().remove(son);
					}
				}
			}
			Element sonelement = element.addElement("xsf:domEventHandler");
			sonelement.addAttribute("handlerObject", key);
			fieldName.add(key);
			// match is the group key of the first local's derive for repeating groups, and the
			// derive itself otherwise.
			if(group.getLocaler()!=null&&(group.getLocaler().size()>1||group.getKind().equals("mul"))){
				sonelement.addAttribute("match", InnerField.getGroupKey(group.getLocaler().get(0).getDerive()));
			}else{
				sonelement.addAttribute("match", group.getLocaler().get(0).getDerive());
			}

		}
		return fieldName;
	}

	/**
	 * Unlocks every span carrying both isTarget and disableEditing: both attributes go and
	 * contentEditable is set to true. In this code only ReadOnlyControl adds isTarget, so spans
	 * locked without it stay locked.
	 */
	private static void clearTargetAttribute(Document doc){
		List list = doc.selectNodes("//*");
		for(int i=0;i<list.size();i++){
			Element ele = (Element) list.get(i);
			if(ele==null||!ele.getName().equals("span"))continue;
			String targetR = ele.attributeValue("isTarget");
			String readright = ele.attributeValue("disableEditing");
			if(targetR!=null&&readright!=null){
				ele.remove(ele.attribute("isTarget"));
				ele.addAttribute("contentEditable", "true");
				ele.remove(ele.attribute("disableEditing"));
				continue;
			}
		}
	}


	//将规则的目标字段在各视图中设为只读状态
	private static void targetReadOnly(List<Rule> rules,String filepath){
		// Works view by view: earlier marks are cleared first, so a field that is no longer a
		// target becomes editable again, then each rule target's binding name, its trail qualified
		// with the manifest prefix, is locked before the view is written back.
		Document document = Dom4jUtil.readDocument(filepath+"/infopath/manifest.xsf");
		String prefix = Util_lbq.getPrefix(document);
		List<String> filenames = Dom4jUtil.getViewFilesName(document);
		for(int i=0;i<filenames.size();i++){
			String filename = filenames.get(i);
			Document doc = Dom4jUtil.readDocument(filepath+"/infopath/"+filename);
			clearTargetAttribute(doc);
			for(int j=0;j<rules.size();j++){
				Rule rule = rules.get(j);
				String target = rule.getTarget();
				String bindname = InnerField.getTrail(InnerField.getXpath(target));
				bindname = Util_lbq.addPrefix(bindname, prefix);
				ReadOnlyControl(bindname,doc);
			}
			Dom4jUtil.writerXML(doc, filepath+"/infopath/"+filename);
		}
	}
	/**
	 * Locks every span whose binding equals bindname exactly. A span with no disableEditing, or
	 * one not set to yes, gets it set to yes, loses contentEditable and is marked isTarget; a span
	 * already set to yes is left as it is, so clearTargetAttribute will not unlock it later.
	 */
	private static void ReadOnlyControl(String bindname, Document doc) {
		List list = doc.selectNodes("//*");
		for(int i=0;i<list.size();i++){
			Element ele = (Element) list.get(i);
			if(ele==null||!ele.getName().equals("span"))continue;
			String bind = ele.attributeValue("binding");
			if(bind!=null&&bind.equals(bindname)){
				String readright = ele.attributeValue("disableEditing");
				String targetRight = ele.attributeValue("isTarget");
				Attribute conAttri = ele.attribute("contentEditable");
				if(readright==null){
					ele.addAttribute("xd:disableEditing", "yes");
					if(conAttri!=null){
						ele.remove(conAttri);
					}
					if(targetRight==null){
						ele.addAttribute("isTarget","yes");
					}
				}else if(!readright.equals("yes")){
					ele.attribute("disableEditing").setData("yes");
					if(conAttri!=null){
						ele.remove(conAttri);
					}
					if(targetRight==null){
						ele.addAttribute("isTarget","yes");
					}
				}
			}
		}
	}
	
	/**
	 * Sample run with three rules already in prefix:/path form: two sum columns of a repeating
	 * group into totals, one divides two fields under test into a third. Having no :[name]
	 * references, they pass standardWant unchanged. The targets are built with prefix my, as
	 * autoProduct derives its drivers, before innerField processes a form folder against the
	 * script folder.
	 */
	public static void main(String[] args) {
        List<String> expresses = new ArrayList<String>();
		
		expresses.add("sum(t:/myFields/group/group1/价格)*(1+0.01*t:/myFields/增值/个人增值税)");
		expresses.add("sum(t:/myFields/group/group1/数量)");
		expresses.add("(t:/myFields/test/_1)/(t:/myFields/test/_2)");
		
        List<String> target = new ArrayList<String>();
		
		target.add("t:/myFields/总额");
		target.add("t:/myFields/总数量");
		target.add("t:/myFields/test/_3");
        List<TargetObject> targets = new ArrayList<TargetObject>();
		
        TargetObject t = new TargetObject();
        t.setBorn(target.get(0));
        t.setDriver(Util_lbq.addPrefix(InnerField.getXpath(t.getBorn()),"my"));
        targets.add(t);
        t = new TargetObject();
        t.setBorn(target.get(1));
        t.setDriver(Util_lbq.addPrefix(InnerField.getXpath(t.getBorn()), "my"));
        targets.add(t);
        t = new TargetObject();
        t.setBorn(target.get(2));
        t.setDriver(Util_lbq.addPrefix(InnerField.getXpath(t.getBorn()), "my"));
        targets.add(t);
		List<String> rules = new ArrayList<String>();
		
		for(int i=0;i<target.size();i++){
			rules.add(target.get(i)+"="+expresses.get(i));
		}
		
		List<Rule> autoRule = new ArrayList<Rule>();
		
		Rule rule = new FieldRelation(target.get(0),expresses.get(0));
		autoRule.add(rule);
		rule = new FieldRelation(target.get(1),expresses.get(1));
		autoRule.add(rule);
		rule = new FieldRelation(target.get(2),expresses.get(2));
		autoRule.add(rule);
		
		innerField(autoRule,"C:/Documents and Settings/user1/桌面/test/Infopath/newtest1","E:/dev/java_dev/com.briraria.passsyn.xfile-1117/xfile_workspace/template");
	}

}
