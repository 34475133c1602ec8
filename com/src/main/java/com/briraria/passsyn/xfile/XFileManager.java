/*
 * Static entry points that take form templates and form data through designing, filling, viewing,
 * template conversion, byte conversion, and .xfi import and export. When a template has sign
 * blocks, filling reads the sign certificate map before and after XFileFiller.fill. It compares
 * the two to find the changed and signed blocks, and countResultState turns that outcome into an
 * XFileResult state. Several methods read or rewrite manifest.xsf inside a template's infopath
 * folder, and imported templates are placed under xfile_workspace/work. Many methods print
 * exceptions and return null or false instead of throwing them.
 */
package com.briraria.passsyn.xfile;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RootKey;

import com.briraria.common.ui.util.LoginManager;
import com.briraria.passsyn.xfile.Permission.AccessFlag;
import com.briraria.passsyn.xfile.XFileResult.STATE;
import com.briraria.passsyn.xfile.complextransform1.XFileTransform;
import com.briraria.passsyn.xfile.model.FileUtil;
import com.briraria.passsyn.xfile.model.Util;
import com.briraria.passsyn.xfile.sign.CertificateSourceDispose;
import com.briraria.passsyn.xfile.sign.DisposeSignDate;
import com.briraria.passsyn.xfile.sign.ExtractSignRelationInfo;
import com.briraria.passsyn.xfile.sign.FillSignConstant;
import com.briraria.passsyn.xfile.sign.SignConstant;
import com.briraria.passsyn.xfile.sign.SignFillDispose;
import com.briraria.passsyn.xfile.sign.SignViewSourceDispose;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 表单模板数据一体化模块总调度入口
 * 设计、填充、查看签批
 *
 */
public class XFileManager {

	/**
	 * 设计新表单模板。
	 * @param id 新设计模板编号
	 */
	public static XFileResult newXFileTemplate(String id){
		
		// The result wraps the template itself, so callers cast getResult() back to XFileTemp.
		XFileTemp template= new XFileTemp(id);
		return new XFileResult(template, STATE.FINISH);
	}
	/**
	 * 设计表单模板
	 * @param template 设计模板，
	 */
	public static XFileResult design(XFileTemp template) throws Exception{
		// save runs only after design returns normally; if design throws, the exception goes to
		// the caller and this method never calls save.
		XFileDesigner designer = new XFileDesigner();
		designer.design(template);
		//设计完成后写入文件夹
		template.save();
		return new XFileResult(template, STATE.FINISH);
	}
	/**
	 * 填充表单数据
	 * 
	 * @param xfile 有模板有数据的xfile
	 * @return xfile
	 * 
	 */
	public static XFileResult fill(XFile xfile, AccessControl accessControl, FormState formstate){
		
		XFileFiller filler=new XFileFiller();
		
		// state stays 0 when the template has no sign blocks, and countResultState then compares 0
		// against the FillSignConstant codes.
		int state = 0;
		//创建表单签名关系类
		ExtractSignRelationInfo extractSignRelationInfo = new ExtractSignRelationInfo();
		extractSignRelationInfo.setFileTemp(xfile.getTemplate());
		//如果为电子政务表单，则进行签名数据解析。否则直接进行正常填写
		XFileResult result = null;
		if(extractSignRelationInfo.isEnSignForm()){
			//处理签名数据类
			DisposeSignDate disposeSignDate = new DisposeSignDate();
			disposeSignDate.setSignBlockMap(extractSignRelationInfo.AccountSignBlockMap());
			// The certificate map is read from the data content before filling, so it can be
			// compared with the map read again after filling.
			disposeSignDate.setBeginSignCertificateMap(xfile.getData().getContent());
			
			//为得到修改过的签批区，填充前处理签批脚本
			try {
				// Any failure while preparing the sign script is ignored, and filling goes ahead
				// anyway.
				String dataFilePath = new File(xfile.getData().getWorkPath()).getAbsolutePath();
				filler.disposeSignJSBeforeFill(dataFilePath,xfile.getTemplate().getWorkPath()+"/infopath");
			} catch (Exception e) {
			}
			result = filler.fill(xfile,accessControl, formstate);
			//删除数据目录下的script.js文件
			File dataScript =  new File(xfile.getData().getWorkPath()+"/script.js");
			// File.delete just returns false when script.js is missing, so a missing file is not
			// an error here.
			dataScript.delete();
			disposeSignDate.setEndSignCertificateMap(xfile.getData().getContent());
			List<String> changedSignList = disposeSignDate.getChangedSignBlocks();
			
			SignFillDispose signFillDispose = new SignFillDispose(extractSignRelationInfo.getSignBlockPaths());
			// The signer is worked out from the names of fields that are READONLY or INVISIBLE,
			// checked against the blank template document.
			String signer = signFillDispose.getFillSignBlock(getLimitNames(accessControl), xfile.getTemplate().getBlankDocument());
			List<String> signedList = disposeSignDate.getSignedBlocks();
			// The fill state comes from three inputs: the blocks already signed, the blocks
			// changed by this fill, and the signer.
			state = disposeSignDate.countFillSignState(signedList, changedSignList, signer);
			
			SignViewSourceDispose signViewSourceDispose = new SignViewSourceDispose();
			signViewSourceDispose.setXfileData(xfile.getData());
			signViewSourceDispose.disposeSignViewSource(disposeSignDate.getChangedSignBlocks(), SignConstant.SIGNPATH);
		}else{
			result = filler.fill(xfile,accessControl, formstate);
		}
		// In develop mode the sign flag is false, so the filler's result comes back unchanged and
		// state is not used.
		result = countResultState(state, result, xfile,!LoginManager.isDevelopMode());
		return result;
	}
	
	/**
	 * 查看表单数据
	 * @param xfile 要查看的数据
	 */
	public static void view(XFile xfile, boolean withInfoPath){
		XFileFiller filler=new XFileFiller();
		
		// Both steps share one try, so if disposeSignJSBeforeFill throws, script.js is not deleted
		// before viewing.
		try {
			//查看前处理签批脚本，并删除生成的script.js文件
			String dataFilePath = new File(xfile.getData().getWorkPath()).getAbsolutePath();

			filler.disposeSignJSBeforeFill(dataFilePath,xfile.getTemplate().getWorkPath()+"/infopath");
			File dataScript =  new File(xfile.getData().getWorkPath()+"/script.js");
			dataScript.delete();
		} catch (Exception e) {
		}
		filler.view(xfile,withInfoPath);
	}
	
	/**
	 * 填充表单数据
	 * 
	 * @param xfile 有模板有数据的xfile
	 * @return xfile
	 * 
	 */
	public static XFileResult fill(XFile xfile, AccessControl accessControl){
		
		XFileFiller filler=new XFileFiller();
		// This overload passes a null FormState to the filler.
		int state = 0;
		//创建表单签名关系类
		ExtractSignRelationInfo extractSignRelationInfo = new ExtractSignRelationInfo();
		extractSignRelationInfo.setFileTemp(xfile.getTemplate());
		//如果为电子政务表单，则进行签名数据解析。否则直接进行正常填写
		XFileResult result = null;
		if(extractSignRelationInfo.isEnSignForm()){
			//处理签名数据类
			DisposeSignDate disposeSignDate = new DisposeSignDate();
			disposeSignDate.setSignBlockMap(extractSignRelationInfo.AccountSignBlockMap());
			disposeSignDate.setBeginSignCertificateMap(xfile.getData().getContent());
			
			//为得到修改过的签批区，填充前处理签批脚本
			try {
				String dataFilePath = new File(xfile.getData().getWorkPath()).getAbsolutePath();
				filler.disposeSignJSBeforeFill(dataFilePath,xfile.getTemplate().getWorkPath()+"/infopath");
			} catch (Exception e) {
			}
			result = filler.fill(xfile,accessControl, null);
			//删除数据目录下的script.js文件
			File dataScript =  new File(xfile.getData().getWorkPath()+"/script.js");
			dataScript.delete();
			
			try {
				// Unlike the three-argument fill, the after-fill map is read from data.xml on
				// disk. Any failure in this block is printed and leaves state at 0.
				Document dataDoc = Dom4jUtil.readDocument(xfile.getData().getWorkPath()+"/data.xml");
				disposeSignDate.setEndSignCertificateMap(dataDoc);
				List<String> changedSignList = disposeSignDate.getChangedSignBlocks();
				
				SignFillDispose signFillDispose = new SignFillDispose(extractSignRelationInfo.getSignBlockPaths());
				String signer = signFillDispose.getFillSignBlock(getLimitNames(accessControl), xfile.getTemplate().getBlankDocument());
				List<String> signedList = disposeSignDate.getSignedBlocks();
				state = disposeSignDate.countFillSignState(signedList,changedSignList, signer);
				
				SignViewSourceDispose signViewSourceDispose = new SignViewSourceDispose();
				signViewSourceDispose.setXfileData(xfile.getData());
				signViewSourceDispose.disposeSignViewSource(changedSignList, SignConstant.SIGNPATH);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			result = filler.fill(xfile,accessControl, null);

		}
		result = countResultState(state, result, xfile,!LoginManager.isDevelopMode());
		return result;
	}
	/**
	 * 填入签批表单
	 * @param xfile
	 * @param accessControl
	 * @return
	 */
	public static XFileResult fillSignForm(XFile xfile, AccessControl accessControl){
		// The caller's accessControl is replaced. Each leaf element of the blank template becomes
		// one permission: WRITEABLE if the caller gave that field SIGN, otherwise READONLY.
		Document templateDoc = xfile.getTemplate().getBlankDocument();
		List<String> pathList = getXmlLeafageElePath(templateDoc);
		String formId = xfile.getTemplate().getId();
		accessControl = tranformatSignControl(accessControl, pathList, formId);
		return fill(xfile, accessControl);
	}

	public static XFileResult fill(XFile xfile, AccessControl accessControl, FormState formstate, String defaultView){

		// The default view is written into the template's manifest.xsf on disk before filling, so
		// the change stays in the template folder afterwards.
		setDefaultView(defaultView, xfile.getTemplate().getWorkPath()+"/infopath/manifest.xsf");
		return fill(xfile,accessControl, formstate);
	}
	

	/**
	 * 对表单数据进行签批
	 */
	public static XFileResult sign(XFile xfile){
		// The xfile is returned as FINISH and nothing else is done to it.
		return new XFileResult(xfile,STATE.FINISH);
	}

	/**
	 * 对表单数据进行批注
	 */
	public static XFileResult comment(XFile xfile){
		// Same as sign: the xfile comes back as FINISH, unchanged.
		return new XFileResult(xfile,STATE.FINISH);
	}

	

	/**
	 * 转换模板
	 * @param xfile 源表单数据
	 * @param targetTemplate 目标模板
	 * @param rulerSet 规则集
	 * @return
	 */
	public static List<XFile> transform(List<XFile> xfile, XFileTemp targetTemplate, RuleSet rulerSet) {
		// A null rulerSet means the transform runs with no rules. Any exception returns null and
		// prints nothing.
		try {
			if (rulerSet != null)
				return XFileTransform.transform(xfile, targetTemplate, rulerSet.getRulers(), null);
			else
				return XFileTransform.transform(xfile, targetTemplate, null, null);
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * 转换模板
	 * @param xfile 源表单数据
	 * @param targetTemplate 目标模板
	 * @param rulerSet 规则集
	 * @param dynamicCon 动态条件。若规则集中指定的动态条件，都可以使用这里的覆盖
	 * @return
	 */
	public static List<XFile> transform(List<XFile> xfile, XFileTemp targetTemplate, RuleSet rulerSet, List<Condition> dynamicCon) {
		// dynamicCon is passed through as given, and a null rulerSet again means no rules.
		try {
			if (rulerSet != null)
				return XFileTransform.transform(xfile, targetTemplate, rulerSet.getRulers(), dynamicCon);
			else
				return XFileTransform.transform(xfile, targetTemplate, null, dynamicCon);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 模板转为二进制字节数值
	 * @param xfileTemplate
	 * @return
	 */
	public static byte[] toBytes(XFileTemp xfileTemplate){
		try {
			// Returns null when serialization throws.
			return xfileTemplate.toBytes();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * 从字节数值生成模板
	 * @param data
	 * @return
	 */
	public static XFileTemp toXFileTemplate(byte[] data, String templateId) throws Exception{
		return new XFileTemp(data, templateId);
	}
	
	/**
	 * 表单数据转换成字节数值
	 * @param xfileData
	 * @return
	 */
	public static byte[] toBytes(XFileData xfileData){
		try {
			// Returns null when serialization throws, after printing the trace.
			return xfileData.toBytes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 *  字节数值转成表单数据
	 * @param data
	 * @return
	 */
	public static XFileData toXFileData(byte[] data) throws Exception{
		return new XFileData(data);
	}
	
	/**
	 * 清理缓存文件夹
	 */
	public static void cleanWorkSpace(){
		// The relative path resolves against the process working directory. Entries whose names
		// start with PRINT_TEMPLATE are kept, and every other entry is passed to
		// FileUtil.deleteFile.
		File file=new File("xfile_workspace/work");
		for(File f:file.listFiles()){
			if(f.getName().startsWith("PRINT_TEMPLATE")){
				continue;
			}
			FileUtil.deleteFile(f);
		}
	}
	
	

/**
	 * 将一个表单模板导出为.xfi文件 当且仅当表单模板目录下含有infopath文件夹结构为：
	 * 每一个-TEMP文件夹下应含有infopath，metainfo目录
	 * 
	 * @return 导出成功与否
	 */
	public static boolean exportTemplate(XFileTemp xft, String fileDir) {

		// Only the infopath folder of the template's work path is packed.
		String path = xft.getWorkPath() + "/infopath";

		return exportTemplate(path, fileDir);

	}

	/**
	 * 将含有infopath文件夹的目录打包成.xfi文件
	 * 
	 * @param tempPath
	 *            含有infopath文件夹的-TEMP目录地址xfile_work_space下
	 * @param fileDir
	 *            导出文件路径
	 * @return 是否成功导出
	 */
	private static boolean exportTemplate(String tempPath, String fileDir) {
		try {
			File file = new File(fileDir);
			// 指定为cab文件，写完即关闭
			try (OutputStream os = new FileOutputStream(file)) {
				// The stream is closed even if packCab throws, and any failure makes the method
				// return false.
				FileUtil.packCab(tempPath, os);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 将.xfi文件导入为一个表单模板设计好的结构应该为
	 * 每一个-TEMP文件夹下应含有infopath，metainfo目录
	 * 未指定externId时为该表单模板生成新的ID
	 * @param fileSrc
	 *            导入文件路径要包含 .xfi
	 * @return 导入的新表单模板
	 */
	public static XFileResult importTemplate(String externId, String fileSrc) {
		File fileF = new File(fileSrc);
		// Each import unpacks into its own folder under java.io.tmpdir, named with a new ID.
		String fileDir = new File(System.getProperty("java.io.tmpdir"), Util.createID()).getPath();
		boolean flag = true;
		// A directory source is used in place, so its own manifest.xsf is rewritten and flag stays
		// false so the folder is not deleted.
		if (!fileF.isDirectory()) {
			try {
				// 解压到tmp目录
				FileUtil.unpackCab(fileSrc, fileDir);
			} catch (Exception e) {
				e.printStackTrace();
				// 解压失败时不再继续导入
				return null;
			}
		} else {
			fileDir = fileSrc;
			flag = false;
		}
		try {
			// 生成ID
			String id = externId;
			// Example: a null or empty externId gets Util.createID(), while "x-1" becomes "x_1"
			// for the folder name.
			if (id == null || id.isEmpty()) {
				id = Util.createID();
			} else {
				id = id.replace('-', '_');
			}
			// 建立文件夹

			File file = new File("xfile_workspace/work/${tempId}/template"
					.replace("${tempId}", id));
			file.mkdir();
			File file1 = new File(file, "infopath");
			file1.mkdirs();

			// publishUrl is blanked in the unpacked manifest before the folder is copied, so the
			// copy carries the cleared value.
			Document doc = Dom4jUtil.readDocument(fileDir + "/manifest.xsf");
			DeleteURL(doc);
			Dom4jUtil.writerXML(doc, fileDir + "/manifest.xsf");
			FileUtil.copyFile(new File(fileDir), file1);
			file1 = new File(file, "metainfo");
			file1.mkdirs();
			XFileTemp temp = new XFileTemp(id, false);
			// The template ID is set from the raw externId, which may be null or still contain
			// dashes; "x-1" gives folder x_1 but template ID "x-1".
			temp.setTemplateId(externId);
			temp.save();
			// 删除临时目录的文件
			if (flag)
				FileUtil.deleteFile(new File(fileDir));
			// The result wraps the new XFileTemp; on any failure after unpacking, null is returned
			// instead.
			return new XFileResult(temp, XFileResult.STATE.FINISH);
		} catch (Exception e) {
			System.out.println("null Exception ");
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 将.xfi文件导入为一个表单模板设计好的结构应该为
	 * 每一个-TEMP文件夹下应含有infopath，metainfo目录
	 * @param fileSrc
	 *            导入文件路径要包含 .xfi
	 * @return 导入的新表单模板
	 */
	public static XFileResult importTemplateWithId(String id, String fileSrc) {
		File fileF = new File(fileSrc);
		String fileDir = new File(System.getProperty("java.io.tmpdir"), Util.createID()).getPath();
		boolean flag = true;
		if (!fileF.isDirectory()) {
			try {
				// 解压到tmp目录
				FileUtil.unpackCab(fileSrc, fileDir);
			} catch (Exception e) {
				e.printStackTrace();
				// 解压失败时不再继续导入
				return null;
			}
		} else {
			fileDir = fileSrc;
			flag = false;
		}
		// A null id fails inside this try and the method returns null.
		try {
			// 建立文件夹

			File file = new File("xfile_workspace/work/${tempId}/template"
					.replace("${tempId}", id.replace('-', '_')));
			// As in importTemplate, dashes become underscores in the folder name; the template ID
			// is the unchanged id.
			file.mkdir();
			File file1 = new File(file, "infopath");
			file1.mkdirs();

			Document doc = Dom4jUtil.readDocument(fileDir + "/manifest.xsf");
			DeleteURL(doc);
			Dom4jUtil.writerXML(doc, fileDir + "/manifest.xsf");
			FileUtil.copyFile(new File(fileDir), file1);
			file1 = new File(file, "metainfo");
			file1.mkdirs();
			XFileTemp temp = new XFileTemp(id, false);
			temp.setTemplateId(id);
			temp.save();
			// 删除临时目录的文件
			if (flag)
				FileUtil.deleteFile(new File(fileDir));
			return new XFileResult(temp, XFileResult.STATE.FINISH);
		} catch (Exception e) {
			System.out.println("null Exception ");
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 得到某个表单模板的所有视图的名称
	 * 
	 * @param xft
	 * @return 视图名称
	 */
	public static List<String> allViewSName(XFileTemp xft) {
		// Returns the name attribute of every view listed in the template's manifest.xsf.
		String filePath = xft.getWorkPath() + "/infopath/manifest.xsf";

		Document manDoc = Dom4jUtil.readDocument(filePath);
		return Dom4jUtil.getDOMAttriVal(manDoc,
				"/xsf:xDocumentClass/xsf:views/xsf:view", "name");
	}

	/**
	 * 设置模板打开默认视图
	 * 
	 * @param viewname
	 *            输入要设置默认视图的名称
	 * @param filePath
	 *            xx目录->/infopath/manifest.xsf'
	 */
	private static void setDefaultView(String viewname, String filePath) {
		Document manDoc = Dom4jUtil.readDocument(filePath);
		manDoc = ChangeDefaultView(viewname, manDoc);
		Dom4jUtil.writerXML(manDoc, filePath);
	}

	/**
	 * 输入document 与 视图名称，返回改变过默认视图的Document对象
	 * 
	 * @param viewname
	 * @param manDoc
	 * @return
	 */
	private static Document ChangeDefaultView(String viewname, Document manDoc) {
		// Example: with views A and B and default="A", viewname B sets default to B, while
		// viewname C or null leaves it as A.
		Element viewEle = (Element) manDoc
				.selectSingleNode("/xsf:xDocumentClass/xsf:views");
		List<String> viewsname = Dom4jUtil.getDOMAttriVal(manDoc,
				"/xsf:xDocumentClass/xsf:views/xsf:view", "name");

		// 判断要设置的视图是否存在
		if (viewEle != null && viewsname != null && viewname != null
				&& viewsname.contains(viewname)) {
			Attribute defaultView = viewEle.attribute("default");
			// 仅在已有默认视图属性时修改
			if (defaultView != null) {
				defaultView.setText(viewname);
			}

		}
		return manDoc;
	}

	/**
	 * 去掉模板更新地址
	 * 
	 * @param doc
	 */
	private static void DeleteURL(Document doc) {

		try {
			// publishUrl is kept as an attribute with empty text rather than removed, and any
			// error here is ignored.
			Element root = doc.getRootElement();
			Attribute attribute = root.attribute("publishUrl");

			if (attribute != null)
				attribute.setData("");

		} catch (Exception e) {

		}
	}
	/**
	 * 用Word打开表单数据的第一个附件
	 * @param xfile
	 */
	public static void viewAppend(XFile xfile){
		
		// The first entry that listFiles returns is opened; java.io.File gives no order guarantee,
		// and an empty or missing attach folder does nothing.
		File attachDir = new File(xfile.getData().getWorkPath()+"/attach");
		File[] files=attachDir.listFiles();
		File attachFile=null;
		if(files!=null&&files.length>0){
			attachFile = files[0];
			
			String  attachFilePath = attachFile.getAbsolutePath();
			//查找系统中注册安装的Word
	          RegistryKey r = new RegistryKey( RootKey.HKEY_CLASSES_ROOT,"Applications\\Winword.exe\\shell\\edit\\command");
	          // The Word path is the default value of that registry command key, with the quoted
	          // "%1" placeholder removed.
	          String word_path = r.getValue("").getStringValue();
	          word_path = word_path.replaceAll("\"%1\"", "");
	          
	          // The command is the Word path followed by the attachment path in quotes, run
	          // through Runtime.exec.
	          String command = word_path+" \""+attachFilePath+"\"";
	          try {
				Runtime.getRuntime().exec(command);
	          } catch (IOException e1) {
					e1.printStackTrace();
	          }
		}
	}
	
	
	
	
	
	/**
	 * 获取权限为只读或不可见的字段名称
	 * @param accessControl
	 * @return List<String> 字段名称数组
	 */
	private static List<String> getLimitNames(AccessControl accessControl){
		// A null accessControl gives an empty list, and an exception stops the loop, returning the
		// names gathered so far.
		List<String> list = new ArrayList<String>();
		try {
			if(accessControl!=null){
				for(Permission permission:accessControl.getPermissions()){
					String right = permission.getFlag().toString();
					String name = permission.getFiledName();
					int size = 0;
					if(name.length()>0){
						size = name.length()-1;
					}
					// Example: "F1:[title]" has length 10, so size is 9 and '[' is at index 3, and
					// substring(4, 9) gives "title".
					name = name.substring(name.lastIndexOf('[')+1,size);
					System.out.println(name+"----------------"+right);
					if(right.equals("READONLY")||right.equals("INVISIBLE")){
						list.add(name);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 根据返回状态判断显示的内容信息
	 * @param state
	 * @param result
	 * @return
	 */
	private static XFileResult countResultState(int state, XFileResult result, XFile xfile, boolean  sign){
		// When sign is false the result passes through. A FILL_NO_SIGN state with a non-FINISH
		// filler result, like any unmatched state, falls through to SAVE.
		if(sign){
			if(state == FillSignConstant.FILL_WITH_ERROR_CERTIFICATE){
				result = new XFileResult(xfile,STATE.ERRSIGNCENTIFICATE);
			}else if(state == FillSignConstant.FILL_SIGN_FINISH){
				
			}else if(state == FillSignConstant.FILL_NO_SIGN&&result.getState().equals(XFileResult.STATE.FINISH)){
				result = new XFileResult(xfile,STATE.NOSIGNERROR);
			}else if(state == FillSignConstant.FILL_RESIGN || state ==FillSignConstant.FILL_SIGN_OTHER){
				result = new XFileResult(xfile,STATE.VALIDATEERROR);
			}else{
				result = new XFileResult(xfile,STATE.SAVE);
			}
		}
		return result;
	}
	
	/**
	 * 得到表单的填充字段集合
	 * @param doc
	 * @return
	 */
	private static List<String> getXmlLeafageElePath(Document doc){
		// Collects every element with no child elements. An element that throws while its children
		// are checked is skipped.
		List<Element> eleList = doc.selectNodes("//*");
		List<String> pathList = new ArrayList<String>();
		for(Element ele:eleList){
			try {
				if(ele.elements().size()>0){
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			String path = ele.getPath();
			pathList.add(path);
		}
		return pathList;
	}
	
	/**
	 * 转化成签批表单的权限控制
	 * @param accessControl
	 * @param pathList
	 * @param formId
	 * @return
	 */
	private static AccessControl tranformatSignControl(AccessControl accessControl, List<String> pathList, String formId){
		List<String> fieldList = new ArrayList<String>();
		List<String> signFieldList = extractSignAccessField(accessControl);
		AccessControl afterTranFormControl = new AccessControl();
		for(String path : pathList){
			// Example: "/my:root/my:title" becomes "title" and then "F1:[title]" for formId F1,
			// which must exactly match a SIGN field name to be WRITEABLE.
			path = path.substring(path.lastIndexOf(':')+1);
			path = formId+":"+"["+path+"]";
			fieldList.add(path);
		}
		for(String field:fieldList){
			if(!signFieldList.contains(field)){
				afterTranFormControl.addPermission(new Permission(field, AccessFlag.READONLY));
			}else{
				afterTranFormControl.addPermission(new Permission(field, AccessFlag.WRITEABLE));
			}
		}
		
		
		return afterTranFormControl;
	}
	
	private static List<String> extractSignAccessField(AccessControl accessControl){
		// accessControl must not be null, because getPermissions is called before the try. SIGN
		// field names are collected exactly as stored.
		List<Permission> permissionList = accessControl.getPermissions();
		List<String> signList = new ArrayList<String>();
		try {
			for(Permission permission:permissionList){
				String flag = permission.getFlag().toString();
				String fieldName = permission.getFiledName();
				if(flag.equals(AccessFlag.SIGN.toString())){
					signList.add(fieldName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signList;
	}
	
	/**
	 * 证书库文件进行处理
	 */
	public static void signSourceDispose(){
		// Hands certificate library handling to a new CertificateSourceDispose instance through
		// start.
		CertificateSourceDispose certificateSourceDispose = new CertificateSourceDispose();	
		certificateSourceDispose.start();
	}

}
