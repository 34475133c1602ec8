/*
 * Contract for a rule that ties an expression to a target and can validate itself.
 */
package com.briraria.passsyn.xfile;

public interface Rule {

	public String getExpress();
	
	public String getTarget();
	
	public boolean validate();
	
}
