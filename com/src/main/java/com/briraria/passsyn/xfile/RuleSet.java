/*
 * Collects rules keyed by target plus expression.
 */
package com.briraria.passsyn.xfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleSet {
	Map names=new HashMap();
	Map<String,Rule> rulers=new HashMap<String,Rule>();
		
	public List<Rule> getRulers(){
		return new ArrayList<Rule>(rulers.values());
	}
	
	public void addRuler(Rule ruler){
		if(this.validate(ruler)){
			// The key parts join without a separator, so target "a" with express "bc" and target
			// "ab" with express "c" share the key "abc", and the later rule replaces the earlier.
			rulers.put(ruler.getTarget()+ruler.getExpress(), ruler);
		}
	}
	
	private boolean validate(Rule ruler){
		return true;
	}
}
