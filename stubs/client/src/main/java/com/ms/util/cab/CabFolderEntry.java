/*
 * 替代件（stubs）：代替微软 Java SDK 的 CAB 工具包 com.ms.util.cab 中的文件夹条目（压缩方式）。
 */
package com.ms.util.cab;

public class CabFolderEntry {
	private int compressionType;

	/** type：0 不压缩，1 MSZIP，3 LZX；level 为窗口大小，gcab 不用 */
	public void setCompression(int type, int level) {
		this.compressionType = type;
	}

	public int getCompressionType() {
		return compressionType;
	}
}
