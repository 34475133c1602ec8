/*
 * Result codes for DisposeSignDate.countFillSignState: 0 means signing finished, -1 a certificate
 * mismatch with the logged-in key.
 */
package com.briraria.passsyn.xfile.sign;

public class FillSignConstant {
	
	public static final int FILL_NO_SIGN = 1 ;
	public static final int FILL_SIGN_OTHER = 2;
	
	public static final int FILL_RESIGN = 3;
	public static final int FILL_SIGN_FINISH = 0 ;
	
	public static final int FILL_WITH_ERROR_CERTIFICATE = -1;
}
