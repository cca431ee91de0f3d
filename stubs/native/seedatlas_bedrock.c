/*
 * Stand-in for the app's native world generator, Bedrock edition library
 * (libseedatlas_bedrock.so): nativeGenerateBedrockBiomes of com.elmeto.seedatlas.data.SeedMapNative.
 * Deterministic, plausible-looking output computed from the arguments (see seedatlas_world.c), not
 * the game's real generation.
 */
#include <jni.h>

#include "seedatlas_world.h"

/**
 * areaWidth*areaHeight biome ids, row-major, one per quart cell starting at quart (areaX, areaZ).
 * version is a Bedrock biome version (16 for 1.16, 17 for 1.17); it shares the terrain of the Java
 * version of its time, so these biomes line up with nativeGenerateRelief's heights.
 */
JNIEXPORT jintArray JNICALL Java_com_elmeto_seedatlas_data_SeedMapNative_nativeGenerateBedrockBiomes(
    JNIEnv *env, jobject thiz, jint version, jlong seed, jint areaX, jint areaZ, jint areaWidth, jint areaHeight,
    jint dimension, jint yHeight)
{
    SaWorld w;
    jintArray out = (*env)->NewIntArray(env, areaWidth * areaHeight);
    (void)thiz;
    if (!out) return out;
    jint *cells = (*env)->GetIntArrayElements(env, out, NULL);
    sa_world_init(&w, seed, version < 20 ? version + 4 : version);
    sa_biome_area(&w, areaX, areaZ, areaWidth, areaHeight, dimension, yHeight, (int32_t *)cells);
    (*env)->ReleaseIntArrayElements(env, out, cells, 0);
    return out;
}
