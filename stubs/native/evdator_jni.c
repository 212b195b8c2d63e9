/*
 * Stand-in for the native renderer library Evdator_jni. The real library drives the 3D renderer;
 * this one only holds the two native methods of evdator.EvdatorApp, each keeping the string it is
 * given. Built by the Maven build into target/native.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *install_dir = NULL;
static char **resource_dirs = NULL;
static int resource_dir_count = 0;

static char *copy_string(JNIEnv *env, jstring str)
{
    if (str == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    if (chars == NULL)
        return NULL;
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return copy;
}

JNIEXPORT void JNICALL Java_evdator_EvdatorApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring path)
{
    free(install_dir);
    install_dir = copy_string(env, path);
}

JNIEXPORT void JNICALL Java_evdator_EvdatorApp_addNativeResourceDir(JNIEnv *env, jclass cls, jstring path)
{
    char *copy = copy_string(env, path);
    if (copy == NULL)
        return;
    char **grown = realloc(resource_dirs, sizeof(char *) * (resource_dir_count + 1));
    if (grown == NULL)
    {
        free(copy);
        return;
    }
    resource_dirs = grown;
    resource_dirs[resource_dir_count++] = copy;
}
