/*
 * 替代件（stubs）：代替 jRegistryKey 的 Windows 注册表根键。
 */
package ca.beq.util.win32.registry;

public enum RootKey {
	HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
}
