/*
 * 替代件（stubs）：com.ms.util.cab 的 CAB 读写交给 Debian 的 gcab 命令（apt-get install gcab）。
 */
package com.ms.util.cab;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

class Gcab {

	/** 在 dir 中运行 gcab 和给定参数，失败时抛出 IOException */
	static void run(File dir, List<String> args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("gcab");
		command.addAll(args);
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT);
		try {
			int code = builder.start().waitFor();
			if (code != 0) {
				throw new IOException("gcab " + args + " exited with " + code);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	static void delete(Path path) throws IOException {
		try (Stream<Path> paths = Files.walk(path)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
