/*
 * Stand-in for sanguojni, the game's native library (the C++ game on the Cocos2d-x engine, not
 * rebuilt here). Each native callback of the Java half prints its call as one line through Java's
 * System.out: class, method and arguments in order, e.g. SystemChoiceBox.onChoiceSelected(1).
 * Strings are printed as they are, null as null, arrays of strings as [a, b].
 */
#include <jni.h>
#include <stdarg.h>

#define APPEND(sig) "(" sig ")Ljava/lang/StringBuilder;"

/* types has one letter an argument: Z boolean, I int, D double, S String, A String[] */
static void print_call(JNIEnv *env, const char *call, const char *types, ...)
{
	jclass sb_class = (*env)->FindClass(env, "java/lang/StringBuilder");
	jobject sb = (*env)->NewObject(env, sb_class, (*env)->GetMethodID(env, sb_class, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, call));
	jmethodID append_string = (*env)->GetMethodID(env, sb_class, "append", APPEND("Ljava/lang/String;"));
	jclass arrays_class = (*env)->FindClass(env, "java/util/Arrays");
	jmethodID arrays_to_string = (*env)->GetStaticMethodID(env, arrays_class, "toString", "([Ljava/lang/Object;)Ljava/lang/String;");
	va_list ap;

	(*env)->CallObjectMethod(env, sb, append_string, (*env)->NewStringUTF(env, "("));
	va_start(ap, types);
	for (const char *t = types; *t; t++) {
		jvalue value;
		const char *sig = APPEND("Ljava/lang/String;");
		if (t != types)
			(*env)->CallObjectMethod(env, sb, append_string, (*env)->NewStringUTF(env, ", "));
		switch (*t) {
		case 'Z':
			value.z = (jboolean)va_arg(ap, int);
			sig = APPEND("Z");
			break;
		case 'I':
			value.i = va_arg(ap, jint);
			sig = APPEND("I");
			break;
		case 'D':
			value.d = va_arg(ap, jdouble);
			sig = APPEND("D");
			break;
		case 'S':
			value.l = va_arg(ap, jobject);
			break;
		default:
			value.l = (*env)->CallStaticObjectMethod(env, arrays_class, arrays_to_string, va_arg(ap, jobject));
			break;
		}
		(*env)->CallObjectMethodA(env, sb, (*env)->GetMethodID(env, sb_class, "append", sig), &value);
	}
	va_end(ap);
	(*env)->CallObjectMethod(env, sb, append_string, (*env)->NewStringUTF(env, ")"));

	jclass system_class = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system_class, (*env)->GetStaticFieldID(env, system_class, "out", "Ljava/io/PrintStream;"));
	jclass out_class = (*env)->GetObjectClass(env, out);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, out_class, "println", "(Ljava/lang/Object;)V"), sb);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemChoiceBox_onChoiceSelected(JNIEnv *env, jclass cls, jint choiceIndex)
{
	print_call(env, "SystemChoiceBox.onChoiceSelected", "I", choiceIndex);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemFacebook_onFacebookAuthFinished(JNIEnv *env, jclass cls, jboolean success, jstring player_id, jstring player_name)
{
	print_call(env, "SystemFacebook.onFacebookAuthFinished", "ZSS", success, player_id, player_name);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemFacebook_onFacebookInviteFinished(JNIEnv *env, jclass cls, jboolean success, jstring request_id, jobjectArray invited_friends, jobjectArray app_friends)
{
	print_call(env, "SystemFacebook.onFacebookInviteFinished", "ZSAA", success, request_id, invited_friends, app_friends);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemFacebook_onFacebookShareFinished(JNIEnv *env, jclass cls, jboolean success, jboolean cancel, jstring error_msg)
{
	print_call(env, "SystemFacebook.onFacebookShareFinished", "ZZS", success, cancel, error_msg);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemLocation_onLocationChanged(JNIEnv *env, jclass cls, jdouble longitude, jdouble latitude)
{
	print_call(env, "SystemLocation.onLocationChanged", "DD", longitude, latitude);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemLocation_onFailWithError(JNIEnv *env, jclass cls, jstring errorString)
{
	print_call(env, "SystemLocation.onFailWithError", "S", errorString);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemStore_onGetProductDetail(JNIEnv *env, jclass cls, jstring sku, jstring title, jstring description, jstring price)
{
	print_call(env, "SystemStore.onGetProductDetail", "SSSS", sku, title, description, price);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemStore_onGetProductFinished(JNIEnv *env, jclass cls)
{
	print_call(env, "SystemStore.onGetProductFinished", "");
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemStore_onPurchaseProductFinished(JNIEnv *env, jclass cls, jstring purchaseData, jstring dataSignature, jboolean is_present, jboolean is_user_cancel, jstring purchaseMessage)
{
	print_call(env, "SystemStore.onPurchaseProductFinished", "SSZZS", purchaseData, dataSignature, is_present, is_user_cancel, purchaseMessage);
}

JNIEXPORT void JNICALL Java_com_fennonia_CoreMobile_android_SystemStoreYinlian_onReturnWithResult(JNIEnv *env, jclass cls, jstring data)
{
	print_call(env, "SystemStoreYinlian.onReturnWithResult", "S", data);
}

JNIEXPORT void JNICALL Java_com_fennonia_GuiMobile_android_GuiCommon_onWebViewCanceled(JNIEnv *env, jclass cls, jstring ret_url)
{
	print_call(env, "GuiCommon.onWebViewCanceled", "S", ret_url);
}
