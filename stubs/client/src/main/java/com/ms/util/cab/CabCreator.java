/*
 * 替代件（stubs）：代替微软 Java SDK 的 CAB 工具包 com.ms.util.cab 中的 CabCreator。
 * 加入的文件先写进一个临时文件夹，complete() 时用 gcab -c 打包并写到 create() 给出的流。
 * gcab 只会 MSZIP 压缩，所以 LZX 等压缩方式都按 MSZIP 打包。
 */
package com.ms.util.cab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class CabCreator {
	private CabProgressInterface progress;
	private OutputStream out;
	private Path dir;
	private boolean compress;
	private List<String> names = new ArrayList<String>();

	public CabCreator(CabProgressInterface progress) {
		this.progress = progress;
	}

	public void create(OutputStream out) throws IOException {
		this.out = out;
		this.dir = Files.createTempDirectory("cab");
	}

	public void newFolder(CabFolderEntry folder) {
		// Only the last newFolder call counts, since complete() packs every file in one gcab run,
		// whereas each CAB folder can keep its own compression type.
		this.compress = folder.getCompressionType() != 0;
	}

	/** 读完并关闭 in */
	public void addStream(InputStream in, CabFileEntry entry) throws IOException {
		String name = entry.getName().replace('\\', '/');
		File file = new File(dir.toFile(), name);
		file.getParentFile().mkdirs();
		try (InputStream input = in) {
			Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (entry.getDate() != null) {
			file.setLastModified(entry.getDate().getTime());
		}
		names.add(name);
	}

	public void complete() throws IOException {
		Path cab = Files.createTempFile("cab", ".cab");
		try {
			List<String> args = new ArrayList<String>();
			args.add("-c");
			if (compress) {
				args.add("-z");
			}
			args.add(cab.toString());
			args.addAll(names);
			Gcab.run(dir.toFile(), args);
			Files.copy(cab, out);
		} finally {
			Files.delete(cab);
			Gcab.delete(dir);
		}
	}
}
