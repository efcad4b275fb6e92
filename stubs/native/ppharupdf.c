/*
 * Stand-in replacing the unavailable native library ppharupdf (loaded by
 * com.zenvetia.libharupdf.ppPDF), built on libharu. createPDFonSignKing writes one page per JPEG
 * in the given order, each page the size of its image. Returns 0 on success, 1 on any failure
 * (e.g. an image that is missing or not a JPEG); nothing is written on failure.
 */
#include <jni.h>
#include <hpdf.h>

static void on_error(HPDF_STATUS error, HPDF_STATUS detail, void *failed)
{
	(void)error; (void)detail;
	*(int *)failed = 1;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_libharupdf_ppPDF_createPDFonSignKing(JNIEnv *env, jobject self, jstring fileName, jobjectArray paths)
{
	int failed = 0;
	HPDF_Doc pdf = HPDF_New(on_error, &failed);
	if (!pdf)
		return 1;
	jsize n = (*env)->GetArrayLength(env, paths);
	for (jsize i = 0; i < n && !failed; i++) {
		jstring jpath = (jstring)(*env)->GetObjectArrayElement(env, paths, i);
		const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
		HPDF_Image image = path ? HPDF_LoadJpegImageFromFile(pdf, path) : NULL;
		if (image) {
			HPDF_REAL w = HPDF_Image_GetWidth(image), h = HPDF_Image_GetHeight(image);
			HPDF_Page page = HPDF_AddPage(pdf);
			HPDF_Page_SetWidth(page, w);
			HPDF_Page_SetHeight(page, h);
			HPDF_Page_DrawImage(page, image, 0, 0, w, h);
		} else
			failed = 1;
		if (path)
			(*env)->ReleaseStringUTFChars(env, jpath, path);
		(*env)->DeleteLocalRef(env, jpath);
	}
	if (!failed) {
		const char *out = (*env)->GetStringUTFChars(env, fileName, NULL);
		if (HPDF_SaveToFile(pdf, out) != HPDF_OK)
			failed = 1;
		(*env)->ReleaseStringUTFChars(env, fileName, out);
	}
	HPDF_Free(pdf);
	return failed;
}
