/*
 * 替代件（stubs）：代替原生库 reparent（Windows 下启动程序并把它的窗口嵌入 SWT 控件，见 com.weltenia.ReparentUtil）。
 * 这里只启动程序：命令行交给 /bin/sh -c，不嵌入窗口，立即返回进程号（启动失败返回 0）。
 * 一个分离的线程等待程序结束并回收它。
 */
#include <jni.h>
#include <pthread.h>
#include <spawn.h>
#include <stdint.h>
#include <sys/wait.h>

extern char **environ;

static void *reap(void *pid)
{
	waitpid((pid_t) (intptr_t) pid, NULL, 0);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_weltenia_ReparentUtil_startAndReparent(JNIEnv *env, jclass cls,
		jint parentHandle, jstring appPath, jstring windowName)
{
	const char *cmd = (*env)->GetStringUTFChars(env, appPath, NULL);
	char *argv[] = { "sh", "-c", (char *) cmd, NULL };
	pid_t pid = 0;
	pthread_t waiter;

	if (posix_spawn(&pid, "/bin/sh", NULL, NULL, argv, environ) != 0)
		pid = 0;
	(*env)->ReleaseStringUTFChars(env, appPath, cmd);
	if (pid > 0 && pthread_create(&waiter, NULL, reap, (void *) (intptr_t) pid) == 0)
		pthread_detach(waiter);
	return pid;
}
