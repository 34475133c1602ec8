/*
 * Holds field permissions keyed by field name.
 */
package com.briraria.passsyn.xfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessControl {
		
	Map<String,Permission> acs=new HashMap<String,Permission>();
	
	public  List<Permission> getPermissions()
	{
		return new ArrayList<Permission>(acs.values());
	}

	public  void addPermission(Permission perm)
	{
		// A second permission for the same field name replaces the first; getPermission returns
		// null for an unknown name.
		acs.put(perm.getFiledName(), perm);
	}
	
	public  Permission getPermission(String fieldName)
	{
		return acs.get(fieldName);
	}
}
