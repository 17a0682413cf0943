// Stand-in for Minecraft 1.12.2's WorldSettings: only what the mod calls.
package net.minecraft.world;

public class WorldSettings {
    private final long seed;
    private final GameType gameType;
    private final boolean mapFeatures;
    private final boolean hardcore;
    private final WorldType terrainType;
    private String generatorOptions = "";

    public WorldSettings(long seed, GameType gameType, boolean mapFeatures, boolean hardcore, WorldType terrainType) {
        this.seed = seed;
        this.gameType = gameType;
        this.mapFeatures = mapFeatures;
        this.hardcore = hardcore;
        this.terrainType = terrainType;
    }

    public WorldSettings func_82750_a(String options) {
        // Null becomes an empty string here; vanilla stores the argument as given.
        this.generatorOptions = options == null ? "" : options;
        return this;
    }

    public long func_77160_d() {
        return seed;
    }

    public GameType func_77162_e() {
        return gameType;
    }

    public boolean func_77164_g() {
        return mapFeatures;
    }

    public boolean func_77158_f() {
        return hardcore;
    }

    public WorldType func_77165_h() {
        return terrainType;
    }

    public String func_82749_j() {
        return generatorOptions;
    }
}
