/*
 * Keeps a set of named, looping icon animations, each a vertical strip of 16x16 frames, and draws
 * whichever frame the wall clock currently selects. Every instance registers itself in a static
 * name map as it is constructed, so byName finds both the constants below and any sprite built
 * later. Frame choice depends only on System.currentTimeMillis and the sprite's period, so no
 * per-sprite timer state is kept and sprites with equal frameMs advance in step.
 */
package com.drararia.client.ui;

import com.drararia.gui.GuiUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Анимированная пиксель-арт пиктограмма для рабочего стола — вертикальная полоса
 * кадров 16x16 (drararia:textures/icons/&lt;name&gt;.png), кадры сменяются по таймеру.
 */
@SideOnly(Side.CLIENT)
public final class AnimSprite {

    /**
     * Must stay declared above the constants: static fields initialise in textual order, and each
     * constructor call below writes into this map, so declaring it lower would leave it null while
     * they run.
     */
    private static final Map<String, AnimSprite> BY_NAME = new HashMap<>();

    /**
     * Every constant uses an eight-frame strip. The last argument is how long each frame stays on
     * screen, so AUCTION at 120 ms repeats every 960 ms and MAP at 220 ms every 1760 ms.
     */
    public static final AnimSprite AUCTION  = new AnimSprite("anim_auction", 8, 120);
    public static final AnimSprite PROFILE  = new AnimSprite("anim_profile", 8, 140);
    public static final AnimSprite BANK     = new AnimSprite("anim_bank", 8, 110);
    public static final AnimSprite HISTORY  = new AnimSprite("anim_history", 8, 180);
    public static final AnimSprite PLAYERS  = new AnimSprite("anim_players", 8, 160);
    public static final AnimSprite PRICES   = new AnimSprite("anim_prices", 8, 130);
    public static final AnimSprite SERVER   = new AnimSprite("anim_server", 8, 90);
    public static final AnimSprite MONEY    = new AnimSprite("anim_money", 8, 120);
    public static final AnimSprite ROLE     = new AnimSprite("anim_role", 8, 130);
    public static final AnimSprite HOURGLASS = new AnimSprite("anim_hourglass", 8, 200);
    public static final AnimSprite TRADE    = new AnimSprite("anim_trade", 8, 110);
    public static final AnimSprite PORTAL   = new AnimSprite("anim_portal", 8, 120);
    public static final AnimSprite EXPAND   = new AnimSprite("anim_expand", 8, 120);
    public static final AnimSprite HIDDEN   = new AnimSprite("anim_hidden", 8, 150);
    public static final AnimSprite HIDDEN_OPEN = new AnimSprite("anim_hidden_open", 8, 150);
    public static final AnimSprite PLANET   = new AnimSprite("anim_planet", 8, 160);
    public static final AnimSprite TEAM     = new AnimSprite("anim_team", 8, 140);
    public static final AnimSprite CREATE   = new AnimSprite("anim_create", 8, 140);
    public static final AnimSprite COMPASS  = new AnimSprite("anim_compass", 8, 150);
    public static final AnimSprite ADMIN    = new AnimSprite("anim_admin", 8, 130);
    public static final AnimSprite BOOK     = new AnimSprite("anim_book", 8, 170);
    public static final AnimSprite QUEST_BOOK = new AnimSprite("anim_quest_book", 8, 170);
    public static final AnimSprite KEY      = new AnimSprite("anim_key", 8, 120);
    public static final AnimSprite MAP      = new AnimSprite("anim_map", 8, 220);
    public static final AnimSprite FEATHER  = new AnimSprite("anim_feather", 8, 150);
    public static final AnimSprite SKY      = new AnimSprite("anim_sky", 8, 220);

    public static final AnimSprite GLITCH   = new AnimSprite("anim_glitch", 8, 110);
    public static final AnimSprite GEAR     = new AnimSprite("anim_gear", 8, 110);
    public static final AnimSprite CAKE     = new AnimSprite("anim_cake", 8, 140);
    public static final AnimSprite RACE     = new AnimSprite("anim_race", 8, 140);
    public static final AnimSprite ORDERS   = new AnimSprite("anim_orders", 8, 160);
    public static final AnimSprite MARKET   = new AnimSprite("anim_market", 8, 120);
    public static final AnimSprite VENDING  = new AnimSprite("anim_vending", 8, 140);
    public static final AnimSprite BACKPACK = new AnimSprite("anim_backpack", 8, 160);
    public static final AnimSprite BAN      = new AnimSprite("anim_ban", 8, 120);
    public static final AnimSprite BOMB     = new AnimSprite("anim_bomb", 8, 110);
    public static final AnimSprite PICKAXE  = new AnimSprite("anim_pickaxe", 8, 110);
    public static final AnimSprite WAND     = new AnimSprite("anim_wand", 8, 120);
    public static final AnimSprite CUBE     = new AnimSprite("anim_cube", 8, 130);
    public static final AnimSprite ANVIL    = new AnimSprite("anim_anvil", 8, 110);
    public static final AnimSprite DISK     = new AnimSprite("anim_disk", 8, 130);
    public static final AnimSprite POWER    = new AnimSprite("anim_power", 8, 120);

    public static final AnimSprite MEGAPHONE = new AnimSprite("anim_megaphone", 8, 150);
    public static final AnimSprite TERMINAL = new AnimSprite("anim_terminal", 8, 160);
    public static final AnimSprite RELOAD   = new AnimSprite("anim_reload", 8, 100);
    public static final AnimSprite SAVE     = new AnimSprite("anim_save", 8, 160);

    /**
     * Returns null for a name that no constructed sprite used.
     */
    @Nullable
    public static AnimSprite byName(String name) { return BY_NAME.get(name); }

    private final ResourceLocation texture;
    /**
     * Number of 16-pixel frames stacked in the texture; at least 1 after construction.
     */
    private final int frames;
    /**
     * Milliseconds each frame is shown; at least 30 after construction.
     */
    private final int frameMs;

    /**
     * Registers itself in BY_NAME. The name also forms the texture path,
     * drararia:textures/icons/<name>.png.
     */
    public AnimSprite(String name, int frames, int frameMs) {
        this.texture = new ResourceLocation("drararia", "textures/icons/" + name + ".png");
        // Clamping here keeps the division and modulo in draw away from zero, so a bad argument is
        // corrected silently rather than rejected.
        this.frames = Math.max(1, frames);
        this.frameMs = Math.max(30, frameMs);
        // Putting into the shared map replaces any sprite registered earlier under the same name.
        BY_NAME.put(name, this);
    }

    /** Рисует текущий кадр. {@code animate=false} — статичный первый кадр. */
    public void draw(int x, int y, boolean animate) {
        // Integer division counts elapsed periods and the modulo wraps them onto the strip: with
        // frameMs 120 and 8 frames, a clock value of 1,000,080 gives 8334 periods, and 8334 % 8 =
        // 6, so frame 6 is drawn.
        int frame = animate ? (int) ((System.currentTimeMillis() / frameMs) % frames) : 0;
        // The frame index becomes a vertical offset of frame * 16 in a strip 16 * frames tall, so
        // frame 6 of 8 starts 96 pixels down a 128-pixel strip; with animate false the offset is
        // 0, the top frame.
        GuiUtil.bind(texture);
        GlStateManager.func_179147_l();
        // Рисуем один кадр: текстура — полоса 16 x (16*frames), берём срез через UV.
        Gui.func_146110_a(x, y, 0f, frame * 16, 16, 16, 16f, 16 * frames);
    }
}
