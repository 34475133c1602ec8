/*
 * 替代件（stubs）：代替 jRegistryKey 的 Windows 注册表键。没有注册表，值从一个属性文件读取：
 * 系统属性 xfile.registry 给出的文件，默认为工作目录下的 xfile_workspace/registry.properties（UTF-8）。
 * 属性名是根键和路径，用 '/' 分隔，如 HKEY_CLASSES_ROOT/Applications/infopath.exe/shell/edit/command；
 * 非默认值（名称不为空）在后面再加 "/" 和值的名称。
 */
package ca.beq.util.win32.registry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class RegistryKey {
	private RootKey root;
	private String path;

	public RegistryKey(RootKey root, String path) {
		this.root = root;
		this.path = path;
	}

	public RegistryValue getValue(String name) {
		String key = root.name() + "/" + path.replace('\\', '/') + (name.length() == 0 ? "" : "/" + name);
		String file = System.getProperty("xfile.registry", "xfile_workspace/registry.properties");
		Properties values = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			values.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("registry settings not readable: " + file, e);
		}
		// Windows matches registry names regardless of case, but this Properties lookup is
		// case-sensitive, so keys in the file must match letter case exactly.
		String value = values.getProperty(key);
		if (value == null) {
			throw new IllegalStateException("registry value not found: " + key + " in " + file);
		}
		return new RegistryValue(name, value);
	}
}
