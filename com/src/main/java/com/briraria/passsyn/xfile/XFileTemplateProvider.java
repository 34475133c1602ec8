/*
 * Lets callers look up an XFileTemp by its template id.
 */
package com.briraria.passsyn.xfile;

public interface XFileTemplateProvider {

	public XFileTemp getXFileTemplate(String templateId);
	
}
