/*
 * Picks the first signature block that still has room: blocks are tried in signBlockList order,
 * each used as an XPath whose descendants are scanned.
 */
package com.briraria.passsyn.xfile.sign;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 处理填充类似大量的空白文件，根据其中的一些签名块规则进行填充
 * 使得大量的填充操作变得容易
 *
 */

public class SignFillDispose {
	
	private List<String> signBlockList=null;
	
	public void setSignBlockList(List<String> signBlockList){
		this.signBlockList=signBlockList;
	}
	
	public List<String> getSignBlockList(){
		return this.signBlockList;
	}
	
	public SignFillDispose(List<String> signBlockList){
		this.signBlockList=signBlockList;
	}
    
	/**
	 * 获取可以填充的签名块
	 * @param list
	 * @param templateDoc
	 * @return
	 */
    public String getFillSignBlock(List<String> list, Document templateDoc){

    	List<Element> eleList=null;
	    
	    for(String signBlock:signBlockList){
	    	// A block qualifies when it has a descendant with no child elements whose local name
	    	// is not in list. The result is the block's local name, e.g. signatures2 for
	    	// /my:myFields/my:signatures1/my:signatures2, and null means no block qualified.
	    	eleList=templateDoc.selectNodes(signBlock+"//*");
		    if(eleList!=null&& eleList.size()!=0){
		    	for(Element ele:eleList){
				    String signEle=ele.getName();
				    int count=ele.elements().size();
				    if(!list.contains(signEle)&&count==0){
				    	return signBlock.substring(signBlock.lastIndexOf(':')+1);
				    }
			    }
		    }
	    }
	    return null;  
    } 
}
