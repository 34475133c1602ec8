/*
 * Holds one fixed form state: fill, note, sign or read.
 */
package com.briraria.passsyn.xfile;

public class FormState {
	
	public enum State{
		FILL,NOTE,SIGN,READ};
	private State state;
	
	public FormState(State state)
	{
		this.state=state;
	}
	
	public State getState()
	{
		return state;
	}

}
