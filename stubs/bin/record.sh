# 替代件（stubs）的共用部分：把程序名和参数记入记录文件后结束。
# 记录文件由环境变量 XFILE_PROGRAMS_LOG 指定，默认为当前目录下的 host-programs.log。
# Windows 程序自己拆分命令行，参数两边的双引号不属于参数：记录时去掉。
record() {
	printf '%s\n' "$*" | tr -d '"' >> "${XFILE_PROGRAMS_LOG:-host-programs.log}"
}
