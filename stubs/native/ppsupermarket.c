/*
 * Stand-in written for this project, replacing the unavailable native library "ppsupermarket"
 * behind com.zenvetia.supermarket.JNISDK_SUPERMARKET. UrlEasyEncodeEx_Bin writes the data as
 * upper-case hex, two characters a byte, followed by 8 hex characters of a check sum (the sum of
 * the bytes, 32 bits), so the result is 2 * Length + 8 URL-safe bytes. The store server's
 * stand-in (stubs/robolectric/com/zenvetia/supermarket/StoreServer.java) decodes it.
 * Returns 0 for empty data and -1 when the output array is too small.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_zenvetia_supermarket_JNISDK_1SUPERMARKET_UrlEasyEncodeEx_1Bin(
		JNIEnv *env, jclass cls, jbyteArray data, jint length, jbyteArray encoded)
{
	static const char hex[] = "0123456789ABCDEF";
	jint n, i, out;
	unsigned int sum = 0;
	jbyte *in, *dst;

	if (data == NULL || encoded == NULL || length <= 0)
		return 0;
	n = (*env)->GetArrayLength(env, data);
	if (length > n)
		length = n;
	out = length * 2 + 8;
	if ((*env)->GetArrayLength(env, encoded) < out)
		return -1;
	in = (*env)->GetByteArrayElements(env, data, NULL);
	dst = (*env)->GetByteArrayElements(env, encoded, NULL);
	for (i = 0; i < length; i++) {
		unsigned char b = (unsigned char) in[i];
		sum += b;
		dst[2 * i] = hex[b >> 4];
		dst[2 * i + 1] = hex[b & 15];
	}
	for (i = 0; i < 8; i++)
		dst[2 * length + i] = hex[(sum >> (28 - 4 * i)) & 15];
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, encoded, dst, 0);
	return out;
}
