/*
 * Stand-in for the vendor's native library "verifySecurity" (SugrVerifyAPKSignature.getInfo).
 * It holds no key and decodes nothing: each id is answered from the local settings file
 * verifySecurity.properties beside this file (lines "0x1234=value"); an unknown id answers "".
 * build.sh compiles it with gcc into libverifySecurity.so for java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef SETTINGS_PATH
#define SETTINGS_PATH "verifySecurity.properties"
#endif

JNIEXPORT jstring JNICALL
Java_com_quarinex_android_s_SugrVerifyAPKSignature_getInfo(JNIEnv *env, jobject self, jint type) {
    char line[1024];
    char value[1024] = "";
    FILE *f = fopen(SETTINGS_PATH, "r");
    if (f != NULL) {
        while (fgets(line, sizeof line, f) != NULL) {
            char *eq = strchr(line, '=');
            if (line[0] == '#' || eq == NULL) continue;
            *eq = '\0';
            if (strtol(line, NULL, 0) == type) {
                strcpy(value, eq + 1);
                value[strcspn(value, "\r\n")] = '\0';
                break;
            }
        }
        fclose(f);
    }
    return (*env)->NewStringUTF(env, value);
}
