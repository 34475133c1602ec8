/*
 * 替代件（stubs）：代替 jRegistryKey 的注册表值。
 */
package ca.beq.util.win32.registry;

public class RegistryValue {
	private String name;
	private String value;

	public RegistryValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getStringValue() {
		return value;
	}
}
