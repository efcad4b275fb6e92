/*
 * Stand-in for libPPEncryptor, the native library of com.zenvetia.protection.PPEncryptor, which
 * authenticates the signing device as genuine. The real library can't be had, and this is a
 * protection check that stays in force: command 1 is a fresh challenge that is written to the
 * device, but no answer is ever accepted (isDongleUsable is always false), so the handshake ends
 * as "auth failed" and command 2 is never reached.
 */
#include <jni.h>
#include <stdlib.h>
#include <time.h>

/* Command 1: byte 0 names the command (1), the rest of the buffer's length is a random challenge. */
JNIEXPORT jbyteArray JNICALL Java_com_zenvetia_protection_PPEncryptor_genEncryptCommand1(JNIEnv *env, jclass cls, jbyteArray data)
{
	static int seeded;
	jsize n = data ? (*env)->GetArrayLength(env, data) : 20;
	jbyte cmd[256];
	jsize i;
	jbyteArray out;
	if (n < 1 || n > 256)
		n = 20;
	if (!seeded) {
		srand((unsigned) time(NULL));
		seeded = 1;
	}
	cmd[0] = 1;
	for (i = 1; i < n; i++)
		cmd[i] = (jbyte) (rand() & 0xFF);
	out = (*env)->NewByteArray(env, n);
	if (out)
		(*env)->SetByteArrayRegion(env, out, 0, n, cmd);
	return out;
}

/* No device answer is accepted. */
JNIEXPORT jboolean JNICALL Java_com_zenvetia_protection_PPEncryptor_isDongleUsable(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray up_promo)
{
	return JNI_FALSE;
}

/* Only reached after isDongleUsable accepted an answer, which never happens: no command. */
JNIEXPORT jbyteArray JNICALL Java_com_zenvetia_protection_PPEncryptor_genEncryptCommand2(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray up_promo)
{
	return NULL;
}
