/*
 * Stand-in for the app's native world generator, shared by libseedatlas_java.so and
 * libseedatlas_bedrock.so. It is not the game's real generation: it computes deterministic,
 * plausible-looking biomes, heights, spawn, strongholds and structures from its arguments with its
 * own seeded gradient noise. Versions are the app's mcId values (1 = Beta 1.7 ... 29 = newest);
 * dimensions are 0 (Overworld), -1 (Nether) and 1 (The End); positions are blocks.
 */
#ifndef SEEDATLAS_WORLD_H
#define SEEDATLAS_WORLD_H

#include <stdint.h>

#define SA_BIOME_COUNT 188

/** Per-channel noise seeds derived once from the world seed and version. */
typedef struct {
    uint64_t seed;
    int ver;
    uint64_t ch[12];
} SaWorld;

void sa_world_init(SaWorld *w, int64_t seed, int version);
/** Floor division (rounds toward negative infinity). */
int sa_fdiv(int a, int b);
/** Overworld surface biome at a block, with its terrain height (blocks, sea level 63) in *height. */
int sa_surface(const SaWorld *w, int bx, int bz, float *height);
/** Biome at a block for a dimension and y (cave biomes below the surface in newer versions). */
int sa_biome(const SaWorld *w, int dim, int bx, int bz, int y);
/** width*height biome ids, row-major, one per quart cell (4x4 blocks) starting at quart (qx, qz). */
void sa_biome_area(const SaWorld *w, int qx, int qz, int width, int height, int dim, int y, int32_t *out);
/** width*height heights, then width*height surface biome ids as floats, per quart cell. */
void sa_relief_area(const SaWorld *w, int qx, int qz, int width, int height, float *out);
uint32_t sa_biome_color(int id);
/** Spawn block [x, z]: the land cell nearest a seeded point near the origin. */
void sa_spawn(const SaWorld *w, int out[2]);
/** Block [x, z] of stronghold number index, in rings of 4, 8, 12 ... around the origin. */
void sa_stronghold(const SaWorld *w, int index, int out[2]);
/** Region size in blocks of a structure type in this version, or 0 when it has none. */
int sa_structure_spacing(const SaWorld *w, int type);
/** 1 and the block position when region (rx, rz) holds a structure of that type in a fitting biome. */
int sa_structure_in_region(const SaWorld *w, int type, int rx, int rz, int *x, int *z);

#endif
