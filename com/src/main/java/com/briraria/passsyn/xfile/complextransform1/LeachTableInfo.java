/*
 * Filters an XFile's data through an in-memory HSQLDB table. The template and data documents are
 * parsed into a TableInfo, and its rows are loaded into a table named after the template id with
 * an underscore prefix. That table is queried with the dynamic conditions joined by "and", and the
 * result rows are rendered back into documents and wrapped as XFiles. uniteXFile instead pools the
 * rows extracted from several documents and renders them together without any SQL. Both public
 * entry points read manifest.xsf and template.xml under the template's work path.
 */
package com.briraria.passsyn.xfile.complextransform1;

import com.briraria.passsyn.xfile.Condition;
import com.briraria.passsyn.xfile.Dom4jUtil;
import com.briraria.passsyn.xfile.XFile;
import com.briraria.passsyn.xfile.XFileData;
import com.briraria.passsyn.xfile.XFileTemp;
import com.briraria.passsyn.xfile.transform3.Util_lbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/*
 * 功能：将XFile文档转换成符合如下要求的一个或多个XFile文档：
 *  1）主表根据条件只选择出一条记录；
 *  2）依赖于主表的明细表的明细表中全部的符合条件的数据；
 */
public class LeachTableInfo {
	/*
	 * 功能：按条件过滤XFile文档中的数据
	 * 输入：XFile文档，动态条件
	 * 输出：List<XFile>列表
	 */
	public static List<XFile> leachXFileInfo(XFile xfile,List<Condition> dynamicCon){
		//1.将要使用的原来的表放到数组中
		XFileTemp xft=xfile.getTemplate();
		XFileData xfd=xfile.getData();
		
		Document sampleDoc=xft.getDOMModel();
		
		SampledataInfo sampledata=new SampledataInfo(sampleDoc);
		
		Document dataDoc=xfd.getContent();		
		//得到manifest文件
		System.out.println(xft.getWorkPath()+"/infopath/manifest.xsf");
		Document manifestDoc=Dom4jUtil.readDocument(xft.getWorkPath()+"/infopath/manifest.xsf");
		//得到模板文件
		System.out.println(xft.getWorkPath()+"/infopath/template.xml");		
		Document tempDoc=Dom4jUtil.readDocument(xft.getWorkPath()+"/infopath/template.xml");
		
		//得到model文件
		Document model=xft.getDOMModel();
		
		//2.取出数据文档(此函数是从取数据文档开始，先进行了分析)
		ExactDatasByXML ed=new ExactDatasByXML(manifestDoc,tempDoc,dataDoc,model);
		
		//3.将上述两类信息存放到数据表类中
		TableInfo tableInfo=new TableInfo(xft.getId(),sampledata.getColumnDefs());
		// The table takes its column definitions from the template model and its rows from the
		// values extracted out of the data document.
		tableInfo.setDatas(ed.getDatas());
		
		//4.连接到hsqldb,进行实际的查询工作
		TableInfo outTable=leachTableInfo(tableInfo,dynamicCon);
		
		//5.将输出表转成XML文档
		OutDataFile odf=new OutDataFile();
		List<Document> leachdataDoc=odf.outDatasFile(tempDoc, manifestDoc, model, outTable.getDatas());
		
		//6.将输出文档写成XFILE文件
		List<XFile> xfiles=transToXFile(leachdataDoc,xft);
		
		return xfiles;
	}	
	/*
	 * 功能：根据数据文档做一次SQL取数据操作，取出符合条件的数据
	 */
	private static TableInfo leachTableInfo(TableInfo tableInfo,List<Condition> dynamicCon){
		// The output shares the input's id and column definitions, but its rows come only from the
		// query results.
		TableInfo output=new TableInfo(tableInfo.getId(),tableInfo.getColumnDefs());
		Connection connection=getConnection();
		try {
			//1.刚从XML文档过来粗糙地采集到的数据放到HSQL数据库中
			Statement stmt=connection.createStatement();
			CreateTableSQL createSQL=new CreateTableSQL();
			try{
			//用于删除原来的表结构
			stmt.executeUpdate("drop table _"+tableInfo.getId()+";");			
			System.out.println("drop table _"+tableInfo.getId()+" OK;");
			}catch(Exception e){
				//如果没有此表（有可能）
			}
			//创建HSQL数据库中的表
			System.out.println(createSQL.createSQL(tableInfo));
			stmt.executeUpdate(createSQL.createSQL(tableInfo));
			// insertSQL is given 1-based row numbers, 1 through getCounter().
			for(int j=0;j<tableInfo.getCounter();j++){
				//将collector放到内存数据库中去
				System.out.println(createSQL.insertSQL(tableInfo,j+1));
				stmt.executeUpdate(createSQL.insertSQL(tableInfo,j+1));
			}
			//2.SQL取数据操作
			//1:主表数据，以XXX开头
			//2:从表数据，以XXXlist开头
			String transformScript=SelectAllSQL(tableInfo,dynamicCon);
			System.out.println("the SQL is:"+transformScript);
			try{
				//此时符合条件的多条项目被选了出来
				ResultSet rs = stmt.executeQuery(transformScript);
				//****************输出符合条件的数据*******************
				
				String[] names=output.getColNames().toArray(new String[0]);
				while (rs.next()) {//使每一条记录走向下一条记录，并判断这条记录是否存在
					Map<String,String> map=new HashMap<String, String>();
					Map<String,ColumnDef> def=output.getColumnDefs();
					for(int i=0;i<names.length;i++){
						// A NULL column is stored as "", while an empty boolean column is stored
						// as "false"; for example, a boolean read as "" ends up as "false".
						if(rs.getString("_"+names[i])!=null){
							String value=rs.getString("_"+names[i]);//注意!!!被定义成boolean类型的空值
																	//都会都转化成false
							if(def.get(names[i]).getType().equals("boolean")){
								if(value.equals(""))
									value="false";
							}
							System.out.print("|  "+value);
							map.put(names[i], value);
						}else{
							map.put(names[i], "");
						}
					}
					System.out.print("|");
					System.out.println();
					output.insertRow(map);
				}
				
			}catch(Exception e){
				System.out.println("SQL语句错误");
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			//关闭连接，同时释放语句和结果集
			try {
				// If getConnection returned null, createStatement throws and the outer catch
				// prints it, the close failure here is swallowed, and an empty output is returned.
				connection.close();
			} catch (Exception e) {
			}
		}
		return output;	
	}
	private static Connection getConnection() {
        Connection con = null;
        try {
            Class.forName("org.hsqldb.jdbcDriver");
            // The database name is fixed, so all calls share one in-memory database.
            String url = "jdbc:hsqldb:mem:aname";
            con = DriverManager.getConnection(url, "sa", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return con;
    }
	

	/*
	 * 功能：得到所有字段的查询SQL
	 */
	private static String SelectAllSQL(TableInfo tableInfo,List<Condition> dynamicCon){
		//select * from staff as m where id=1;
		String sql="select * from ";

		sql+="_"+tableInfo.getId();
		// A null or empty list gives no where clause. For example, conditions a=1 and b=2 produce
		// "select * from _T where a=1 and b=2;" once the trailing " and " is cut off.
		if(dynamicCon!=null&&!dynamicCon.isEmpty()){
			sql+=" where ";
			// DisposeDynamic rewrites each Condition's expression in place and returns a new list
			// holding the same objects.
			dynamicCon=DisposeDynamic(dynamicCon);
			for(int i=0;i<dynamicCon.size();i++){
				String condition=dynamicCon.get(i).getExpression();
				sql+=condition+" and ";
			}		
			sql=sql.substring(0, sql.length()-" and ".length());
		}
		sql+=";";
		return sql;
	}
	
	/*
	 * 功能：转换并合并一组Document
	 */
	public static List<XFile> uniteXFile(List<Document> documents,XFileTemp xfiletemp){
		OutDataFile odf = new OutDataFile();
		
		//得到manifest文件
		Document manifestDoc=Dom4jUtil.readDocument(xfiletemp.getWorkPath()+"/infopath/manifest.xsf");
		//得到模板文件
		Document template=Dom4jUtil.readDocument(xfiletemp.getWorkPath()+"/infopath/template.xml");
		
		// Rows from all the documents are concatenated in list order before a single rendering
		// pass.
		List<Map<String, String>> datas=new ArrayList<Map<String, String>>();
		Document model=xfiletemp.getDOMModel();
		for(int i=0;i<documents.size();i++){
			Document document=documents.get(i);
			ExactDatasByXML edx=new ExactDatasByXML(manifestDoc,template,document,model);
			datas.addAll(edx.getDatas());
		}
		List<Document> docs=odf.outDatasFile(template, manifestDoc, model, datas);
		return transToXFile(docs,xfiletemp);
	}

	/*
	 * 功能：将一组Document封装成XFile列表
	 */
	private static List<XFile> transToXFile(List<Document> documents,XFileTemp template){
		List<XFile> xfiles=new ArrayList<XFile>();
		//1.如果这个文档列表没有数据的话，直接返回一个NULL
		if(documents==null||documents.size()==0){
			return null;
		}
		
		for(int i=0;i<documents.size();i++){
			Document doc=documents.get(i);
			XFileData data=new XFileData(template);
			try {
				// A content failure is only printed, and the XFile is still added.
				data.setContent(doc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			XFile xfile=new XFile(template,data);
			xfiles.add(xfile);
			
		}
		return xfiles;
	}
	
	/*
	 * 功能：只是为了适应hsql
	 */
	static List<Condition> DisposeDynamic(List<Condition> dynamicCon){
		
		if(dynamicCon==null){
			return null;
		}
		
		List<Condition> dynamicCon1=new ArrayList<Condition>();
		
		for(int i=0;i<dynamicCon.size();i++){
			Condition condition=dynamicCon.get(i);
			String condStr=condition.getExpression();
			// 先换掉 && 和 ||，表名才能在它们处断开
			condStr=condStr.replace("&&", " and ");
			condStr=condStr.replace("||", " or ");
			String inCond=condStr;
			Set<String> values=new HashSet<String>();
			// The loop runs once per colon in condStr; each pass takes a value from inCond and
			// then moves inCond past its first colon, while the set drops duplicates.
			for(int pos=condStr.indexOf(":");pos!=-1;pos=condStr.indexOf(':', pos + 1)){
				values.add(Util_lbq.upSubString(':', inCond));
				inCond=inCond.substring(inCond.indexOf(':')+1);
			}
			List<String> valueList= new ArrayList<String>();
			valueList.addAll(values);
			//1.对值进行处理
			for(int idx=0;idx<valueList.size();idx++){
				String value=valueList.get(idx);
				// Each collected value followed by a colon gets an underscore prefix. If the value
				// is emp, then emp:[age]==3 goes through this line and the steps below as
				// _emp:[age]==3, then _emp:_[age]==3, then _emp:_age==3, and finally _emp._age=3.
				condStr=condStr.replace(value+":", "_"+value+":");
			}
			//2.替换所有的符号 [ or ]
			condStr=condStr.replace(":[", ":_[");
			condStr=condStr.replace("[", "");
			condStr=condStr.replace("]", "");
			condStr=condStr.replace(":", ".");
			condStr=condStr.replace("==", "=");
			// The caller's Condition object is modified in place, not copied.
			condition.setExpression(condStr);
			dynamicCon1.add(condition);
		}
		
		return dynamicCon1;
	}

	public static void main(String[] args){
		
	}
}
