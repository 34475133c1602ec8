/*
 * 替代件（stubs）：代替 USB Key 硬件设备。没有设备，数据对象存放在一个文件夹里，
 * 每个对象一个文件，文件名即对象标签。文件夹由 security-manager.xml 设定。
 */
package com.briraria.security.usbkey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class USBKey {
	private String folder;
	private String pin;

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void login(String pin) {
		this.pin = pin;
	}

	/** 读取标签为 label 的数据对象，没有该对象时返回 null */
	public byte[] readDataObject(String label) throws IOException {
		if (pin == null) {
			throw new IOException("USBKey not logged in");
		}
		File file = new File(folder, label);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
