/*
 * SIGNPATH is set once at class load to the absolute path of a user folder in the working
 * directory, which is created if missing, using forward slashes.
 */
package com.briraria.passsyn.xfile.sign;

import java.io.File;

/*
 * 系统用到的全局变量
 */

public class SignConstant {
/*
	*用户签名文件夹路径
	*/
	public static String SIGNPATH = "E://user";
	static{
		File file = new File("user");
		if(!file.exists()){
			file.mkdir();
			SIGNPATH = file.getAbsolutePath();
			SIGNPATH = SIGNPATH.replace('\\','/');
		}else{
			SIGNPATH = file.getAbsolutePath();
			SIGNPATH = SIGNPATH.replace('\\','/');
		}
	}
	
}
