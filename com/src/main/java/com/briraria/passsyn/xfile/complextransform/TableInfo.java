/*
 * Holds one table: its column definitions, a dictionary between two name spaces, and rows stored
 * as string maps. The constructor derives refDicMap by inverting the dictionary. buildDatas uses
 * that inverse to re-key every row, and it runs on each setDatas and each getElEdatas call, so
 * rows added with insertRow still show up there.
 */
package com.briraria.passsyn.xfile.complextransform;

import com.briraria.passsyn.xfile.complextransform1.ColumnDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableInfo {
	private Map<String,String> dictionaryMap=new HashMap<String,String>();
	private Map<String,String> refDicMap=new HashMap<String,String>();
	private Map<String,ColumnDef> columnDefs =new HashMap<String,ColumnDef>();
	private String id;
	private List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
	private List<Map<String,String>> elEdatas = new ArrayList<Map<String,String>>();
	/**
	 * Key-set view of columnDefs, so it follows later changes to that map; stays null with the
	 * no-argument constructor.
	 */
	private Set<String> names;
	/**
	 * 构建数据集合
	 * 根据refDicMap推算出elEdatas
	 */
    private void buildDatas()
	{
		// Rebuilt from scratch on every call, so earlier converted rows are discarded.
		elEdatas=new ArrayList<Map<String,String>>();
		List<String> refKeys=new ArrayList<String>();
		refKeys.addAll(refDicMap.keySet());
		for(int i=0;i<datas.size();i++)
		{
			Map<String,String> data=datas.get(i);
			Map<String,String> newdata=new HashMap<String,String>();
			String refKye;
			String name;
			String value;
		    for(int j=0;j<refKeys.size();j++)
		    {
		    	refKye=refKeys.get(j);
		    	name=refDicMap.get(refKye);
		    	// A row lacking this key still gets an entry, with a null value.
		    	value=data.get(refKye);
		    	newdata.put(name, value);
		    }
		    elEdatas.add(newdata);
		}
	}
	public String getId() {
		return id;
	}
	public List<Map<String, String>> getDatas() {		
		return datas;
	}
	
	
	public int getCounter()
	{
		return datas.size();
	}
	
	public Map<String,ColumnDef> getColumnDefs() {
        return columnDefs;
    }
	
	/**
	 * Replaces the row list itself; later insertRow calls add to the list that was passed in.
	 */
	public void setDatas(List<Map<String, String>> datas) {
		this.datas = datas;
		buildDatas();
	}

	public TableInfo(){
		
	}
	public TableInfo(String id,Map<String,ColumnDef> columnDefs,Map<String,String> dictionaryMap)
	{
		this.id=id;
		this.columnDefs=columnDefs;
		this.names=columnDefs.keySet();
		this.dictionaryMap=dictionaryMap;
		reverseMap(dictionaryMap);
	}
	
	public void insertRow(Map<String,String> row)
	{
		datas.add(row);
	}
	
	public Set<String> getColNames() {
		return names;
	}
	public void clearTable()
	{
		datas.removeAll(datas);
	}
	public Map<String, String> getDictionaryMap() {
		return dictionaryMap;
	}
	
	public Map<String, String> getRefDicMap() {
		return refDicMap;
	}
	
	private void reverseMap(Map<String,String> map)
	{
		List<String> list= new ArrayList<String>();
		list.addAll(map.keySet());
		String key;
		String nkey;
		for(int i=0;i<list.size();i++)
		{
			key=list.get(i);
			nkey=map.get(key);
			if(nkey!=null)
			{
				// When two keys share a value, only one survives in refDicMap, depending on
				// HashMap iteration order; null values are skipped.
				refDicMap.put(nkey, key);
			}
		}
	}
	/**
	 * 获取按refDicMap转换后的数据行
	 */
	public List<Map<String, String>> getElEdatas() {
		buildDatas();
		return elEdatas;
	}
	
}
