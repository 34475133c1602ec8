/*
 * Prepares the valid and invalid signature images on disk from a USB key, on its own thread: run
 * logs into the key, reads the stored image bytes or generates them from a background image and
 * the current user name, and hands them to buildSignShow. That method writes the valid image under
 * SignConstant.SIGNPATH and then builds the invalid one from the background, the valid image and
 * an overlay through PressMarker. isValidSource reports whether the writes succeeded, so it is
 * meaningful only after the thread has finished.
 */
package com.briraria.passsyn.xfile.sign;

import com.briraria.common.ui.util.LoginManager;
import com.briraria.framework.spring.ObjectFactory;
import com.briraria.passsyn.xfile.model.FileUtil;
import com.briraria.security.usbkey.USBKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class CertificateSourceDispose extends Thread {
	/**
	 * File names under SignConstant.SIGNPATH for the valid and invalid images; the setters must be
	 * called before the thread starts to take effect.
	 */
	private String validSignShow = "有效.gif";
	private String invalidSignShow = "无效.gif";
	/**
	 * Set true only after the image writes finish without an exception and reset to false when
	 * they fail; it stays false if the directory check returns early.
	 */
	private boolean isValidSource = false;
	/**
	 * Relative paths, resolved against the process working directory: the base image for generated
	 * signatures and invalid images, and the overlay pressed on top to mark an image invalid.
	 */
	private static final String BLACKGROUND = "xfile_workspace/script/blackground.gif" ;
	private static final String INVALID = "xfile_workspace/script/invaild.gif" ;

	
	public String getInvalidSignShow() {
		return invalidSignShow;
	}

	public void setInvalidSignShow(String invalidSignShow) {
		this.invalidSignShow = invalidSignShow;
	}

	public String getValidSignShow() {
		return validSignShow;
	}

	public void setValidSignShow(String validSignShow) {
		this.validSignShow = validSignShow;
	}		
	
	public boolean isValidSource() {
		return isValidSource;
	}

	/**
	 * Writes both images straight from the given bytes, one byte at a time, overwriting existing
	 * files. The directory check accepts an existing directory or one that mkdir just made, and
	 * mkdir creates only the last level.
	 */
	private void buildSignShow(byte[] effectByte, byte[] ineffectByte ){
		File file = new File(SignConstant.SIGNPATH) ;
		if((file.exists() && file.isDirectory()) || file.mkdir() ){  
		}else {
			return ;
		}
		
		
		File effectfile = new File(SignConstant.SIGNPATH, getValidSignShow());
		File inEffectfile = new File(SignConstant.SIGNPATH, getInvalidSignShow());
		try {
			FileOutputStream fos = new FileOutputStream(effectfile);
			ByteArrayInputStream bais1 = new ByteArrayInputStream(effectByte);
			while (bais1.available() > 0) {
				fos.write(bais1.read());
			}
			fos.close();
			bais1.close();
			
			fos = new FileOutputStream(inEffectfile);
			bais1 = new ByteArrayInputStream(ineffectByte);
			while (bais1.available() > 0) {
				fos.write(bais1.read());
			}
			fos.close();
			bais1.close();
			isValidSource = true;
		} catch (Exception e) {
			isValidSource = false;
			e.printStackTrace();
		}
		
		return ;
	}


	/**
	 * Writes the valid image like the two-array form, then derives the invalid image from it.
	 * productInValidSign reads the valid file back from disk, so it must run after fos.close().
	 */
	private void buildSignShow(byte[] effectByte ){
		File file = new File(SignConstant.SIGNPATH) ;
		if((file.exists() && file.isDirectory()) || file.mkdir() ){  
		}else {
			return ;
		}
		
		
		File effectfile = new File(SignConstant.SIGNPATH, getValidSignShow());
		try {
			FileOutputStream fos = new FileOutputStream(effectfile);
			ByteArrayInputStream bais1 = new ByteArrayInputStream(effectByte);
			while (bais1.available() > 0) {
				fos.write(bais1.read());
			}
			fos.close();
			bais1.close();
			
			// productInValidSign catches its own exceptions, so isValidSource here reflects only
			// the valid image write.
			productInValidSign(); 
			isValidSource = true;
		} catch (Exception e) {
			isValidSource = false;
			e.printStackTrace();
		}
		
		return ;
	}

	/**
	 * Copies the background to the invalid file, then passes first the valid image and then the
	 * INVALID overlay to PressMarker.pressImage with that file as target at offset 0,0. The order
	 * of the two calls decides which one ends up on top.
	 */
	private void productInValidSign() {

		try {
			File inEffectfile = new File(SignConstant.SIGNPATH, getInvalidSignShow());
			File blackFile = new File( BLACKGROUND ); 
			FileUtil.copyFile(blackFile, inEffectfile);
			PressMarker.pressImage(SignConstant.SIGNPATH+"/"+validSignShow, inEffectfile.getPath(), 0, 0 );
			PressMarker.pressImage( INVALID, inEffectfile.getPath(), 0, 0 );
		} catch (Exception e) {
		}
	}

	/**
	 * Logs in with the PIN from LoginManager and reads the stored image. If nothing is stored,
	 * markToSign builds one from the background and the user name, with the valid image path as
	 * target. Any failure, including login, is printed and leaves isValidSource as it was.
	 */
	public void disposeTokenSource() {
		USBKey usbkey = (USBKey) ObjectFactory.getObject("USBKey");
		try{
			usbkey.login(LoginManager.getPingNumber());
			byte[] effectByte = usbkey.readDataObject("vaild");
			if(effectByte == null || effectByte.length <= 0 ){
		 		String targetFilePath = SignConstant.SIGNPATH+"/"+validSignShow;
				effectByte = PressMarker.markToSign(BLACKGROUND, targetFilePath , LoginManager.getCurrentUserName());
			}
			this.buildSignShow(effectByte); 
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run(){
		this.disposeTokenSource() ;
	}
	
	/**
	 * Prints the current date and time; it does not touch the key.
	 */
	public static void main(String[] args) {
		
		Date date = new Date();	
		System.out.println(date.toString());
	}

}
