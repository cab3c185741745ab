/*
 * Stand-in for the native cookie library rsacookieapi, so that RSACookieAPI can be built, run
 * and tested. It does no encryption and no check of the cookie against a server or against the
 * client's user, address or agent: it takes those arguments and leaves them unused. The session
 * cookie DATATAG holds tags name=value joined by '&'. Settings come from the file named by
 * RSACOOKIEAPI_SETTINGS, with lines servername=url.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { NO_ERROR = 0, CANNOT_ACCESS_SETTINGS = 100, VALID_COOKIE_NOT_FOUND, DATA_TAG_NOT_FOUND,
	NOT_ENOUGH_MEMORY, INVALID_ARGUMENT };
enum { GET, SET, DELETE };

static __thread int last_error;

/* Copies a Java string; sets *err to INVALID_ARGUMENT for null, NOT_ENOUGH_MEMORY on failure. */
static char *chars(JNIEnv *env, jstring s, int *err)
{
	const char *c;
	char *r = NULL;
	if (!s) {
		*err = INVALID_ARGUMENT;
		return NULL;
	}
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c) {
		r = strdup(c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	if (!r)
		*err = NOT_ENOUGH_MEMORY;
	return r;
}

/* Returns the value of the cookie DATATAG in a Cookie header, cut at its ';', or NULL. */
static char *datatag(char *h)
{
	while (h) {
		h += strspn(h, " ");
		if (!strncmp(h, "DATATAG=", 8)) {
			h[8 + strcspn(h + 8, ";")] = 0;
			return h + 8;
		}
		h = strchr(h, ';');
		if (h)
			h++;
	}
	return NULL;
}

/*
 * Returns how many instances of name the tags hold and points *got at instance pos's value.
 * With out, writes the tags there: instance pos of name set to value, or added at the end where
 * there are exactly pos instances; where value is NULL, every instance is left out.
 */
static int walk(char *p, const char *name, int pos, const char *value, char *out, char **got)
{
	size_t n = strlen(name);
	int count = 0, written = 0;
	if (out)
		*out = 0;
	while (*p) {
		size_t len = strcspn(p, "&");
		char *eq = memchr(p, '=', len);
		int hit = (eq ? (size_t)(eq - p) : len) == n && !memcmp(p, name, n);
		int at = hit && count++ == pos;
		if (at)
			*got = eq ? eq + 1 : p + len;
		if (out && !(hit && !value)) {
			if (written++)
				*out++ = '&';
			out += at ? sprintf(out, "%s=%s", name, value) : sprintf(out, "%.*s", (int)len, p);
		}
		if (!p[len])
			break;
		p += len + 1;
	}
	if (out && value && count == pos)
		sprintf(out, "%s%s=%s", written ? "&" : "", name, value);
	return count;
}

/* Reads (GET), sets or deletes a tag in the datatag of a Cookie header. */
static jstring tag(JNIEnv *env, jstring jcookie, jstring jname, jint pos, jstring jvalue, int mode)
{
	int err = NO_ERROR, count;
	char *cookie = chars(env, jcookie, &err), *name = chars(env, jname, &err);
	char *value = mode == SET ? chars(env, jvalue, &err) : NULL, *tags = NULL, *out = NULL, *got = NULL;
	jstring r = NULL;
	if (!err && (!*name || pos < 0))
		err = INVALID_ARGUMENT;
	if (!err && !(tags = datatag(cookie)))
		err = VALID_COOKIE_NOT_FOUND;
	if (!err && mode != GET && !(out = malloc(strlen(tags) + strlen(name) + (value ? strlen(value) : 0) + 12)))
		err = NOT_ENOUGH_MEMORY;
	if (!err) {
		count = walk(tags, name, pos, value, out ? out + 8 : NULL, &got);
		if (mode == SET ? count < pos : mode == GET ? !got : !count)
			err = mode == SET ? INVALID_ARGUMENT : DATA_TAG_NOT_FOUND;
	}
	if (!err && mode == GET)
		got[strcspn(got, "&")] = 0;
	else if (!err)
		got = memcpy(out, "DATATAG=", 8);
	if (!err && !(r = (*env)->NewStringUTF(env, got)))
		err = NOT_ENOUGH_MEMORY;
	free(cookie);
	free(name);
	free(value);
	free(out);
	last_error = err;
	return r;
}

JNIEXPORT jint JNICALL Java_com_rsa_cookieapi_RSACookieAPI_RSAGetLastError(JNIEnv *env, jobject self)
{
	return last_error;
}

JNIEXPORT jstring JNICALL Java_com_rsa_cookieapi_RSACookieAPI_RSAGetWebIDURL(JNIEnv *env, jobject self,
	jstring jserver)
{
	int err = NO_ERROR;
	char *server = chars(env, jserver, &err), line[4096], *eq;
	const char *path = getenv("RSACOOKIEAPI_SETTINGS");
	FILE *f = server && path ? fopen(path, "r") : NULL;
	jstring r = NULL;
	if (!err)
		err = CANNOT_ACCESS_SETTINGS;
	while (f && err == CANNOT_ACCESS_SETTINGS && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		eq = strchr(line, '=');
		if (eq && (*eq = 0, !strcmp(line, server)))
			err = (r = (*env)->NewStringUTF(env, eq + 1)) ? NO_ERROR : NOT_ENOUGH_MEMORY;
	}
	if (f)
		fclose(f);
	free(server);
	last_error = err;
	return r;
}

#define FIXED(method, name) \
	JNIEXPORT jstring JNICALL Java_com_rsa_cookieapi_RSACookieAPI_##method(JNIEnv *env, jobject self, \
		jstring server, jstring cookie, jstring user, jstring ip, jstring agent, jstring data) \
	{ \
		return tag(env, cookie, (*env)->NewStringUTF(env, name), 0, NULL, GET); \
	}
FIXED(RSAGetUserName, "username")
FIXED(RSAGetShellField, "shell")
FIXED(RSAGetCSRFToken, "csrftoken")

JNIEXPORT jstring JNICALL Java_com_rsa_cookieapi_RSACookieAPI_RSAGetTagField(JNIEnv *env, jobject self,
	jstring server, jstring cookie, jstring user, jstring ip, jstring agent, jstring name, jint instance,
	jstring data)
{
	return tag(env, cookie, name, instance, NULL, GET);
}

JNIEXPORT jstring JNICALL Java_com_rsa_cookieapi_RSACookieAPI_RSASetTagField(JNIEnv *env, jobject self,
	jstring server, jstring cookie, jstring user, jstring ip, jstring agent, jstring name, jstring value,
	jint pos, jstring data)
{
	return tag(env, cookie, name, pos, value, SET);
}

JNIEXPORT jstring JNICALL Java_com_rsa_cookieapi_RSACookieAPI_RSADeleteTagField(JNIEnv *env, jobject self,
	jstring server, jstring cookie, jstring user, jstring ip, jstring agent, jstring name, jstring data)
{
	return tag(env, cookie, name, 0, NULL, DELETE);
}
