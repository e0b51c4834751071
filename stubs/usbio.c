/* Stand-in for libusbio, the device's native library: /dev/obex is a plain file under the folder
 * that the environment variable USBIO_ROOT names. */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static int fd = -1;

JNIEXPORT jstring JNICALL Java_com_almero_lib_datamanager_USBio_open(JNIEnv *env, jobject self, jstring devName)
{
	char path[4096];
	const char *name = (*env)->GetStringUTFChars(env, devName, NULL);
	const char *root = getenv("USBIO_ROOT");

	snprintf(path, sizeof path, "%s%s", root ? root : "", name);
	(*env)->ReleaseStringUTFChars(env, devName, name);
	if (fd >= 0)
		close(fd);
	fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
	return (*env)->NewStringUTF(env, fd < 0 ? "open Fail" : "open Success");
}

JNIEXPORT jint JNICALL Java_com_almero_lib_datamanager_USBio_write(JNIEnv *env, jobject self, jbyteArray Array, jint Offset, jint Size)
{
	if (fd < 0)
		return -1;
	if (Offset < 0 || Size < 0 || Offset > (*env)->GetArrayLength(env, Array) - Size)
		return -2;
	jbyte *bytes = (*env)->GetByteArrayElements(env, Array, NULL);
	write(fd, bytes + Offset, Size);
	(*env)->ReleaseByteArrayElements(env, Array, bytes, JNI_ABORT);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_almero_lib_datamanager_USBio_close(JNIEnv *env, jobject self)
{
	int status = fd < 0 ? -1 : close(fd);

	fd = -1;
	return (*env)->NewStringUTF(env, status == 0 ? "close Success" : "close Fail");
}
