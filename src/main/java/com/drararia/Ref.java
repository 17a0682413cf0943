package com.drararia;

/**
 * Метаданные мода.
 */
public final class Ref {

    /**
     * Also used as the network channel name, the config folder name and the key for the client
     * version check.
     */
    public static final String MODID = "drararia";
    public static final String NAME = "DraraRia";
    /**
     * Clients must report exactly this string when requireClientMod is on, so any change here
     * locks out older clients.
     */
    public static final String VERSION = "2.0.0-beta4-quests";
    public static final String MC_VERSIONS = "[1.12.2]";
    // Мягкий порядок загрузки: после этих модов, если они присутствуют.
    public static final String DEPENDENCIES =
            "after:ftblib;after:ftbmoney;after:ftbquests;after:ftbutilities";

    /**
     * Class names are given as strings so Forge picks the proxy per side and client-only classes
     * never load on a server.
     */
    public static final String CLIENT_PROXY = "com.drararia.proxy.ClientProxy";
    public static final String COMMON_PROXY = "com.drararia.proxy.CommonProxy";

    /** Канал сетевых пакетов Forge. */
    public static final String CHANNEL = MODID;

    private Ref() {}
}
