/*
 * Prepares a form template on disk before it is filled or viewed. It rewrites each view file
 * listed in the work directory's infopath/manifest.xsf so that controls named by permissions are
 * disabled or hidden. It also edits the manifest so that tables, and the menu buttons tied to
 * them, can no longer be added or removed. The public fill and view methods edit files first, then
 * make sure the XFile has an XFileData (built from its template when missing), and only then hand
 * off to InfoPathUtil. All state passes through files: each step reads a view or the manifest,
 * changes it with dom4j and writes it back, so later steps see earlier edits.
 */
package com.briraria.passsyn.xfile;

import com.briraria.passsyn.xfile.model.FileUtil;
import com.briraria.passsyn.xfile.model.InfoPathUtil;
import com.briraria.passsyn.xfile.sign.SignJSDispose;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.w3c.dom.NodeList;

public class XFileFiller {
	
	private void initial(XFile xFile){
		
	}
	private void destory(XFile xifle){
		
	}
	/**
	 * 移除xfile中不被表达的表单部分
	 * 过滤xfile文件操作
	 * @param xfile
	 * @param accessController
	 */
	public void fill(XFile xfile,AccessControl accessController){
		
		// Runs before the access-control pass, so that pass reads view files that already carry
		// what addEmptyBG wrote.
		addEmptyBG(xfile);
		String path = xfile.getTemplate().getWorkPath()+"/infopath/manifest.xsf"; 
		// Takes the permission-only path: READONLY and INVISIBLE fields are applied to every view
		// with no form state involved; a null AccessControl leaves the views unchanged.
		applyAccessControl1(xfile,accessController,path);
		XFileData xFileData=xfile.getData();
		XFileTemp xFileTemp=xfile.getTemplate();
		// A missing data object is built from the template and stored on the xfile, so
		// InfoPathUtil always gets an xfile with data.
		if(xFileData==null){
			xFileData=new XFileData(xFileTemp);
			xfile.setXFileData(xFileData);			
		}
		InfoPathUtil.runFill(xfile);
	}
	/**
	 * 静态结果查看，只提供流出静态结果
	 * @param xfile
	 * @param withInfoPath
	 */
	public void view(XFile xfile,boolean withInfoPath){
		
		addEmptyBG(xfile);
		String path = xfile.getTemplate().getWorkPath()+"/infopath/manifest.xsf"; 
		// READ state with no AccessControl: fillControl drops the permission list, so every bound
		// control is disabled and none is hidden.
		FormState fs = new FormState(FormState.State.READ);
		applyAccessControl(xfile,null,fs,path);
		XFileData xFileData=xfile.getData();
		XFileTemp xFileTemp=xfile.getTemplate();
		if(xFileData==null){
			xFileData=new XFileData(xFileTemp);
			xfile.setXFileData(xFileData);			
		}
		// Both runners receive the same prepared views; the flag only chooses which one renders
		// them.
		if(withInfoPath){
			InfoPathUtil.runViewWithInfoPath(xfile);
		}else{
			InfoPathUtil.runView(xfile);
		}
	}
	/**
	 * 用模板目录的script.js覆盖数据目录的script.js，再生成签名脚本
	 * @param xfileDataPath
	 * @param xfileTempPath
	 */
	public void disposeSignJSBeforeFill(String xfileDataPath,String xfileTempPath){
		SignJSDispose sd = new SignJSDispose();
		// Parameters are counted from the data directory before the copy below replaces its
		// script.js, so they reflect the directory as it was.
		Map<String,String> countFillScriptParameter = sd.countFillScriptParameter(xfileDataPath);
		File desFile = new File(xfileDataPath,"script.js");
		File srcFile = new File(xfileTempPath,"script.js");
		FileUtil.copyFile(srcFile, desFile);
		sd.createSignScript(countFillScriptParameter, xfileDataPath, xfileTempPath);
	}
	/**
	 * 提供带入相关form state 参数值
	 * @param xfile
	 * @param accessController
	 * @param fs
	 */
	public XFileResult fill(XFile xfile,AccessControl accessController,FormState fs){
		
		addEmptyBG(xfile);
		String path = xfile.getTemplate().getWorkPath()+"/infopath/manifest.xsf"; 
		// Fill state, or no state, gives per-field READONLY/INVISIBLE handling; NOTE, SIGN and
		// READ disable all controls and also strip repeat-table editing from the manifest.
		applyAccessControl(xfile,accessController,fs,path);
		XFileData xFileData=xfile.getData();
		XFileTemp xFileTemp=xfile.getTemplate();
		if(xFileData==null){
			xFileData=new XFileData(xFileTemp);
			xfile.setXFileData(xFileData);			
		}
		return InfoPathUtil.runFill(xfile);
	}
	/**
	 * 按角色填写表单
	 * @param xfile
	 * @param role
	 */
	public XFileResult  fill(XFile xfile,Role role){
		applyAccessControl(role);
		
		// Unlike the other fill methods, this one touches no view file or manifest before the data
		// check and runFill.
		XFileData xFileData=xfile.getData();
		XFileTemp xFileTemp=xfile.getTemplate();
		if(xFileData==null){
			xFileData=new XFileData(xFileTemp);
			xfile.setXFileData(xFileData);			
		}	
		return InfoPathUtil.runFill(xfile);
	}
	public void close(){
		
	}
	private void applyAccessControl(Role role){
		
	}
	/**
	 * Applies the form state and permissions to each view named in the manifest. The manifest is
	 * read from the template's work path, so the path argument is only passed through to
	 * fillControl.
	 */
	private void applyAccessControl(XFile xfile,AccessControl accessController,FormState form,String path){
		if(xfile==null)
			return;
		
		//取出所有可处理节点路径
		String dirPath = xfile.getTemplate().getWorkPath()+"/infopath";
		//取出manifest文件从而取得视图
		String manDocPath=xfile.getTemplate().getWorkPath()+"/infopath/manifest.xsf";
		Document dom = Dom4jUtil.readDocument(new File(manDocPath).getAbsolutePath());
		List<String> viewfiles=Dom4jUtil.getViewFilesName(dom);
		for(int i=0;viewfiles!=null&&i<viewfiles.size();i++){
			String viewfile=viewfiles.get(i);
			if(viewfile==null||viewfile.equals(""))
				continue;
			Document doc=Dom4jUtil.readDocument(dirPath+"/"+viewfile);			
			List<Permission> permissList=null;
			// permissList stays null when there is no AccessControl or it has no permissions; in
			// Fill state controlAttributes then returns at once, while the other states still
			// disable everything.
			if(accessController!=null&&accessController.getPermissions().size()!=0){
				permissList=trailvalue(accessController.getPermissions(),xfile);
			}			
			fillControl(doc,permissList,form,path);
			//如果状体 不为手动填写状态时，取消所有重复表的删除权限
			if(form!=null&&form.getState()!=null&&!form.getState().toString().equalsIgnoreCase("Fill")){
				Document docment=Dom4jUtil.readDocument(dirPath+"/"+"manifest.xsf");
				
				onlybanRepeatTable(docment);
				Dom4jUtil.writerXML(docment, dirPath+"/"+"manifest.xsf");
			}
			Dom4jUtil.writerXML(doc, dirPath+"/"+viewfile);
		}
		
	}
	private void applyAccessControl(XFile xfile,AccessControl accessController){
		
		if(accessController==null) return;
		// 取得权限的内容
    	try{
    		List<Permission> list = accessController.getPermissions();    		
			org.w3c.dom.Document doc = DomUtil.createDocument(new FileInputStream("temp/view1.xsl"));			
			NodeList eles= doc.getElementsByTagName("span");
			for(int i=0;i<eles.getLength();i++){
				org.w3c.dom.Element ele=(org.w3c.dom.Element) eles.item(i); 
				String binding= ele.getAttribute("xd:binding");
				Permission perm = accessController.getPermission(binding);
				ele.removeAttribute("");
				ele.removeAttribute("");
				ele.removeAttribute("");

				if(perm!=null){
					if(perm.getFlag().equals(Permission.AccessFlag.READONLY)){
						ele.setAttribute("xd:disableEditing", "yes");
					}else{
						ele.removeAttribute("xd:disableEditing");
					}
					if(perm.getFlag().equals(Permission.AccessFlag.WRITEABLE)){
						ele.setAttribute("xd:disableEditing","yes");
					}else{
						ele.removeAttribute("");
					}
					perm.getFlag().equals(Permission.AccessFlag.INVISIBLE);
					ele.setAttribute("xd:disableEditing","yes");
					DomUtil.transform("", "", "");
				}else{
					ele.removeAttribute("xd:disableEditing");
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void applyAccessControl1(XFile xfile,AccessControl ac,String manDocPath){
		// 取得权限的内容
		if(ac==null){
			System.out.println("权限设置为空");
			return;
		}		
		// Only logs the incoming permissions; the list used below is rebuilt by trailvalue for
		// each view.
		List<Permission> list = ac.getPermissions();
		for(int i=0;list!=null&&i<list.size();i++)
		{
			Permission pm = list.get(i);
			System.out.println("权限内容为:"+pm.getFiledName()+"权限为"+pm.getFlag().toString());
		}
		String dirPath  = xfile.getTemplate().getWorkPath()+"/infopath";
		Document dom = Dom4jUtil.readDocument(new File(xfile.getTemplate().getWorkPath()+"/infopath/manifest.xsf").getAbsolutePath());
		List<String> viewfiles=Dom4jUtil.getViewFilesName(dom);
		for(int i=0;i<viewfiles.size();i++){			
			String viewfile=viewfiles.get(i);
			if(viewfile==null||viewfile.equals(""))
				continue;
			Document doc=Dom4jUtil.readDocument(dirPath+"/"+viewfile);
			List<Permission> permissList=trailvalue(ac.getPermissions(),xfile);
			// controlAttributes also reads and rewrites the manifest at manDocPath, once for each
			// view.
			controlAttributes(doc,permissList,manDocPath);
			Dom4jUtil.writerXML(doc,dirPath+"/"+viewfile);
	}
	}
	/**
	 * Finds every element whose binding, cut to its last path step, equals the given name, and
	 * disables it. flag INVISIBLE also hides the element; any other flag only disables it.
	 */
	private void controlAttribute(Document doc,String binding,String flag){
		try{
			List list = doc.selectNodes("//*");
			for(int i=0;list!=null&&i<list.size();i++)
			{
				Element ele = (Element) list.get(i);
				String bind = ele.attributeValue("binding");
				if(bind!=null){
					// Example: a binding "my:group1/my:field2" becomes "my:field2", the form
					// trailvalue gives permission names.
					bind= bind.substring((bind.lastIndexOf('/')+1));
				}			
				if(bind!=null&&bind.equals(binding)){	
					//判断父节点是否为控件，如果为控件，页面会显示灰色背影，需要删除
					DelBG(ele);
					String bindClass = ele.attributeValue("class");
					// Date and combo controls are first replaced by a plain-text span, and ele
					// then points at that span, so the changes below land on it.
					if(bindClass!=null&&(bindClass.equals("xdDTText xdBehavior_FormattingNoBUI")||bindClass.equals("xdComboBox xdBehavior_Select"))){
						ele = disposeSPControl(bindClass,ele);
					}
					Attribute attr=ele.attribute("disableEditing");
					if(attr!=null)ele.remove(attr);					
					ele.addAttribute("xd:disableEditing", "yes");
					String  attriStr = ele.attributeValue("contentEditable");
					if(attriStr!=null&&attriStr.equals("true")){
						ele.remove(ele.attribute("contentEditable"));
					}
					String classV = ele.attributeValue("class");						
					// Inline pictures also get an xsl:attribute child that sets disabled to true
					// at render time.
					if(classV!=null&&classV.equals("xdInlinePicture")){
						Element attributeele = ele.addElement("xsl:attribute");
						attributeele.addAttribute("name", "disabled");
						attributeele.setText("true");
					}
					
					String style;
					if(flag.equalsIgnoreCase("INVISIBLE")){
						style = ele.attributeValue("style");
						String colorStyle = "; COLOR: #ff9900; BACKGROUND-COLOR: #ff9900";
						String displayStyle = ";DISPLAY: none ";
						// Each style piece is appended only if it is absent, so repeated runs on
						// the same view don't grow the style; "WIDTH: 100px" becomes "WIDTH:
						// 100px; COLOR: #ff9900; BACKGROUND-COLOR: #ff9900;DISPLAY: none ".
						if(style!=null){
							if(!style.contains(colorStyle)){
								style = style+colorStyle;
							}			
							if(!style.contains(displayStyle)){
								style=style+displayStyle;
							}
							ele.attribute("style").setData(style);
						}else{
							ele.addAttribute("style", "COLOR: #ff9900; BACKGROUND-COLOR: #ff9900;DISPLAY: none ");
						}
					}
					}
				}
		}catch(Exception e){			
			// An exception is printed and swallowed, and elements after the failing one are left
			// unprocessed.
			e.printStackTrace();
		}
	}
	/**
	 * @param doc
	 * @param list
	 * @param manDocPath
	 */
	private void controlAttributes(Document doc,List<Permission> list,String manDocPath){
		// A null list leaves both the view and the manifest unchanged.
		if(list ==null) return;
		Set<String> names =new HashSet<String>();
		Document manDoc = Dom4jUtil.readDocument(manDocPath);
		for(int i=0;i<list.size();i++){
			Permission permission = list.get(i);
			String name = permission.getFiledName();
			String right = permission.getFlag().toString();
			if(name == null||right==null)continue;
			// WRITEABLE and any other flag fall through, so that control stays editable and its
			// name is not collected.
			if(right.equalsIgnoreCase("READONLY")||right.equalsIgnoreCase("INVISIBLE")){
				controlAttribute(doc,name,right);
				names.add(name);
			}
			
		}
		
		//取掉不可见的mul表格
		banReadOnlyMUL(manDoc,names);
		// The manifest is written back even when names is empty and nothing changed.
		Dom4jUtil.writerXML(manDoc, manDocPath);
	}
	/**
	 * 根据权限规则来确定权限的意思，并且
	 *重新封装 
	 * @param per
	 * @return
	 */
	private List<Permission> trailvalue(List<Permission> per,XFile xfile){
		
		// The prefix comes from the root of template.xml; any read failure leaves it empty, and
		// names are then used unprefixed.
		String prefix="";
		try{
			String path = new File(xfile.getTemplate().getWorkPath()).getAbsolutePath()+"/infopath/template.xml";
			Document doc = Dom4jUtil.readDocument(path);
			Element ele =  doc.getRootElement();
			prefix = ele.getNamespacePrefix();	
			}catch(Exception e){
				prefix="";
			}	
		List<Permission> permissList=new ArrayList<Permission>();
		for(int i=0;i<per.size();i++){
			Permission p = per.get(i);			
			String name = p.getFiledName();
			name = Dom4jUtil.rebuildexpress(name);
			// Example: if rebuildexpress yields "group:[field2]", the text between ":[" and the
			// first ']' is kept, giving "field2", and with prefix "my" it becomes "my:field2".
			int start=name.indexOf(":[");
			int end = name.indexOf(']');
			if(start!=-1&&end!=-1){
				name = name.substring(start+2,end);
			}
			if(!prefix.equals("")){
				name = prefix+":"+name;
			}
			// Each permission is copied with the same flag; the caller's list is left unchanged.
			permissList.add(new Permission(name,p.getFlag()));
		}
		return permissList;
	}
	/**
	 * 根据权限规则来确定权限的意思，并且
	 *重新封装
	 * @param per
	 * @return
	 */
	private List<Permission> trailvalue(List<Permission> per){
		// Same conversion as the overload above, but the prefix is always "my" and template.xml is
		// not read.
		String prefix="my";
		List<Permission> permissList=new ArrayList<Permission>();
		for(int i=0;i<per.size();i++){
			Permission p = per.get(i);			
			String name = p.getFiledName();
			name = Dom4jUtil.rebuildexpress(name);
			int start=name.indexOf(":[");
			int end = name.indexOf(']');
			if(start!=-1&&end!=-1){
				name = name.substring(start+2,end);
			}
			if(!prefix.equals("")){
				name = prefix+":"+name;
			}
			permissList.add(new Permission(name,p.getFlag()));
		}
		return permissList;
	}
	/**
	 * Chooses the pass by state name, compared case-insensitively: Fill, or a missing state,
	 * applies per-field permissions; NOTE, SIGN and READ disable every control. Any other state
	 * leaves the view unchanged.
	 */
	private void fillControl(Document doc,List<Permission> list,FormState formstate,String manDocPath){
		if(formstate==null)
		{
			controlAttributes(doc,list,manDocPath);
			return;
		}
		if(formstate.getState()== null)
		{
			controlAttributes(doc,list,manDocPath);
			return;
		}
		String state = formstate.getState().toString();
		if(state.equalsIgnoreCase("Fill")){
			controlAttributes(doc,list,manDocPath);
			return;
		}
		// NOTE and SIGN keep the permission list, so INVISIBLE fields are hidden on top of the
		// full disable.
		if(state.equalsIgnoreCase("NOTE")){
			controlstates(doc,list,state);
			return;
		}
		if(state.equalsIgnoreCase("SIGN")){
			controlstates(doc,list,state);
			return;
		}
		if(state.equalsIgnoreCase("READ")){
			list=null;
			controlstates(doc,list,state);
			return;
		}
	}
	/**
	 * Disables every bound control, removes their style attributes, then hides the INVISIBLE
	 * fields.
	 */
	private void controlstates(Document doc,List<Permission> list,String state){
		banAllControl(doc);
		// Selected after banAllControl, so the plain-text spans that replaced date and combo
		// controls are included.
		List EleList=doc.selectNodes("//*");
		for(int i=0;EleList!=null&&i<EleList.size();i++){
			Element ele = (Element) EleList.get(i); 
			// 有binding属性的节点为控件，删除其背景
			if(ele.attributeValue("binding")!=null){
				DelBG(ele);
			}
		}
		// Only INVISIBLE matters here; READONLY adds nothing once every control is already
		// disabled.
		for(int i=0;list!=null&&i<list.size();i++)
		{
			Permission p = list.get(i);
			if(p!=null){
				String right = p.getFlag().toString();
				if(right.equalsIgnoreCase("INVISIBLE")){
					String name =p.getFiledName().toString(); 
					controlAttribute(doc,name,right);
				}			
			}
		}
	}
	/**
	 * Performs the same disabling as controlAttribute, for every element with a binding, but
	 * without removing style attributes or hiding anything.
	 */
	private void banAllControl(Document doc){
		
		List list;
		try {
			list = doc.selectNodes("//*");
			for(int i=0;i<list.size();i++){
				Element ele=(Element) list.get(i);
				if(ele.attributeValue("binding")!=null){	
					String bindClass = ele.attributeValue("class");
					if(bindClass!=null&&(bindClass.equals("xdDTText xdBehavior_FormattingNoBUI")||bindClass.equals("xdComboBox xdBehavior_Select"))){
						ele = disposeSPControl(bindClass,ele);
					}
					Attribute attr=ele.attribute("disableEditing");
					if(attr!=null)ele.remove(attr);					
					ele.addAttribute("xd:disableEditing", "yes");
					String  attriStr = ele.attributeValue("contentEditable");
					if(attriStr!=null&&attriStr.equals("true")){
						ele.remove(ele.attribute("contentEditable"));
					}
					String classV = ele.attributeValue("class");						
					if(classV!=null&&classV.equals("xdInlinePicture")){
						Element attributeele = ele.addElement("xsl:attribute");
						attributeele.addAttribute("name", "disabled");
						attributeele.setText("true");
					}
					}
			}
		} catch (Exception e) {
			
			// One failure ends the loop; elements after it are left editable.
			e.printStackTrace();
		}
		
	}
	/**
	 * 对每个视图文件调用Util_lbq.addBlackIFEmpty并保存
	 * @param xfile
	 */
	private void addEmptyBG(XFile xfile){
		// Trailing slash matters: view names are appended straight to this path.
		String path = xfile.getTemplate().getWorkPath()+"/infopath/"; 
		Document doc = Dom4jUtil.readDocument(path+"manifest.xsf");
		List<String> views = Dom4jUtil.getViewFilesName(doc);
		for(int i=0;views!=null&&i<views.size();i++){
			String viewName = path+views.get(i);
			Document viewDoc = Dom4jUtil.readDocument(viewName);
			
			Util_lbq.addBlackIFEmpty(viewDoc);
			Dom4jUtil.writerXML(viewDoc, viewName);
		}
	}
	/**
	 * 取消所有可删除的表格
	 * @param document
	 */
	
	private void onlybanRepeatTable(Document document){
		// Drops every editing entry whose editWith subtree holds more than one element, which
		// makes those tables fixed; an entry with one or no descendant stays.
		List<Element> editEleList=document.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:editing/xsf:xmlToEdit");
		List<String> editEleNames = new ArrayList<String>();
		for(int i=0;i<editEleList.size();i++){
			Element ele= editEleList.get(i);
			List<Element> sonEleList=ele.selectNodes("xsf:editWith//*");
			if(sonEleList.size()>1){
				String name = ele.attributeValue("name");
				if(name!=null){
					editEleNames.add(name);
				}
				ele.getParent().remove(ele);
			}
		}
		//已经删除重复表，删除依赖于重复表的删除表格项
		List<Element> menuAreaEles=document.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:menuArea");
		for(int i=0;i<menuAreaEles.size();i++){
			Element menEle=menuAreaEles.get(i);
			List<Element> buttonEles=menEle.selectNodes("xsf:button");
			// Nested menu buttons are searched only when the menu area has no direct buttons.
			if(buttonEles==null||buttonEles.size()==0){
				buttonEles=menEle.selectNodes("xsf:menu/xsf:button");
			}
			
			for(int j=0;j<buttonEles.size();j++){
				Element ele=buttonEles.get(j);
				String object=ele.attributeValue("xmlToEdit");
				// A button is removed only when its xmlToEdit names an entry dropped above.
				if(object!=null&&editEleNames.contains(object)){
					ele.getParent().remove(ele);
				}
			}
		}
	}
	/**
	 * 取消所有不可写或者不可见的表格
	 * @param manDoc
	 * @param bindname
	 */
	private void banReadOnlyMUL(Document manDoc,String bindname){
		// Drops a table as soon as any one of its leaves has the given qualified name, then
		// removes its menu buttons.
		List<Element> list=manDoc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:editing/xsf:xmlToEdit");
		List<String> mulsName = new ArrayList<String>();
		for(int i=0;i<list.size();i++){
			boolean flag = false;
			Element ele = list.get(i);
			List<Element> sonList = Util_lbq.getAllLeafage(ele);
			for(int j=0;j<sonList.size();j++){
				Element sonele = sonList.get(j);
				if(bindname.equals(sonele.getQualifiedName())){
					flag=true;
					break;
				}
			}
			if(flag){
				Element fatherEle=ele.getParent();
				String mulName = ele.attributeValue("name");
				if(mulName!=null)
					mulsName.add(mulName);
				fatherEle.remove(ele);
			}
		}
		//删除所有与删除表有关的单元
		
		List<Element> buttonlist = manDoc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:menuArea");
		for(int i=0;i<buttonlist.size();i++){
			Element buttonEle = buttonlist.get(i);
			List<Element> sonList = Util_lbq.getAllLeafage(buttonEle);
			for(int j=0;j<sonList.size();j++){
				Element sonEle = sonList.get(j);
				String xmlToEdit = sonEle.attributeValue("xmlToEdit");
				for(int t=0;xmlToEdit!=null&&t<mulsName.size();t++){
					String mulName =mulsName.get(t);
					if(mulName.equals(xmlToEdit)){
						Element fatherEle = sonEle.getParent();
						fatherEle.remove(sonEle);
						break;
					}
				}
			}
		}
		
	}
	/**
	 * 取消所有不可写或者不可见的表格
	 * @param manDoc
	 * @param bindnameSet
	 */
	private void banReadOnlyMUL(Document manDoc,Set<String> bindnameSet){
		// With nothing to match, no table is touched.
		if(bindnameSet==null||bindnameSet.size()==0) return;
		List<Element> list=manDoc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:editing/xsf:xmlToEdit");
		List<String> mulsName = new ArrayList<String>();
		for(int i=0;i<list.size();i++){
			boolean flag = false;
			Element ele = list.get(i);
			List<Element> sonList = Util_lbq.getAllLeafage(ele);
			for(int j=0;j<sonList.size();j++){
				Element sonele = sonList.get(j);
				flag=false;
				// A table is dropped only when every leaf under it, named with the form's own
				// prefix, is in the set. The first leaf not in the set stops the scan. A table with
				// no leaves is never dropped.
				for(String bindname:bindnameSet){
					if(bindname.equals(sonele.getQualifiedName())){
						flag=true;
						break;
					}
				}
				
				if(!flag)
					break;
			}
			if(flag){
				Element fatherEle=ele.getParent();
				String mulName = ele.attributeValue("name");
				if(mulName!=null)
					mulsName.add(mulName);
				fatherEle.remove(ele);
			}
		}
		//删除所有与删除表有关的单元
		
		List<Element> buttonlist = manDoc.selectNodes("/xsf:xDocumentClass/xsf:views/xsf:view/xsf:menuArea");
		for(int i=0;i<buttonlist.size();i++){
			Element buttonEle = buttonlist.get(i);
			// Buttons are searched through all leaves of the menu area, so both direct and nested
			// buttons are found.
			List<Element> sonList = Util_lbq.getAllLeafage(buttonEle);
			for(int j=0;j<sonList.size();j++){
				Element sonEle = sonList.get(j);
				String xmlToEdit = sonEle.attributeValue("xmlToEdit");
				for(int t=0;xmlToEdit!=null&&t<mulsName.size();t++){
					String mulName =mulsName.get(t);
					if(mulName.equals(xmlToEdit)){
						Element fatherEle = sonEle.getParent();
						fatherEle.remove(sonEle);
						break;
					}
				}
			}
		}
		
	}
	/**
	 * 删除模版静态化产生的背影
	 * @param ele
	 */
	private void DelBG(Element ele){
		// Removes each child named attribute whose name is style, the render-time style the
		// template adds; an element with an empty type attribute is left unchanged.
		String type = ele.attributeValue("type");
		if(type != null&&type.equals("")) return;
		List attriEList = ele.elements("attribute");
		for(int i=0;attriEList!=null&&i<attriEList.size();i++){
			Element attriE = (Element) attriEList.get(i);
			if(attriE ==null) continue;
			String name = attriE.attributeValue("name");
			if(name!=null&&name.equals("style")){
				ele.remove(attriE);
			}
		}
	}
	/**
	 * 取出select控件中option的值与显示文本
	 */
	private Map<String,String> getOptionV(Element ele){
		// Maps each option's value to its text; an option without a value gets the key "", and a
		// later option with the same value replaces an earlier one.
		List<Element> list = ele.elements("option");
		String optionV="";
		//<Key,Value>
		Map<String,String> keyMap=new HashMap<String, String>();
		for(int i=0;i<list.size();i++){
			Element optionE=list.get(i);
			String oValue = optionE.attributeValue("value");
			if(oValue!=null){
				optionV=optionE.getText();
			}else{
				oValue="";
				optionV=optionE.getText();
			}
			keyMap.put(oValue, optionV);
		}
		return keyMap;
	}
	//把日期控件和下拉控件替换为纯文本控件
	private Element disposeSPControl(String bindClass,Element ele){
		// Style comes from the style attribute, or else from the text of an xsl:attribute child
		// named style.
		String style = ele.attributeValue("style");
		//为 xsl连带的特殊空间
		if(style==null){
			Element sonEle = Dom4jUtil.getElmentByAttri(ele.selectNodes("xsl:attribute"), "name", "style");
			if(sonEle!=null)
			style=sonEle.getText();
		}
		String bindname = ele.attributeValue("binding");
		Map<String,String> keyMap=new HashMap<String, String>();
		String ctrlId = ele.attributeValue("CtrlId");
		Element fatherEle = ele.getParent();
		int index=0;
		//删除bindClass控件
		
		if(bindClass.equals("xdComboBox xdBehavior_Select")){
			// The index is taken before the removal, so it marks where the replacement must go.
			keyMap = getOptionV(ele);
			index = fatherEle.indexOf(ele);
			fatherEle.remove(ele);
		}else{
			//删除日期控件
			Element dFatherEle = ele.getParent();
			String fbindClass = dFatherEle.attributeValue("class");
			// A date control inside an xdDTPicker is replaced together with its picker wrapper,
			// and the picker's style is used instead.
			if(fbindClass!=null&&fbindClass.equals("xdDTPicker")){
			fatherEle = dFatherEle.getParent();
			style = dFatherEle.attributeValue("style");
			index = fatherEle.indexOf(dFatherEle);
			fatherEle.remove(dFatherEle);	
			}
		}
		//截回并且清除所有数据
		List list= new ArrayList();
		// Siblings are saved and the parent emptied, so addElement makes the new span the only
		// child for now.
		list.addAll(fatherEle.content());
		fatherEle.content().clear();
		//填充父节点新标签
		ele=fatherEle.addElement("span");
		ele.addAttribute("class", "xdTextBox");
		ele.addAttribute("hideFocus", "1");
		ele.addAttribute("title", "");
		ele.addAttribute("tabIndex", "0");
		if(ctrlId!=null){
			ele.addAttribute("ctrlId", ctrlId);
		}
		ele.addAttribute("xd:xctname", "PlainText");
		ele.addAttribute("xd:binding", bindname);
		if(style!=null){
			ele.addAttribute("style",style);
		}else{
			// Without any style found, the span gets a default width of 130px.
			ele.addAttribute("style", "WIDTH: 130px");
		}
		if(bindClass.equals("xdComboBox xdBehavior_Select")){
			List<String> keys = new ArrayList<String>();
			keys.addAll(keyMap.keySet());
			// HashMap order is arbitrary, but each key is distinct, so at most one xsl:if matches
			// a given value.
			for(int i=0;i<keys.size();i++){
				String key = keys.get(i);
				String fvalue = keyMap.get(key);
				Element sonele = ele.addElement("xsl:if");
				sonele.addAttribute("test", bindname+"='"+key+"'");
				sonele.setText(fvalue);
			}
		}else{
			Element  sonEle = ele.addElement("xsl:value-of");
			sonEle.addAttribute("select", bindname);
		}
		//放回所有数据
		list.addAll(index,fatherEle.content());
		fatherEle.clearContent();
		fatherEle.content().addAll(list);
		// The content at index is now the new span, not the removed control.
		ele=(Element) fatherEle.content().get(index);
		return ele;
	}
}
