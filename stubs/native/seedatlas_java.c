/*
 * Stand-in for the app's native world generator, Java edition library (libseedatlas_java.so): the
 * JNI entry points of com.elmeto.seedatlas.data.SeedMapNative except nativeGenerateBedrockBiomes.
 * Deterministic, plausible-looking output computed from the arguments (see seedatlas_world.c), not
 * the game's real generation.
 */
#include <jni.h>
#include <stdlib.h>

#include "seedatlas_world.h"

#define JNI_NAME(name) Java_com_elmeto_seedatlas_data_SeedMapNative_##name

/** Biome id at a block; the cell is the block's quart (4x4 blocks), as on the map tiles. */
JNIEXPORT jint JNICALL JNI_NAME(nativeBiomeAt)(JNIEnv *env, jobject thiz, jint mcVersion, jlong seed,
                                               jint blockX, jint blockZ, jint dimension, jint yHeight)
{
    SaWorld w;
    (void)env, (void)thiz;
    sa_world_init(&w, seed, mcVersion);
    return sa_biome(&w, dimension, sa_fdiv(blockX, 4) * 4 + 2, sa_fdiv(blockZ, 4) * 4 + 2, yHeight);
}

/** One ARGB colour per biome id, indexed by id (SA_BIOME_COUNT entries). */
JNIEXPORT jintArray JNICALL JNI_NAME(nativeBiomeColors)(JNIEnv *env, jobject thiz)
{
    jint colors[SA_BIOME_COUNT];
    jintArray out = (*env)->NewIntArray(env, SA_BIOME_COUNT);
    (void)thiz;
    if (!out) return out;
    for (int i = 0; i < SA_BIOME_COUNT; i++) colors[i] = (jint)sa_biome_color(i);
    (*env)->SetIntArrayRegion(env, out, 0, SA_BIOME_COUNT, colors);
    return out;
}

/** areaWidth*areaHeight biome ids, row-major, one per quart cell starting at quart (areaX, areaZ). */
JNIEXPORT jintArray JNICALL JNI_NAME(nativeGenerateBiomes)(JNIEnv *env, jobject thiz, jint mcVersion, jlong seed,
                                                           jint areaX, jint areaZ, jint areaWidth, jint areaHeight,
                                                           jint dimension, jint yHeight)
{
    SaWorld w;
    jintArray out = (*env)->NewIntArray(env, areaWidth * areaHeight);
    (void)thiz;
    if (!out) return out;
    jint *cells = (*env)->GetIntArrayElements(env, out, NULL);
    sa_world_init(&w, seed, mcVersion);
    sa_biome_area(&w, areaX, areaZ, areaWidth, areaHeight, dimension, yHeight, (int32_t *)cells);
    (*env)->ReleaseIntArrayElements(env, out, cells, 0);
    return out;
}

/**
 * 2*areaWidth*areaHeight floats for the Overworld surface, per quart cell, row-major: first the
 * terrain heights in blocks (sea level 63), then the surface biome ids as floats.
 */
JNIEXPORT jfloatArray JNICALL JNI_NAME(nativeGenerateRelief)(JNIEnv *env, jobject thiz, jint mcVersion, jlong seed,
                                                             jint areaX, jint areaZ, jint areaWidth, jint areaHeight)
{
    SaWorld w;
    jfloatArray out = (*env)->NewFloatArray(env, 2 * areaWidth * areaHeight);
    (void)thiz;
    if (!out) return out;
    jfloat *cells = (*env)->GetFloatArrayElements(env, out, NULL);
    sa_world_init(&w, seed, mcVersion);
    sa_relief_area(&w, areaX, areaZ, areaWidth, areaHeight, cells);
    (*env)->ReleaseFloatArrayElements(env, out, cells, 0);
    return out;
}

/** Spawn block as [x, z]. */
JNIEXPORT jintArray JNICALL JNI_NAME(nativeSpawn)(JNIEnv *env, jobject thiz, jint mcVersion, jlong seed)
{
    SaWorld w;
    int spawn[2];
    jintArray out = (*env)->NewIntArray(env, 2);
    (void)thiz;
    if (!out) return out;
    sa_world_init(&w, seed, mcVersion);
    sa_spawn(&w, spawn);
    (*env)->SetIntArrayRegion(env, out, 0, 2, (const jint *)spawn);
    return out;
}

/** count strongholds as [x0, z0, x1, z1, ...] in blocks, nearest ring first. */
JNIEXPORT jintArray JNICALL JNI_NAME(nativeStrongholds)(JNIEnv *env, jobject thiz, jint mcVersion, jlong seed,
                                                        jint count)
{
    SaWorld w;
    jintArray out = (*env)->NewIntArray(env, count > 0 ? 2 * count : 0);
    (void)thiz;
    if (!out) return out;
    sa_world_init(&w, seed, mcVersion);
    for (int i = 0; i < count; i++) {
        int point[2];
        sa_stronghold(&w, i, point);
        (*env)->SetIntArrayRegion(env, out, 2 * i, 2, (const jint *)point);
    }
    return out;
}

/**
 * Structures of the asked types inside the block box [minX..maxX] x [minZ..maxZ] as triples
 * [type, x, z, ...], by type in the asked order. Each type lives in its own dimension; ids unknown
 * or too new for the version give nothing.
 */
JNIEXPORT jintArray JNICALL JNI_NAME(nativeStructures)(JNIEnv *env, jobject thiz, jint mcVersion, jlong seed,
                                                       jintArray structureTypes, jint minX, jint minZ, jint maxX,
                                                       jint maxZ)
{
    SaWorld w;
    jsize typeCount = (*env)->GetArrayLength(env, structureTypes), size = 0, capacity = 96;
    jint *types = (*env)->GetIntArrayElements(env, structureTypes, NULL);
    jint *found = malloc(sizeof(jint) * (size_t)capacity);
    (void)thiz;
    sa_world_init(&w, seed, mcVersion);
    for (jsize t = 0; t < typeCount; t++) {
        int spacing = sa_structure_spacing(&w, types[t]), x, z;
        if (!spacing) continue;
        for (int rz = sa_fdiv(minZ, spacing); rz <= sa_fdiv(maxZ, spacing); rz++)
            for (int rx = sa_fdiv(minX, spacing); rx <= sa_fdiv(maxX, spacing); rx++) {
                if (!sa_structure_in_region(&w, types[t], rx, rz, &x, &z)) continue;
                if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                if (size + 3 > capacity) found = realloc(found, sizeof(jint) * (size_t)(capacity *= 2));
                found[size++] = types[t], found[size++] = x, found[size++] = z;
            }
    }
    (*env)->ReleaseIntArrayElements(env, structureTypes, types, JNI_ABORT);
    jintArray out = (*env)->NewIntArray(env, size);
    if (out) (*env)->SetIntArrayRegion(env, out, 0, size, found);
    free(found);
    return out;
}

/* 1 when a structure of that type lies within range blocks of the origin. */
static int structure_near(const SaWorld *w, int type, int range)
{
    int spacing = sa_structure_spacing(w, type), x, z;
    if (!spacing) return 0;
    for (int rz = sa_fdiv(-range, spacing); rz <= sa_fdiv(range, spacing); rz++)
        for (int rx = sa_fdiv(-range, spacing); rx <= sa_fdiv(range, spacing); rx++)
            if (sa_structure_in_region(w, type, rx, rz, &x, &z) &&
                (double)x * x + (double)z * z <= (double)range * range)
                return 1;
    return 0;
}

/* 1 when every asked biome occurs on a grid of about 17x17 points within range blocks of the origin. */
static int biomes_near(const SaWorld *w, const jint *ids, int count, int range, int dim, int y)
{
    int step = range / 8 > 32 ? range / 8 : 32, missing = 0;
    unsigned char wanted[SA_BIOME_COUNT] = {0};
    for (int i = 0; i < count; i++) {
        if (ids[i] < 0 || ids[i] >= SA_BIOME_COUNT) return 0;
        if (!wanted[ids[i]]) wanted[ids[i]] = 1, missing++;
    }
    for (int z = -range; z <= range && missing; z += step)
        for (int x = -range; x <= range && missing; x += step) {
            if ((double)x * x + (double)z * z > (double)range * range) continue;
            int id = sa_biome(w, dim, sa_fdiv(x, 4) * 4 + 2, sa_fdiv(z, 4) * 4 + 2, y);
            if (wanted[id]) wanted[id] = 0, missing--;
        }
    return !missing;
}

/**
 * Tests up to maxCandidates consecutive seeds from startingSeed: a seed matches when every asked
 * biome occurs within rangeBlocks of the origin and, when structureType is a structure id (0 or
 * below means any), one such structure lies within rangeBlocks (never for a type the version lacks).
 * Returns [1, foundSeed, checked] on a match, else [0, nextSeedToTry, checked].
 */
JNIEXPORT jlongArray JNICALL JNI_NAME(nativeFindMatchingSeedBatch)(JNIEnv *env, jobject thiz, jint mcVersion,
                                                                   jlong startingSeed, jintArray biomeIds,
                                                                   jint structureType, jint rangeBlocks,
                                                                   jint dimension, jint yHeight, jint maxCandidates)
{
    jsize count = (*env)->GetArrayLength(env, biomeIds);
    jint *ids = (*env)->GetIntArrayElements(env, biomeIds, NULL);
    int range = rangeBlocks > 0 ? rangeBlocks : 0;
    jlong result[3] = {0, startingSeed, 0};
    (void)thiz;
    for (jint i = 0; i < maxCandidates; i++) {
        SaWorld w;
        jlong candidate = (jlong)((uint64_t)startingSeed + (uint64_t)i);
        sa_world_init(&w, candidate, mcVersion);
        result[1] = (jlong)((uint64_t)candidate + 1);
        result[2] = i + 1;
        if ((structureType <= 0 || structure_near(&w, structureType, range)) &&
            biomes_near(&w, ids, count, range, dimension, yHeight)) {
            result[0] = 1, result[1] = candidate;
            break;
        }
    }
    (*env)->ReleaseIntArrayElements(env, biomeIds, ids, JNI_ABORT);
    jlongArray out = (*env)->NewLongArray(env, 3);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, 3, result);
    return out;
}
