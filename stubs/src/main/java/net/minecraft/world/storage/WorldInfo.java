// Stand-in for Minecraft 1.12.2's WorldInfo: only what the mod calls.
package net.minecraft.world.storage;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.GameRules;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/** A level's data: name, seed, generator, spawn, time, weather, game type, difficulty and rules. */
public class WorldInfo {
    private String levelName = "world";
    private long seed;
    private WorldType terrainType = WorldType.field_77137_b;
    private String generatorOptions = "";
    private int spawnX;
    private int spawnY = 64;
    private int spawnZ;
    private long totalTime;
    private long worldTime;
    private boolean raining;
    private int rainTime;
    private boolean thundering;
    private int thunderTime;
    private int cleanWeatherTime;
    private GameType gameType = GameType.SURVIVAL;
    private boolean mapFeatures = true;
    private boolean hardcore;
    private boolean allowCommands;
    private EnumDifficulty difficulty = EnumDifficulty.NORMAL;
    private GameRules gameRules = new GameRules();

    protected WorldInfo() {
    }

    /**
     * Commands stay off whatever the settings say; the game's WorldInfo copies the commands flag
     * from the settings too.
     */
    public WorldInfo(WorldSettings settings, String name) {
        this.levelName = name;
        this.seed = settings.func_77160_d();
        this.gameType = settings.func_77162_e();
        this.mapFeatures = settings.func_77164_g();
        this.hardcore = settings.func_77158_f();
        this.terrainType = settings.func_77165_h();
        this.generatorOptions = settings.func_82749_j();
    }

    /**
     * The Player compound is not kept here, while the game's WorldInfo stores it for later saves.
     */
    public WorldInfo(NBTTagCompound nbt) {
        levelName = nbt.func_74779_i("LevelName");
        seed = nbt.func_74763_f("RandomSeed");
        if (nbt.func_150297_b("generatorName", 8)) {
            // The stored generatorVersion is never read, so no older variant of a versioned type
            // is picked as the game does.
            WorldType t = WorldType.func_77130_a(nbt.func_74779_i("generatorName"));
            terrainType = t == null ? WorldType.field_77137_b : t;
        }
        generatorOptions = nbt.func_74779_i("generatorOptions");
        gameType = GameType.func_77146_a(nbt.func_74762_e("GameType"));
        mapFeatures = !nbt.func_150297_b("MapFeatures", 99) || nbt.func_74767_n("MapFeatures");
        spawnX = nbt.func_74762_e("SpawnX");
        spawnY = nbt.func_74762_e("SpawnY");
        spawnZ = nbt.func_74762_e("SpawnZ");
        totalTime = nbt.func_74763_f("Time");
        worldTime = nbt.func_150297_b("DayTime", 99) ? nbt.func_74763_f("DayTime") : totalTime;
        rainTime = nbt.func_74762_e("rainTime");
        raining = nbt.func_74767_n("raining");
        thunderTime = nbt.func_74762_e("thunderTime");
        thundering = nbt.func_74767_n("thundering");
        cleanWeatherTime = nbt.func_74762_e("clearWeatherTime");
        hardcore = nbt.func_74767_n("hardcore");
        allowCommands = nbt.func_74767_n("allowCommands");
        if (nbt.func_150297_b("Difficulty", 99)) difficulty = EnumDifficulty.func_151523_a(nbt.func_74762_e("Difficulty"));
        if (nbt.func_150297_b("GameRules", 10)) gameRules.func_82768_a(nbt.func_74775_l("GameRules"));
    }

    /** The level as NBT (the player tag is stored as Player when given). */
    public NBTTagCompound func_76082_a(@Nullable NBTTagCompound player) {
        // Only these keys are written; the game's WorldInfo also stores others, such as world
        // border settings and the difficulty lock.
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74772_a("RandomSeed", seed);
        nbt.func_74778_a("generatorName", terrainType.func_77127_a());
        // Always 0 here, while the game writes the world type's own version.
        nbt.func_74768_a("generatorVersion", 0);
        nbt.func_74778_a("generatorOptions", generatorOptions);
        nbt.func_74768_a("GameType", gameType.func_77148_a());
        nbt.func_74757_a("MapFeatures", mapFeatures);
        nbt.func_74768_a("SpawnX", spawnX);
        nbt.func_74768_a("SpawnY", spawnY);
        nbt.func_74768_a("SpawnZ", spawnZ);
        nbt.func_74772_a("Time", totalTime);
        nbt.func_74772_a("DayTime", worldTime);
        nbt.func_74772_a("LastPlayed", System.currentTimeMillis());
        nbt.func_74778_a("LevelName", levelName);
        nbt.func_74768_a("version", 19133);
        nbt.func_74768_a("clearWeatherTime", cleanWeatherTime);
        nbt.func_74768_a("rainTime", rainTime);
        nbt.func_74757_a("raining", raining);
        nbt.func_74768_a("thunderTime", thunderTime);
        nbt.func_74757_a("thundering", thundering);
        nbt.func_74757_a("hardcore", hardcore);
        nbt.func_74757_a("allowCommands", allowCommands);
        nbt.func_74768_a("Difficulty", difficulty.func_151525_a());
        nbt.func_74782_a("GameRules", gameRules.func_82770_a());
        // A null argument writes no Player tag, while the game's WorldInfo falls back to the tag
        // it read.
        if (player != null) nbt.func_74782_a("Player", player);
        return nbt;
    }

    public String func_76065_j() {
        return levelName;
    }

    public void func_76062_a(String name) {
        this.levelName = name;
    }

    public long func_76063_b() {
        return seed;
    }

    public WorldType func_76067_t() {
        return terrainType;
    }

    public void func_76085_a(WorldType type) {
        this.terrainType = type;
    }

    public String func_82571_y() {
        return generatorOptions == null ? "" : generatorOptions;
    }

    public int func_76079_c() {
        return spawnX;
    }

    public int func_76075_d() {
        return spawnY;
    }

    public int func_76074_e() {
        return spawnZ;
    }

    public void func_176143_a(BlockPos pos) {
        spawnX = pos.func_177958_n();
        spawnY = pos.func_177956_o();
        spawnZ = pos.func_177952_p();
    }

    public long func_82573_f() {
        return totalTime;
    }

    public void func_82572_b(long time) {
        this.totalTime = time;
    }

    public long func_76073_f() {
        return worldTime;
    }

    public void func_76068_b(long time) {
        this.worldTime = time;
    }

    public boolean func_76059_o() {
        return raining;
    }

    public void func_76084_b(boolean value) {
        this.raining = value;
    }

    public int func_76083_p() {
        return rainTime;
    }

    public void func_76080_g(int time) {
        this.rainTime = time;
    }

    public boolean func_76061_m() {
        return thundering;
    }

    public void func_76069_a(boolean value) {
        this.thundering = value;
    }

    public int func_76071_n() {
        return thunderTime;
    }

    public void func_76090_f(int time) {
        this.thunderTime = time;
    }

    public int func_176133_A() {
        return cleanWeatherTime;
    }

    public void func_176142_i(int time) {
        this.cleanWeatherTime = time;
    }

    public GameType func_76077_q() {
        return gameType;
    }

    public void func_76060_a(GameType type) {
        this.gameType = type;
    }

    public boolean func_76089_r() {
        return mapFeatures;
    }

    public boolean func_76093_s() {
        return hardcore;
    }


    public boolean func_76086_u() {
        return allowCommands;
    }

    public EnumDifficulty func_176130_y() {
        return difficulty;
    }

    public void func_176144_a(EnumDifficulty value) {
        this.difficulty = value;
    }

    public GameRules func_82574_x() {
        return gameRules;
    }
}
