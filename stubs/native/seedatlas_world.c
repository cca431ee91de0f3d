/*
 * Stand-in for the app's native world generator: shared logic of both libraries. Deterministic,
 * plausible-looking output computed from the arguments with original seeded gradient noise; this
 * is not the game's real world generation.
 */
#include "seedatlas_world.h"

#include <math.h>
#include <stddef.h>

enum { C_CONT, C_TEMP, C_HUM, C_ERO, C_VAR, C_RIV, C_WARP, C_DET, C_CAVE, C_NETHER, C_END, C_STRUCT };

static uint64_t mix(uint64_t x)
{
    x += 0x9e3779b97f4a7c15ULL;
    x = (x ^ (x >> 30)) * 0xbf58476d1ce4e5b9ULL;
    x = (x ^ (x >> 27)) * 0x94d049bb133111ebULL;
    return x ^ (x >> 31);
}

static uint64_t hash2(uint64_t s, int32_t a, int32_t b)
{
    return mix(s ^ mix((uint64_t)(uint32_t)a | (uint64_t)(uint32_t)b << 32));
}

static double grad(uint64_t s, int32_t ix, int32_t iz, double dx, double dz)
{
    uint64_t h = hash2(s, ix, iz);
    return ((double)(uint32_t)h / 2147483648.0 - 1.0) * dx + ((double)(h >> 32) / 2147483648.0 - 1.0) * dz;
}

static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }

/* 2D gradient noise, roughly -1..1. */
static double noise(uint64_t s, double x, double z)
{
    double fx = floor(x), fz = floor(z), dx = x - fx, dz = z - fz, u = fade(dx), v = fade(dz);
    int32_t ix = (int32_t)fx, iz = (int32_t)fz;
    double a = grad(s, ix, iz, dx, dz), b = grad(s, ix + 1, iz, dx - 1, dz);
    double c = grad(s, ix, iz + 1, dx, dz - 1), d = grad(s, ix + 1, iz + 1, dx - 1, dz - 1);
    return 2.0 * (a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v);
}

static double fbm(uint64_t s, double x, double z, int octaves)
{
    double sum = 0, amp = 1, norm = 0;
    for (int i = 0; i < octaves; i++) {
        sum += amp * noise(s + (uint64_t)i * 0x51ed27a3ULL, x, z);
        norm += amp;
        amp *= 0.5;
        x = x * 2.03 + 17.31;
        z = z * 2.03 - 9.17;
    }
    return sum / norm;
}

static double smooth(double lo, double hi, double x)
{
    double t = (x - lo) / (hi - lo);
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    return t * t * (3 - 2 * t);
}

int sa_fdiv(int a, int b) { return a / b - (a % b != 0 && (a < 0) != (b < 0)); }

void sa_world_init(SaWorld *w, int64_t seed, int version)
{
    /* Beta 1.7, Beta 1.8 to 1.17 and 1.18+ shape terrain differently; biomes are gated per version. */
    int ver = version < 1 ? 1 : version > 29 ? 29 : version;
    uint64_t era = ver == 1 ? 1 : ver < 22 ? 2 : 3;
    w->seed = (uint64_t)seed;
    w->ver = ver;
    for (int i = 0; i < 12; i++) w->ch[i] = mix((uint64_t)seed ^ mix(era * 0x1000 + (uint64_t)i));
}

/*
 * Version gating: {id, first version, last version, fallback}. An id outside its versions falls back
 * along the chain; -1 means "no cave biome here, use the surface". Unlisted ids exist in all versions.
 */
static const short GATES[][4] = {
    {10, 3, 29, 0}, {11, 3, 29, 7}, {13, 3, 21, 3}, {14, 3, 29, 0}, {15, 3, 21, 14}, {16, 4, 29, 1},
    {17, 4, 21, 2}, {18, 4, 21, 4}, {19, 4, 21, 5}, {20, 4, 21, 3}, {21, 5, 29, 4}, {22, 5, 21, 21},
    {23, 10, 29, 21}, {24, 10, 29, 0}, {25, 10, 29, 16}, {26, 10, 29, 16}, {27, 10, 29, 4},
    {28, 10, 21, 27}, {29, 10, 29, 4}, {30, 10, 29, 5}, {31, 10, 21, 30}, {32, 10, 29, 5},
    {33, 10, 21, 32}, {34, 10, 29, 3}, {35, 10, 29, 1}, {36, 10, 29, 35}, {37, 10, 29, 2},
    {38, 10, 29, 37}, {39, 10, 21, 37}, {40, 12, 29, 9}, {41, 12, 29, 9}, {42, 12, 29, 9},
    {43, 12, 29, 9}, {44, 16, 29, 0}, {45, 16, 29, 0}, {46, 16, 29, 0}, {47, 16, 29, 24},
    {48, 16, 29, 24}, {49, 16, 29, 24}, {50, 16, 29, 10}, {129, 10, 29, 1}, {130, 10, 21, 2},
    {131, 10, 29, 3}, {132, 10, 29, 4}, {133, 10, 21, 5}, {134, 10, 21, 6}, {140, 10, 29, 12},
    {149, 10, 21, 21}, {151, 10, 21, 23}, {155, 10, 29, 27}, {156, 10, 21, 28}, {157, 10, 21, 29},
    {158, 10, 21, 30}, {160, 10, 29, 32}, {161, 10, 21, 160}, {162, 10, 21, 131}, {163, 10, 29, 35},
    {164, 10, 21, 36}, {165, 10, 29, 37}, {166, 10, 21, 38}, {167, 10, 21, 39}, {168, 17, 29, 21},
    {169, 17, 21, 168}, {170, 19, 29, 8}, {171, 19, 29, 8}, {172, 19, 29, 8}, {173, 19, 29, 8},
    {174, 22, 29, -1}, {175, 22, 29, -1}, {177, 22, 29, 1}, {178, 22, 29, 30}, {179, 22, 29, 12},
    {180, 22, 29, 3}, {181, 22, 29, 13}, {182, 22, 29, 3}, {183, 23, 29, -1}, {184, 23, 29, 6},
    {185, 25, 29, 177}, {186, 28, 29, 29}, {187, 29, 29, -1},
};

static int gate(const SaWorld *w, int id)
{
    for (size_t i = 0; id >= 0 && i < sizeof GATES / sizeof GATES[0]; i++) {
        if (GATES[i][0] != id) continue;
        if (w->ver >= GATES[i][1] && w->ver <= GATES[i][2]) break;
        id = GATES[i][3];
        i = (size_t)-1;
    }
    return id;
}

/* {base, hills (before 1.18), rare variant, alternative variant}. */
static const short VARIANTS[][4] = {
    {1, 1, 129, 1}, {2, 17, 130, 2}, {4, 18, 132, 27}, {5, 19, 133, 5}, {6, 134, 134, 6},
    {12, 13, 140, 12}, {21, 22, 168, 23}, {29, 157, 186, 29}, {30, 31, 158, 30}, {32, 33, 160, 32},
    {35, 36, 163, 35}, {37, 39, 165, 38},
};

static int variant(int id, int which)
{
    for (size_t i = 0; i < sizeof VARIANTS / sizeof VARIANTS[0]; i++)
        if (VARIANTS[i][0] == id) return VARIANTS[i][which];
    return id;
}

static int band(double t) { return t < -0.3 ? 0 : t < -0.1 ? 1 : t < 0.1 ? 2 : t < 0.3 ? 3 : 4; }

int sa_surface(const SaWorld *w, int bx, int bz, float *height)
{
    double x = bx, z = bz;
    double wx = x + 180 * fbm(w->ch[C_WARP], x / 800, z / 800, 2);
    double wz = z + 180 * fbm(w->ch[C_WARP] + 7, x / 800, z / 800, 2);
    double c = fbm(w->ch[C_CONT], wx / 1600, wz / 1600, 5) + 0.08;
    double t = fbm(w->ch[C_TEMP], x / 2400, z / 2400, 3);
    double hum = fbm(w->ch[C_HUM], wx / 1900, wz / 1900, 3);
    double e = fbm(w->ch[C_ERO], wx / 900, wz / 900, 4);
    double v = fbm(w->ch[C_VAR], x / 420, z / 420, 2);
    double r = fabs(fbm(w->ch[C_RIV], wx / 1100, wz / 1100, 4));
    double detail = fbm(w->ch[C_DET], x / 90, z / 90, 3);
    double mount = smooth(0.08, 0.45, e) * smooth(0.03, 0.22, c);
    int tb = band(t), hb = hum < -0.15 ? 0 : hum < 0.15 ? 1 : 2, id;
    double h;

    if (c < 0) {
        int deep = c < -0.2;
        static const short oceans[5][2] = {{10, 50}, {46, 49}, {0, 24}, {45, 48}, {44, 47}};
        h = 62 + c * 110 + detail * 3;
        if (h < 18) h = 18;
        if (h > 60) h = 60;
        id = w->ver == 1 ? 0 : oceans[tb][deep];
        if (w->ver >= 3 && c < -0.18 && v > 0.55) {
            h = 63 + (v - 0.55) * 120;
            id = v < 0.57 ? 15 : 14;
        }
    } else {
        h = 64 + c * 55 + mount * (w->ver >= 22 ? 160 : 100) + detail * (3 + 28 * mount);
        double rw = 0.02 * (1 - 0.8 * mount);
        int river = w->ver >= 2 && mount < 0.7 && r < rw;
        if (w->ver >= 2) h = 63 + (h - 63) * smooth(rw, rw * 4, r);
        if (river) {
            h -= 2.5;
            id = tb == 0 ? 11 : 7;
        } else if (w->ver >= 4 && c < 0.035 && mount < 0.3) {
            id = tb == 0 ? 26 : e > 0.3 ? 25 : 16;
        } else if (w->ver == 1) {
            static const short beta[5][3] = {{12, 12, 5}, {53, 5, 5}, {1, 4, 51}, {53, 35, 52}, {2, 2, 35}};
            id = hb == 2 && tb == 2 && h < 68 ? 6 : beta[tb][hb];
        } else if (w->ver >= 22 && h > 175) {
            id = tb == 0 ? 181 : tb == 1 ? 180 : 182;
        } else if (w->ver >= 22 && h > 125) {
            id = tb <= 1 ? (hb == 2 ? 178 : 179) : tb == 2 ? (v > 0.25 ? 185 : 177) : 163;
        } else if (w->ver < 22 && h > 125) {
            id = tb == 0 ? 13 : v > 0.3 ? 131 : hb == 2 ? 34 : h < 140 ? 20 : 3;
        } else {
            static const short lands[5][3] = {{12, 12, 30}, {1, 5, 32}, {1, 4, 29}, {35, 35, 21}, {2, 2, 37}};
            id = lands[tb][hb];
            if (hb == 2 && tb >= 2 && tb <= 3 && h < 69) id = tb == 3 ? 184 : 6;
            else if (v > 0.4) id = variant(id, 2);
            else if (v < -0.4) id = variant(id, 3);
            if (w->ver < 22 && h > 92) id = variant(id, 1);
        }
    }
    if (height) *height = (float)h;
    return gate(w, id);
}

static int overworld(const SaWorld *w, int bx, int bz, int y)
{
    float h;
    int id = sa_surface(w, bx, bz, &h);
    if (w->ver < 22 || y > h - 24 || y > 48) return id;
    double zz = bz + y * 2.5;
    double a = fbm(w->ch[C_CAVE], bx / 260.0, zz / 260.0, 2);
    double b = fbm(w->ch[C_CAVE] + 3, bx / 200.0, zz / 200.0, 2);
    int cave = y <= 0 && a > 0.25 ? 183 : b > 0.28 ? 175 : b < -0.28 ? 174 : a < -0.4 ? 187 : -1;
    cave = gate(w, cave);
    return cave >= 0 ? cave : id;
}

static int nether(const SaWorld *w, int bx, int bz, int y)
{
    static const double spots[5][3] = {{8, 0, 0}, {170, -0.3, 0.2}, {171, 0.3, 0.2}, {172, -0.2, -0.35}, {173, 0.3, -0.3}};
    if (w->ver < 19) return 8;
    double zz = bz + y * 1.5;
    double a = fbm(w->ch[C_NETHER], bx / 240.0, zz / 240.0, 3), b = fbm(w->ch[C_NETHER] + 5, bx / 240.0, zz / 240.0, 3);
    int best = 0;
    double bestD = 1e9;
    for (int i = 0; i < 5; i++) {
        double d = (a - spots[i][1]) * (a - spots[i][1]) + (b - spots[i][2]) * (b - spots[i][2]);
        if (d < bestD) bestD = d, best = i;
    }
    return (int)spots[best][0];
}

static int end(const SaWorld *w, int bx, int bz)
{
    double d = sqrt((double)bx * bx + (double)bz * bz);
    if (w->ver < 12 || d < 1000) return 9;
    double n = fbm(w->ch[C_END], bx / 520.0, bz / 520.0, 3) - 0.3 * smooth(1150, 1000, d);
    return n > 0.25 ? 42 : n > 0.1 ? 41 : n > 0.0 ? 43 : 40;
}

int sa_biome(const SaWorld *w, int dim, int bx, int bz, int y)
{
    return dim == -1 ? nether(w, bx, bz, y) : dim == 1 ? end(w, bx, bz) : overworld(w, bx, bz, y);
}

void sa_biome_area(const SaWorld *w, int qx, int qz, int width, int height, int dim, int y, int32_t *out)
{
    for (int j = 0; j < height; j++)
        for (int i = 0; i < width; i++)
            out[(size_t)j * width + i] = sa_biome(w, dim, (qx + i) * 4 + 2, (qz + j) * 4 + 2, y);
}

void sa_relief_area(const SaWorld *w, int qx, int qz, int width, int height, float *out)
{
    size_t n = (size_t)width * height;
    for (int j = 0; j < height; j++)
        for (int i = 0; i < width; i++) {
            size_t k = (size_t)j * width + i;
            out[n + k] = (float)sa_surface(w, (qx + i) * 4 + 2, (qz + j) * 4 + 2, &out[k]);
        }
}

static const uint32_t COLORS[][2] = {
    {0, 0x2050B0}, {1, 0x8DB360}, {2, 0xF0D890}, {3, 0x7E8C7A}, {4, 0x3C7A2E}, {5, 0x3F6B55},
    {6, 0x4C6B3A}, {7, 0x3D7DE0}, {8, 0x8A2E22}, {9, 0xD8D49A}, {10, 0x7FA6D8}, {11, 0xA6C8F0},
    {12, 0xF2F6FA}, {13, 0xC8D0D8}, {14, 0xB05CC0}, {15, 0xA07AB0}, {16, 0xF4E6A8}, {17, 0xD8BE74},
    {18, 0x2F6524}, {19, 0x33584A}, {20, 0x8E9C86}, {21, 0x3AA516}, {22, 0x2F8A12}, {23, 0x66B23A},
    {24, 0x123A80}, {25, 0x9A9A92}, {26, 0xEDEBD8}, {27, 0x6FA85A}, {28, 0x5F944C}, {29, 0x2A4A1A},
    {30, 0x4E7C78}, {31, 0x446C68}, {32, 0x5A6B3E}, {33, 0x4E5E36}, {34, 0x5B7A5A}, {35, 0xBDB25F},
    {36, 0xA79D5A}, {37, 0xD0642A}, {38, 0xB0763A}, {39, 0xC25A30}, {40, 0x4A4668}, {41, 0xC9C48C},
    {42, 0xB5B07A}, {43, 0x8E8A64}, {44, 0x1FA6B8}, {45, 0x2480C0}, {46, 0x2A5C98}, {47, 0x16808E},
    {48, 0x1A5E94}, {49, 0x1C4274}, {50, 0x5C7EB0}, {51, 0x6E9A3A}, {52, 0x28A050}, {53, 0x9AAE5C},
    {127, 0x000000}, {129, 0xB5C860}, {130, 0xE4CC80}, {131, 0x888888}, {132, 0x7FB04A},
    {133, 0x4A6A5A}, {134, 0x5A7A48}, {140, 0xB4DCDC}, {149, 0x48B028}, {151, 0x78BC48},
    {155, 0x7AB868}, {156, 0x6AA458}, {157, 0x355A24}, {158, 0x5A8884}, {160, 0x6B5A3E},
    {161, 0x5E4F36}, {162, 0x9A9A9A}, {163, 0xC5B876}, {164, 0xB0A46A}, {165, 0xE07A3A},
    {166, 0xA4703E}, {167, 0xC86E44}, {168, 0x76C23A}, {169, 0x66A832}, {170, 0x5E4A3C},
    {171, 0xA8203A}, {172, 0x1C8C84}, {173, 0x56545C}, {174, 0x8A6A50}, {175, 0x58A838},
    {177, 0x9CCC70}, {178, 0xA8C8B8}, {179, 0xDCE8F0}, {180, 0xC4D4E8}, {181, 0xA8C4E8},
    {182, 0xA09890}, {183, 0x0E2A30}, {184, 0x3E7A50}, {185, 0xF0A8C8}, {186, 0xB8BCB0},
    {187, 0xD8D040},
};

uint32_t sa_biome_color(int id)
{
    for (size_t i = 0; i < sizeof COLORS / sizeof COLORS[0]; i++)
        if ((int)COLORS[i][0] == id) return 0xFF000000u | COLORS[i][1];
    return 0xFF111827u;
}

static int is_water(int id)
{
    return id == 0 || id == 7 || id == 10 || id == 11 || id == 24 || (id >= 44 && id <= 50);
}

void sa_spawn(const SaWorld *w, int out[2])
{
    uint64_t h = hash2(w->ch[C_STRUCT], 1, 1);
    int ox = (int)(h % 33) * 4 - 62, oz = (int)((h >> 24) % 33) * 4 - 62;
    for (int r = 0; r <= 64; r++)
        for (int j = -r; j <= r; j++)
            for (int i = -r; i <= r; i += (j == -r || j == r) ? 1 : 2 * r) {
                float height;
                int x = ox + i * 16, z = oz + j * 16;
                int id = sa_surface(w, x, z, &height);
                if (!is_water(id) && id != 14 && id != 15 && height < 110) {
                    out[0] = x, out[1] = z;
                    return;
                }
            }
    out[0] = ox, out[1] = oz;
}

void sa_stronghold(const SaWorld *w, int index, int out[2])
{
    int ring = 0, first = 0;
    while (index >= first + 4 * (ring + 1)) first += 4 * (ring + 1), ring++;
    int n = 4 * (ring + 1);
    uint64_t hr = hash2(w->ch[C_STRUCT], -1, ring), hs = hash2(w->ch[C_STRUCT], -2, index);
    double angle = (double)(hr % 6283) / 1000 + (index - first + ((double)(hs % 1000) / 1000 - 0.5) * 0.5) * 6.283185307 / n;
    double dist = 1600 + 3000.0 * ring + (double)((hs >> 20) % 700) - 350;
    int x = (int)floor(cos(angle) * dist), z = (int)floor(sin(angle) * dist);
    out[0] = x - (x & 15) + 8, out[1] = z - (z & 15) + 8;
}

/* Region size and the margin kept free at its far edge, in blocks; placement chance in percent. */
typedef struct {
    short type, dim, minVer, spacing, gap, chance, y;
    const short *biomes;
} StructDef;

static const short B_DESERT[] = {2, 17, 130, -1}, B_JUNGLE[] = {21, 22, 149, 168, 169, -1};
static const short B_SWAMP[] = {6, 134, -1}, B_SNOW[] = {12, 30, 140, 179, -1};
static const short B_VILLAGE[] = {1, 2, 5, 12, 30, 35, 129, 177, -1};
static const short B_OUTPOST[] = {1, 2, 5, 12, 30, 35, 129, 177, 178, 179, -1};
static const short B_OCEAN[] = {0, 10, 24, 44, 45, 46, 47, 48, 49, 50, -1};
static const short B_WRECK[] = {0, 10, 24, 44, 45, 46, 47, 48, 49, 50, 16, 25, 26, -1};
static const short B_DEEP[] = {24, 47, 48, 49, 50, -1}, B_MANSION[] = {29, 157, 186, -1};
static const short B_BEACH[] = {16, 25, 26, -1}, B_DEEP_DARK[] = {183, -1};
static const short B_BASTION[] = {8, 170, 171, 172, -1};
static const short B_END_CITY[] = {41, 42, -1}, B_GATEWAY[] = {42, 43, -1};
static const short B_TRAIL[] = {5, 21, 27, 30, 32, 155, 160, -1};

static const StructDef STRUCTS[] = {
    {1, 0, 6, 544, 96, 100, 64, B_DESERT}, {2, 0, 6, 544, 96, 100, 64, B_JUNGLE},
    {3, 0, 7, 544, 96, 100, 64, B_SWAMP}, {4, 0, 12, 544, 96, 100, 64, B_SNOW},
    {5, 0, 2, 512, 128, 100, 64, B_VILLAGE}, {6, 0, 16, 320, 96, 100, 64, B_OCEAN},
    {7, 0, 16, 288, 64, 100, 64, B_WRECK}, {8, 0, 11, 512, 128, 100, 64, B_DEEP},
    {9, 0, 14, 1280, 320, 100, 64, B_MANSION}, {10, 0, 17, 576, 96, 40, 64, B_OUTPOST},
    {11, 0, 20, 640, 160, 100, 64, NULL}, {12, 0, 16, 96, 16, 40, 64, B_BEACH},
    {13, 0, 23, 384, 64, 100, -52, B_DEEP_DARK}, {18, -1, 3, 448, 64, 100, 64, NULL},
    {19, -1, 19, 448, 64, 100, 64, B_BASTION}, {20, 1, 12, 320, 128, 100, 64, B_END_CITY},
    {21, 1, 12, 224, 32, 50, 64, B_GATEWAY}, {23, 0, 25, 544, 96, 100, 64, B_TRAIL},
    {24, 0, 26, 544, 128, 100, 64, NULL},
};

static const StructDef *structure(const SaWorld *w, int type)
{
    for (size_t i = 0; i < sizeof STRUCTS / sizeof STRUCTS[0]; i++)
        if (STRUCTS[i].type == type) return w->ver >= STRUCTS[i].minVer ? &STRUCTS[i] : NULL;
    return NULL;
}

int sa_structure_spacing(const SaWorld *w, int type)
{
    const StructDef *s = structure(w, type);
    return s ? s->spacing : 0;
}

int sa_structure_in_region(const SaWorld *w, int type, int rx, int rz, int *x, int *z)
{
    const StructDef *s = structure(w, type);
    if (!s) return 0;
    /* Fortress and Bastion share one grid, each region holding one of the two. */
    uint64_t h = hash2(w->ch[C_STRUCT] ^ mix((uint64_t)(type == 19 ? 18 : type)), rx, rz);
    if ((int)((h >> 40) % 100) >= s->chance) return 0;
    if (type >= 18 && type <= 19 && w->ver >= 19 && ((h >> 56) % 5 < 2) != (type == 18)) return 0;
    int range = s->spacing - s->gap;
    int px = rx * s->spacing + (int)(h % (uint64_t)range), pz = rz * s->spacing + (int)((h >> 20) % (uint64_t)range);
    px = px - (px & 15) + 8, pz = pz - (pz & 15) + 8;
    if (s->biomes) {
        int qx = sa_fdiv(px, 4) * 4 + 2, qz = sa_fdiv(pz, 4) * 4 + 2, ok = 0;
        int id = s->dim == 0 && s->y > 0 ? sa_surface(w, qx, qz, NULL) : sa_biome(w, s->dim, qx, qz, s->y);
        for (const short *b = s->biomes; *b >= 0; b++) ok |= *b == id;
        if (!ok) return 0;
    }
    *x = px, *z = pz;
    return 1;
}
