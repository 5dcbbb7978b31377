/*
 * qcrop: native levels and the native crop of the high resolution decoder.
 * Pixels are reached through the Bitmap's own getPixels/setPixels, one row at a time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>

/* maps red, green and blue of every pixel through the three tables, alpha stays */
JNIEXPORT void JNICALL Java_org_brivinia_android_tools_image_NativeLevels_apply(JNIEnv *env, jobject thiz,
		jobject bitmap, jintArray redTable, jintArray greenTable, jintArray blueTable)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
	jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	jint red[256], green[256], blue[256];
	jintArray row;
	jint *px;
	jint x, y;
	uint32_t p;

	(*env)->GetIntArrayRegion(env, redTable, 0, 256, red);
	(*env)->GetIntArrayRegion(env, greenTable, 0, 256, green);
	(*env)->GetIntArrayRegion(env, blueTable, 0, 256, blue);

	row = (*env)->NewIntArray(env, w);
	px = malloc(w * sizeof(jint));

	for (y = h - 1; y >= 0; y--) {
		(*env)->CallVoidMethod(env, bitmap, getPixels, row, 0, w, 0, y, w, 1);
		if ((*env)->ExceptionCheck(env))
			break;
		(*env)->GetIntArrayRegion(env, row, 0, w, px);

		for (x = 0; x < w; x++) {
			p = (uint32_t) px[x];
			px[x] = (jint) ((p & 0xff000000u) | ((uint32_t) red[(p >> 16) & 0xff] << 16)
					| ((uint32_t) green[(p >> 8) & 0xff] << 8) | (uint32_t) blue[p & 0xff]);
		}

		(*env)->SetIntArrayRegion(env, row, 0, w, px);
		(*env)->CallVoidMethod(env, bitmap, setPixels, row, 0, w, 0, y, w, 1);
		if ((*env)->ExceptionCheck(env))
			break;
	}

	free(px);
}

/*
 * writes the centred crop of bmp to filePath as ARGB_8888 rows. Each row goes through a one-row
 * ARGB_8888 bitmap's copyPixelsToBuffer, so the bytes are in the order that
 * Bitmap.copyPixelsFromBuffer reads back on the host it runs on (RGBA on a device).
 * Landscape keeps (int)(width * percent) columns, portrait (int)(height * percent) rows,
 * computed in float like JpgDecoderCompletelyNative.start().
 */
JNIEXPORT jboolean JNICALL Java_org_brivinia_android_tools_vintagecam_model_effect_JpgDecoderCompletelyNative_crop(
		JNIEnv *env, jobject thiz, jobject bmp, jstring filePath, jdouble percent)
{
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jclass configCls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jclass bufferCls = (*env)->FindClass(env, "java/nio/Buffer");
	jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
	jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	jmethodID copyPixelsToBuffer = (*env)->GetMethodID(env, cls, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V");
	jmethodID rewind = (*env)->GetMethodID(env, bufferCls, "rewind", "()Ljava/nio/Buffer;");
	jint w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	jint cw = w, ch = h;
	float cropped;
	const char *path;
	FILE *out;
	jobject config, line, buffer;
	jintArray row;
	void *bytes;
	jint y;
	jboolean ok = JNI_TRUE;

	if (w < h) {
		cropped = (float) h * (float) percent;
		ch = (jint) cropped;
	} else {
		cropped = (float) w * (float) percent;
		cw = (jint) cropped;
	}

	path = (*env)->GetStringUTFChars(env, filePath, NULL);
	out = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, filePath, path);
	if (out == NULL)
		return JNI_FALSE;

	config = (*env)->GetStaticObjectField(env, configCls,
			(*env)->GetStaticFieldID(env, configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	line = (*env)->CallStaticObjectMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
			cw, 1, config);
	if ((*env)->ExceptionCheck(env)) {
		fclose(out);
		return JNI_FALSE;
	}
	row = (*env)->NewIntArray(env, cw);
	bytes = malloc((size_t) cw * 4);
	buffer = (*env)->NewDirectByteBuffer(env, bytes, (jlong) cw * 4);

	for (y = (h - ch) / 2; y < (h - ch) / 2 + ch; y++) {
		(*env)->CallVoidMethod(env, bmp, getPixels, row, 0, cw, (w - cw) / 2, y, cw, 1);
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, line, setPixels, row, 0, cw, 0, 0, cw, 1);
		if (!(*env)->ExceptionCheck(env))
			(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, rewind));
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, line, copyPixelsToBuffer, buffer);
		if ((*env)->ExceptionCheck(env) || fwrite(bytes, 4, cw, out) != (size_t) cw) {
			ok = JNI_FALSE;
			break;
		}
	}

	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, line, (*env)->GetMethodID(env, cls, "recycle", "()V"));
	free(bytes);
	if (fclose(out) != 0)
		ok = JNI_FALSE;
	return ok;
}
