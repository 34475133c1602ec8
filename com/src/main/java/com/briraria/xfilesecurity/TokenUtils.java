/*
 * Wraps a native PKCS#11 token library through JNI; the library is loaded when the class
 * initializes. Each helper follows the same sequence: findToken, login with the stored PIN, one
 * data-object operation, then closeToken. When no token is found, that sequence is skipped.
 * Exceptions are printed and not rethrown.
 */
package com.briraria.xfilesecurity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class TokenUtils {
	
	// User's PIN, the default is "1234"
	private static String userPIN = "1234";
	static
	{
		System.loadLibrary("ET199_PKCS11_DLL");
	}
	/**
	 * 查找tokenkey
	 * 
	 * @return boolean
	 */
	public static native boolean findToken();
	/**
	 * 判断是否插入token
	 * @return boolean
	 */
	public static native  boolean tokenFounded();
	
	/**
	 * 判断是否登陆
	 * @return boolean
	 */
	public static native  boolean hasLogin();
	
	/**
	 * 关闭tokenkey
	 * No Return
	 */
	public static native void closeToken();
	
	/**
	 * 登陆
	 * @param pin
	 * @return boolean
	 */
	public static native boolean  login(String pin);
	
	/**
	 * 注销TokenKey
	 */
	public static native void logout();
	/**
	 * 读数据
	 * @param authCode 数据标签
	 * @return  byte[]
	 */
	public static native byte[] readDataObject(String authCode);
	/**
	 * 写数据
	 * @param authCode 数据标签
	 * @param data 数据
	 */
	public static native void writeDataObject(String authCode, byte[] data);

	public static native void deleteAllDataObject();
	/**
	 * 设置用户密码
	 */
	public static void setUserPIN(String userPIN) {
		TokenUtils.userPIN = userPIN;
	}
	public static String getUserPIN() {
		return userPIN;
	}
	public void writeImage(String authCode,String filePath) {
		try {
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			   FileInputStream fis1 = new FileInputStream(filePath);
			// Reads the whole file into memory one byte at a time before the token is checked, so
			// the file is read even when no token is present.
			while(fis1.available()>0)
			{
				baos.write(fis1.read());
			}	
			fis1.close();
			baos.close();
			if (findToken()) {
				
				login(TokenUtils.getUserPIN());
				writeDataObject(authCode,baos.toByteArray());
				closeToken();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delAllData() {
		try {
			if (findToken()) {
				
				login(TokenUtils.getUserPIN());
				deleteAllDataObject();
				closeToken();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static byte[] readData(String lable){
		byte[] bytes = null;
		try {
			if (findToken()) {
				login(TokenUtils.getUserPIN());
				bytes=readDataObject(lable);
				closeToken();
			}
			// Returns null when no token is found or when any step throws; otherwise returns
			// whatever readDataObject gave.
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public static void main(String[] args) {
		try {
			TokenUtils tokenUtils = new TokenUtils();
			tokenUtils.delAllData();
			tokenUtils.writeImage("vaild", "E:\\user\\有效.gif");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
