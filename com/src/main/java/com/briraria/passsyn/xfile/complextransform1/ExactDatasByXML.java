/*
 * Flattens an XML data document into a list of row maps keyed by element name, one row for each
 * occurrence of a repeating element. A constructor first builds mulTable and mulList. mulTable
 * marks element names as mul or not. mulList holds the mul elements with children whose
 * descendants contain no further mul. It then loads the xhtml and binary field lists from the
 * model. It extracts rows only after all of this, because exactSingData reads mulTable and both
 * field lists. Each row gathers the non-mul leaf values of one bottom mul element and of each of
 * its ancestors, so values of a shared parent repeat on every row.
 */
package com.briraria.passsyn.xfile.complextransform1;

import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Text;
import org.dom4j.tree.DefaultElement;

/**
 * 功能：抽取模板中的所有数据信息,并转成Map  Map 键值为MUL
 *
 */
public class ExactDatasByXML {
	//需要置空的binary类型字段
	private List<String> nullDatas=new ArrayList<String>();
	//例外类型表
	private List<String> exception=new ArrayList<String>();	
	//签名-处理信息
	private String brushKey="signatures";
	//mulTable  键为节点名,值为 mul nmul
	private Map<String,String> mulTable = new HashMap<String,String>();
	
	//记录mulTable中为mul 且在自己的儿子中不再有mul的MUL标签
	private List<String> mulList=new ArrayList<String>();
	
	//记录所有的各字段值
	private List<Map<String,String>> datas=new ArrayList<Map<String,String>>();
	public List<Map<String, String>> getDatas() {
		return datas;
	}
	public Map<String, String> getMulTable() {
		return mulTable;
	}
	public List<String> getMulList() {
		return mulList;
	}
	public void setBrushKey(String brushKey) {
		this.brushKey = brushKey;
	}
	public ExactDatasByXML(){
		
	}
	/**
	 * Uses the first mulList entry as the row element.
	 */
	public ExactDatasByXML(Document manifestDocument ,Document template,Document data,Document model){
		exactIsMulInfo(manifestDocument,template);
		//抽出任务模板中的所有例外
		exception=Dom4jUtil.exactExceptionType(model, "xhtml");
		//抽出任务模板中的binary类型字段，其值置为空
		nullDatas=Dom4jUtil.exactExceptionType(model, "binary");
		//抽出所有数据
		exactDatas(data,0);
	}
	/**
	 * keyMul selects which mulList entry becomes the row element.
	 */
	public ExactDatasByXML(Document manifestDocument ,Document template,Document data,Document model,int keyMul){
		exactIsMulInfo(manifestDocument,template);
		//抽出任务模板中的所有例外
		exception=Dom4jUtil.exactExceptionType(model, "xhtml");
		//抽出任务模板中的binary类型字段，其值置为空
		nullDatas=Dom4jUtil.exactExceptionType(model, "binary");
		
		//抽出所有数据
		exactDatas(data,keyMul);
	}
	
	/**
	 * 当一个节点所有儿子中再也没有mul时,返回true;否则为false
	 * @param ele
	 * @param mulTable1
	 * @return
	 */
	private boolean hasNoSonMul(Element ele,Map<String ,String> mulTable1){
		// Returns false at the first descendant, at any depth, whose name mulTable marks as mul.
		// The lookup reads the mulTable field.
		List eleList=ele.elements();
		for(int j=0;j<eleList.size();j++){
			Element sonele=(Element)eleList.get(j);
			String value=mulTable.get(sonele.getName());
			if(value!=null&&value.equals("mul")){
				return false;				
			}
			if(sonele.elements().size()>0)
				if(hasNoSonMul(sonele,mulTable1)==false) return false;
		}
		return true;
	}
	
	
	/**
	 * 功能：判断模板中哪些节点的IS-MUL=Y
	 * @param manifestDocument
	 * @param template
	 */
	public void exactIsMulInfo(Document manifestDocument ,Document template){
		// Lists every element of the template in document order.
		List  list = template.selectNodes("//*");
		//获取不出来？
		if(list==null){
			return ;
		}
		
		//立即读MUL的表
		mulTable=Util_lbq.exactIsMulInfo(manifestDocument,template);
		for(int i=0;i<list.size();i++){
			Element ele =(Element)list.get(i);
			if(ele!=null){
				String name=ele.getName();
				
				//有儿子元素才是我想要干的
				if(ele.elements().size()>0){
					String value=mulTable.get(name);
					if(value!=null&&value.equals("mul")){
						//计算,判断该节点是否在它的所有儿子中都不再包含有MUL='Y'的节点
						if(hasNoSonMul(ele,mulTable)){
							// A name that occurs at several template places is added once for each
							// place.
							mulList.add(name);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * 功能：删除掉在xml转换成sql后出现的值null
	 * @return
	 */
	public  static List<Map<String,String>> replaceDatas(List<Map<String,String>> datas){
		List<Map<String,String>> datas1=new ArrayList<Map<String,String>>();
		List<String> keylist=new ArrayList<String>();
		
		// A null or empty list yields null.
		if(datas==null||datas.size()==0){
			return null;
		}
		
		// Only the keys of the first row are checked. Example: {a="null", b="x"} becomes {a="",
		// b="x"}. The maps are changed in place, and the returned list holds the same map objects.
		keylist.addAll(datas.get(0).keySet());
		for(int i=0;i<datas.size();i++){
			Map<String,String> data1=datas.get(i);
			for(int j=0;j<keylist.size();j++){
				String key=keylist.get(j);
				if(data1.get(key)==null||data1.get(key).equals("null")){
					data1.remove(key);
					data1.put(key, "");
				}
			}
			datas1.add(data1);
		}
		return datas1;
	}
	
	/**
	 * 抽取数据类表的信息
	 * 只处理非mul的子节点，有子节点的递归向下抽取
	 */
	Map<String,String>  exactSingData(Element root){
		if(root==null){
			return null;
		}
		Map<String,String> data=new HashMap<String,String>();
		List list = root.elements();
		//如果此节点的下一层有子节点..
		for(int i=0;i<list.size();i++){
			Element ele = (Element)list.get(i);
			// Only names present in mulTable with a value other than mul are read. Names missing
			// from mulTable are skipped as well.
			if(mulTable.get(ele.getName())!=null   &&!mulTable.get(ele.getName()).equals("mul")){
				// When an xhtml element has no child elements, the leaf branch below overwrites
				// this value with its plain text.
				if(exception.contains(ele.getName())){
					data.put(ele.getName(), tansEleToString(ele));
				}
				if(ele.elements().size()==0){
					//需要置空的字段转成空字符串
					if(nullDatas.contains(ele.getName())){
						data.put(ele.getName(), "");
					}else{
						// Names starting with brushKey ("signatures" unless set) are left out of
						// the row.
						if(!ele.getName().startsWith(this.brushKey)){
							data.put(ele.getName(), ele.getText());
						}
					}
				}else{
					//子节点还有子节点时，再次向下遍历..
					//如 attachments
					data.putAll(exactSingData(ele));
				}
			}
		}
		return data;
	}
	
	//在命令中规定的mul列表,因为在模板中是从根节点开始的,而X文件是从子节点的第一级开始的,
	//当两者添加节点不一致时，按照模板中的为准,如果X文件中没有,模板中的为null;这里用模板的生成条件
	private String getBottomMUL(Document doc,int i){
		Element root = doc.getRootElement();
		//此范围的mul列表为0直接返回根节点
		int size=mulList.size();
		// With an empty mulList the root name is used whatever i is. Otherwise i must be a valid
		// mulList index.
		if (size != 0) {
			return mulList.get(i);
		}else{
			return root.getName();
		}
	}
	/**
	 * 功能将此数据块的各信息抽取出来，放到Map<String,String>里，
	 * 并将依次放入到List<map<String,String>>  datas中去。
	 * @param doc
	 * @param keyMul--mulList中对应的mul序号
	 */
	private void exactDatas( Document doc,int keyMul){
		// The root's namespace prefix is added so the XPath below matches prefixed element names.
		String prefix=doc.getRootElement().getNamespacePrefix();
		//在mulList中对应keyMul对应的mulname
		String buttomMul=getBottomMUL(doc,keyMul);
		if(prefix!=null&&!prefix.equals("")){
			buttomMul=prefix+":"+ buttomMul;
		}
		// Matches every element of that name that has a parent element.
		List list = doc.selectNodes("//*/"+buttomMul);
		//获取不出来？
		if(list==null){
			return ;
		}
		//可能本身就没有mul，直接处理root
		if(list.size()==0)
			list.add(doc.getRootElement());
		// Each matched element yields one row. When nothing matched, the root alone was added to
		// the list.
		for(int i=0;i<list.size();i++){
			Element ele=(Element)list.get(i);
			// Ancestor values are added after the element's own values, so an ancestor's leaf
			// overwrites a same-named leaf below it.
			Map<String,String> data=new HashMap<String,String>();
			//抽取此节点下所有元素节点的信息
			data.putAll(exactSingData(ele));
			//将所有祖先节点的信息加入
			for(ele=ele.getParent();ele!=null;ele=ele.getParent()){
				data.putAll(exactSingData(ele));
			}
			datas.add(data);
		}
	}
	
	/*
	 * 当前节点有多个标签时，用于将它们转化成一个字符串
	 */
	private static String tansEleToString(Element ele){
		// Child elements are serialized with asXML and text nodes are appended as text. Example:
		// content "a" followed by <b>x</b> gives "a<b>x</b>". Other node kinds fail the Text cast
		// and are skipped.
		String xhtmltext="";
		List list = ele.content();
		for (int i = 0; i < list.size(); i++) {
			try {
				if(list.get(i) instanceof DefaultElement){
					Element sonele=(Element) list.get(i);
					String son=sonele.asXML();
					xhtmltext+=(son);
				}else{
					Text text=(Text) list.get(i);
					xhtmltext+=(text.getText());
				}
			} catch (Exception e) {
			}
		}
		return xhtmltext;
	}
	/**
	 * Reads the four documents from fixed local paths and extracts their rows.
	 */
	public static void main(String[] args) {
		Map<String, String> data = new HashMap<String,String>() ;
		data.putAll(data);
		Document manifestDoc=Util_lbq.readDocument("C:/Documents and Settings/user1/桌面/schema/test1/manifest.xsf");
		Document template=Util_lbq.readDocument("C:/Documents and Settings/user1/桌面/schema/test1/template.xml");
		Document dataDoc=Util_lbq.readDocument("C:/Documents and Settings/user1/桌面/schema/test1/Data.xml");
		Document model=Util_lbq.readDocument("C:/Documents and Settings/user1/桌面/schema/test1/model.xml");
		ExactDatasByXML e=new ExactDatasByXML( manifestDoc, template, dataDoc ,model);
		
		e.getDatas();
	}
}
