/*
 * 替代件（stubs）：代替微软 Java SDK 的 CAB 工具包 com.ms.util.cab 中的进度回调接口。
 */
package com.ms.util.cab;

public interface CabProgressInterface {
	Object progress(int type, long progressA, long progressB, Object[] info);
}
