/*
 * 替代件（stubs）：代替微软 Java SDK 的 CAB 工具包 com.ms.util.cab 中的 CabDecoder。
 * extract() 用 gcab -x 把 CAB 解到一个临时文件夹，再把每个文件交给回调接口给出的输出流。
 */
package com.ms.util.cab;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CabDecoder {
	private InputStream in;
	private CabDecoderInterface handler;

	public CabDecoder(InputStream in, CabDecoderInterface handler) {
		this.in = in;
		this.handler = handler;
	}

	/** 读完并关闭构造时给出的流 */
	public void extract() throws IOException {
		Path dir = Files.createTempDirectory("cab");
		Path cab = Files.createTempFile("cab", ".cab");
		try {
			try (InputStream input = in) {
				Files.copy(input, cab, StandardCopyOption.REPLACE_EXISTING);
			}
			Path files = dir.resolve("files");
			Files.createDirectory(files);
			Gcab.run(files.toFile(), Arrays.asList("-x", cab.toString()));
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(files)) {
				// Entries reach the handler in sorted path order, which need not be the order the
				// cabinet stores them in.
				paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			for (Path path : paths) {
				CabFileEntry entry = new CabFileEntry();
				entry.setName(files.relativize(path).toString().replace('\\', '/'));
				entry.setDate(new Date(Files.getLastModifiedTime(path).toMillis()));
				OutputStream os = handler.openOutputStream(entry);
				if (os != null) {
					Files.copy(path, os);
					handler.closeOutputStream(os, entry, true);
				}
			}
		} finally {
			Files.delete(cab);
			Gcab.delete(dir);
		}
	}
}
