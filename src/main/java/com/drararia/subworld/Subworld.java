/*
 * Holds one subworld's configuration as public mutable fields, with nested Abyss, LangText and
 * Rules groups. normalize() repairs an instance in place: null fields get defaults, Abyss and
 * Rules normalize themselves, the glitch, minigame and localWorlds flags are reconciled and
 * numbers are clamped. Run it before the other helpers, because typeTitle and accessTitle switch
 * on type and access, and a switch on a null String throws NullPointerException. The remaining
 * methods turn the fields into Russian labels or answer ownership and copy-mode questions.
 */
package com.drararia.subworld;

import com.drararia.world.WorldExtras;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Subworld {
    /**
     * Values for type; typeTitle gives each of these its own label, and any other value, NORMAL
     * included, gets the normal label.
     */
    public static final String NORMAL = "normal";
    public static final String NETHER = "nether";
    public static final String END = "end";
    public static final String FLAT = "flat";
    public static final String VOID = "void";
    public static final String CUSTOM = "custom";

    /**
     * Values for access; both accessTitle and SubworldAccess.check treat an unknown value like
     * ACCESS_ALWAYS.
     */
    public static final String ACCESS_ALWAYS = "always";
    public static final String ACCESS_PRICE = "price";
    public static final String ACCESS_ADVANCEMENT = "advancement";
    public static final String ACCESS_QUEST = "quest";
    public static final String ACCESS_ROLE = "role";
    public static final String ACCESS_PRIVATE = "private";

    public String id = "";
    public String name = "";
    public String description = "";
    /**
     * Restored by normalize when null or empty.
     */
    public String icon = "minecraft:grass";

    public String type = NORMAL;
    /**
     * For the normal label, any value other than "default" is added in parentheses by typeTitle.
     */
    public String worldType = "default";
    public String generatorOptions = "";
    public long seed;
    public boolean structures = true;

    public String template = "";

    /**
     * The mode decides which of price, advancement, roles or the owner and members is consulted.
     */
    public String access = ACCESS_ALWAYS;
    /**
     * Clamped to 0 or more by normalize.
     */
    public long price;

    public String advancement = "";

    public List<String> roles = new ArrayList<>();

    /**
     * Read through AgeFilter.parse during the access check.
     */
    public String age = "";

    public boolean localWorlds;
    /**
     * Clamped to 1..64 by normalize and forced to 1 for glitch worlds.
     */
    public int maxSaves = 1;
    /** цена сохранения */
    public long savePrice;

    /**
     * normalize keeps borderStart and borderMax at 0 or more and borderStep at 1 or more, so the
     * step is never zero.
     */
    public int borderStart;
    public int borderStep = 16;
    public int borderMax;

    /** свой набор квестов */
    public boolean ownQuests;

    public List<String> questChapters = new ArrayList<>();

    /**
     * A glitch world gives each player a separate copy (perPlayer), and normalize forces
     * localWorlds on and maxSaves to 1.
     */
    public boolean glitch;
    public Abyss abyss = new Abyss();

    /**
     * normalize clears glitch and turns localWorlds on for minigames.
     */
    public boolean minigame;

    public boolean noMenuTeleport;

    /** UUID владельца личного мира */
    public String owner = "";
    public String ownerName = "";
    /**
     * Holds UUID strings, which memberOf compares with UUID.toString().
     */
    public List<String> members = new ArrayList<>();

    public String sky = "default";
    public int skyColor = 0x101020;
    public int fogColor = -1;

    public Rules rules = new Rules();
    public boolean guests = true;
    public boolean respawnInside = true;

    public boolean enabled = true;

    public String creator = "";
    public long created;

    public int templateVersion;

    /** Настройки эффектов пропасти */
    public static class Abyss {
        /**
         * Off by default; SubworldAbyss.tickPlayer returns early while this is false.
         */
        public boolean enabled;
        /**
         * SubworldAbyss raises this value to at least -60, so y = -100 acts as -60.
         */
        public int y = -16;
        public List<LangText> texts = new ArrayList<>();
        public boolean waitForOk = true;
        public int fadeSeconds = 3;
        public int effectSeconds = 8;
        public boolean shader = true;
        public boolean overlay = true;
        public boolean particles = true;
        public boolean distort = true;

        /**
         * The two default texts are added only when the list is empty, so one custom entry
         * suppresses both. Durations are clamped: fade 900 becomes 600, effect 0 becomes 1.
         */
        public void normalize() {
            if (texts == null) texts = new ArrayList<>();
            if (texts.isEmpty()) {
                texts.add(new LangText("ru_ru", "ENGINE ERROR",
                        "Ошибка расчёта координат: позиция игрока вышла за допустимые пределы мира (Y < 0). Выполнен аварийный возврат на точку возрождения.", "ОК"));
                texts.add(new LangText("en_us", "ENGINE ERROR",
                        "Coordinate calculation error: player position is outside the valid world range (Y < 0). Emergency return to the spawn point.", "OK"));
            }
            fadeSeconds = Math.max(0, Math.min(600, fadeSeconds));
            effectSeconds = Math.max(1, Math.min(600, effectSeconds));
        }
    }

    /** текст ошибки на языке игрока */
    public static class LangText {
        public String lang = "ru_ru";
        public String title = "ENGINE ERROR";
        public String text = "";
        public String button = "OK";

        public LangText() {}
        public LangText(String lang, String title, String text, String button) {
            this.lang = lang; this.title = title; this.text = text; this.button = button;
        }
    }

    /** правила мира */
    public static class Rules {
        /**
         * normalize restores "cycle" when the value is null or empty.
         */
        public String time = "cycle";
        public String weather = "cycle";
        public boolean pvp = true;
        public boolean keepInventory;
        public boolean mobs = true;
        public boolean fireSpread = true;
        public boolean mobGriefing = true;
        public String gamemode = "";
        public String welcome = "";

        public List<String> starterKit = new ArrayList<>();

        /**
         * Normalized in turn by Rules.normalize.
         */
        public WorldExtras extras = new WorldExtras();

        public void normalize() {
            if (time == null || time.isEmpty()) time = "cycle";
            if (weather == null || weather.isEmpty()) weather = "cycle";
            if (gamemode == null) gamemode = "";
            if (welcome == null) welcome = "";
            if (starterKit == null) starterKit = new ArrayList<>();
            if (extras == null) extras = new WorldExtras();
            extras.normalize();
        }
    }

    public void normalize() {
        if (owner == null) owner = "";
        if (ownerName == null) ownerName = "";
        if (members == null) members = new ArrayList<>();
        // The name falls back to id, so id must already be set when this runs.
        if (name == null || name.isEmpty()) name = id;
        if (description == null) description = "";
        if (icon == null || icon.isEmpty()) icon = "minecraft:grass";
        if (type == null || type.isEmpty()) type = NORMAL;
        if (worldType == null || worldType.isEmpty()) worldType = "default";
        if (generatorOptions == null) generatorOptions = "";
        if (template == null) template = "";
        if (access == null || access.isEmpty()) access = ACCESS_ALWAYS;
        if (advancement == null) advancement = "";
        if (roles == null) roles = new ArrayList<>();
        if (age == null) age = "";
        if (questChapters == null) questChapters = new ArrayList<>();
        if (abyss == null) abyss = new Abyss();
        abyss.normalize();
        if (rules == null) rules = new Rules();
        rules.normalize();
        if (sky == null || sky.isEmpty()) sky = "default";

        // Minigame is handled first, so glitch is already false when the glitch line runs. With
        // minigame=true, glitch=true and maxSaves=5 the result is glitch false, localWorlds true
        // and maxSaves 5. In the opposite order maxSaves would become 1.
        if (minigame) { glitch = false; localWorlds = true; }
        if (glitch) { localWorlds = true; maxSaves = 1; }

        // Clamping after the flag lines keeps the forced value within range.
        maxSaves = Math.max(1, Math.min(64, maxSaves));
        price = Math.max(0, price);
        savePrice = Math.max(0, savePrice);
        borderStart = Math.max(0, borderStart);
        borderStep = Math.max(1, borderStep);
        borderMax = Math.max(0, borderMax);
    }

    /**
     * Example: type normal and worldType "amplified" give "обычный (amplified)"; CUSTOM quotes
     * template, even when it is empty.
     */
    public String typeTitle() {
        switch (type) {
            case NETHER: return "ад";
            case END: return "край";
            case FLAT: return "плоский";
            case VOID: return "пустота";
            case CUSTOM: return "свой мир «" + template + "»";
            default: return "обычный" + ("default".equals(worldType) ? "" : " (" + worldType + ")");
        }
    }

    /**
     * Example: price 500 gives "за 500 монет"; roles are joined with ", ".
     */
    public String accessTitle() {
        switch (access) {
            case ACCESS_PRICE: return "за " + price + " монет";
            case ACCESS_ADVANCEMENT: return "за достижение " + advancement;
            case ACCESS_QUEST: return "наградой в квестах";
            case ACCESS_ROLE: return "по роли: " + String.join(", ", roles);
            case ACCESS_PRIVATE: return "личный мир " + ownerName;
            default: return "всегда";
        }
    }

    public boolean playerOwned() {
        return owner != null && !owner.isEmpty();
    }

    /**
     * The local id shadows the id field. A match on owner or on any entry of members counts, so
     * members must not be null; normalize ensures that.
     */
    public boolean memberOf(UUID player) {
        String id = player.toString();
        return id.equals(owner) || members.contains(id);
    }

    /** отдельные копии мира по владельцам */
    public boolean perOwner() {
        // Any one of the three flags gives separate copies per owner.
        return localWorlds || glitch || minigame;
    }

    /** отдельная копия мира для каждого игрока */
    public boolean perPlayer() {
        // Only glitch gives a copy per player; after normalize, a minigame world always has glitch
        // false.
        return glitch;
    }
}
