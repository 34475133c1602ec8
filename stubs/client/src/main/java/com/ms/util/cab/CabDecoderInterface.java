/*
 * 替代件（stubs）：代替微软 Java SDK 的 CAB 工具包 com.ms.util.cab 中解压时的回调接口。
 */
package com.ms.util.cab;

import java.io.InputStream;
import java.io.OutputStream;

public interface CabDecoderInterface extends CabProgressInterface {
	/** 返回写入该文件的流，返回 null 时跳过该文件 */
	OutputStream openOutputStream(CabFileEntry entry);

	boolean closeOutputStream(OutputStream os, CabFileEntry entry, boolean ok);

	InputStream openCabinet(String cabinetName, String diskName);

	boolean reservedAreaData(int dataType, byte[] reserved, int reservedOffset, byte[] extra, int extraOffset);
}
