package com.drararia.subworld;

import com.drararia.config.EcoConfig;
import com.drararia.content.Actions;
import com.drararia.util.ItemCodec;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldSettings;

import java.util.List;
import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.DerivedWorldInfo;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.DimensionManager;

/**
 * Правила подмиров и миров: PvP, режим игры, приветствие и начальный набор при переходе.
 */
public final class SubworldRules {

    private static final String PREV_GAMEMODE = "drararia_sw_prev_gm";

    private SubworldRules() {
    }

    /** {@code true} — у мира свой {@link WorldInfo}, а не {@link DerivedWorldInfo} основного мира. */
    public static boolean ownInfo(WorldServer world) {
        // A world with DerivedWorldInfo shares the main world's info, so its rules are not set
        // from here.
        WorldInfo info = world.func_72912_H();
        return !(info instanceof DerivedWorldInfo);
    }

    /**
     * Переносит {@code rules} подмира в уже загруженные миры его измерений.
     */
    public static void applyLoaded(Subworld sw) {
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
            WorldServer w = DimensionManager.getWorld(d.dim);
            // Worlds not loaded yet are skipped; applyLoaded covers only worlds that are loaded
            // now.
            if (w != null && ownInfo(w)) SubworldInfo.applyRules(w.func_72912_H(), sw.rules);
        }
    }

    /** Разрешён ли PvP: по правилам подмира, иначе по настройкам мира (по умолчанию — да). */
    public static boolean pvpAllowed(int dim) {
        Subworld sw = SubworldRegistry.subworldOf(dim);
        // Subworld rules win over WorldSettings for subworld dims; other dims allow PvP unless the
        // setting is exactly "off".
        if (sw != null) return sw.rules.pvp;
        WorldSettings.Settings s = WorldSettings.peek(dim);
        return s == null || !"off".equals(s.pvp);
    }

    private static NBTTagCompound persisted(EntityPlayerMP player) {
        NBTTagCompound data = player.getEntityData();
        // Data under PlayerPersisted is copied across respawns, so the stored previous mode
        // survives death.
        if (!data.func_150297_b("PlayerPersisted", 10)) {
            data.func_74782_a("PlayerPersisted", new NBTTagCompound());
        }
        return data.func_74775_l("PlayerPersisted");
    }

    /**
     * Переход игрока между измерениями: режим игры, приветствие и начальный набор.
     */
    public static void onTransfer(EntityPlayerMP player, int from, int to) {
        Subworld toSw = SubworldRegistry.subworldOf(to);
        Subworld fromSw = SubworldRegistry.subworldOf(from);

        // The mode is set on every transfer, including moves inside one subworld, before the early
        // return below.
        gamemode(player, to);

        if (toSw == null) {
            WorldSettings.Settings s = WorldSettings.peek(to);
            if (s != null && !s.welcome.trim().isEmpty() && EcoConfig.subworldsWelcomeTitle) {
                Actions.title(player, s.welcome, WorldNames.displayName(to), 10, 60, 20);
            }
            return;
        }

        SubworldDim d = SubworldRegistry.dim(to);

        // переход внутри одного подмира — без приветствия и набора
        boolean sameSubworld = fromSw != null && fromSw.id.equals(toSw.id);
        if (sameSubworld) return;

        welcome(player, toSw, d);
        kit(player, toSw);
    }

    /**
     * Приводит режим игры к миру, где игрок сейчас.
     */
    public static void reconcile(EntityPlayerMP player) {
        gamemode(player, player.field_71093_bK);
    }

    /**
     * Ставит режим, предписанный измерению; прежний режим запоминается в данных игрока
     * и возвращается, когда он попадает туда, где режим не задан.
     */
    private static void gamemode(EntityPlayerMP player, int dim) {
        // режим админов не трогаем
        if (Perms.isAdmin(player)) return;
        NBTTagCompound tag = persisted(player);
        GameType wanted = wantedGamemode(dim);
        if (wanted != null) {
            // Only the first forced mode stores the previous one, so crossing two forced worlds in
            // a row still restores the mode held before either.
            if (!tag.func_74764_b(PREV_GAMEMODE)) {
                tag.func_74768_a(PREV_GAMEMODE, player.field_71134_c.func_73081_b().func_77148_a());
            }
            if (player.field_71134_c.func_73081_b() != wanted) player.func_71033_a(wanted);
        } else if (tag.func_74764_b(PREV_GAMEMODE)) {
            GameType prev = GameType.func_77146_a(tag.func_74762_e(PREV_GAMEMODE));
            // The stored mode is removed before it is restored, so a later transfer cannot apply
            // it twice.
            tag.func_82580_o(PREV_GAMEMODE);
            // NOT_SET is what func_77146_a gives for an unknown id; in that case the mode is left
            // alone.
            if (prev != GameType.NOT_SET && player.field_71134_c.func_73081_b() != prev) {
                player.func_71033_a(prev);
            }
        }
    }

    /**
     * Режим игры, предписанный измерению: по правилам подмира, иначе по настройкам мира;
     * {@code null}, если там ничего не задано.
     */
    public static GameType wantedGamemode(int dim) {
        Subworld sw = SubworldRegistry.subworldOf(dim);
        if (sw != null) return parse(sw.rules.gamemode);
        WorldSettings.Settings s = WorldSettings.peek(dim);
        return s == null ? null : parse(s.gamemode);
    }

    /** Пустая или незнакомая строка → {@code null}: режим не трогаем. */
    public static GameType parse(String mode) {
        if (mode == null) return null;
        // The name, its Russian form and the numeric id all match: " Creative ", "творческий" and
        // "1" give CREATIVE.
        switch (mode.trim().toLowerCase(Locale.ROOT)) {
            case "survival": case "выживание": case "0": return GameType.SURVIVAL;
            case "creative": case "творческий": case "1": return GameType.CREATIVE;
            case "adventure": case "приключение": case "2": return GameType.ADVENTURE;
            case "spectator": case "наблюдатель": case "3": return GameType.SPECTATOR;
            default: return null;
        }
    }

    /** Название режима по-русски; не задан — «не менять». */
    public static String gamemodeTitle(String mode) {
        GameType t = parse(mode);
        if (t == null) return "не менять";
        switch (t) {
            case CREATIVE: return "творческий";
            case ADVENTURE: return "приключение";
            case SPECTATOR: return "наблюдатель";
            case SURVIVAL: default: return "выживание";
        }
    }

    private static void welcome(EntityPlayerMP player, Subworld sw, SubworldDim d) {
        if (!EcoConfig.subworldsWelcomeTitle) return;
        String text = sw.rules.welcome;
        if (text == null || text.trim().isEmpty()) {
            String sub;
            if (d != null && d.isInstance() && !d.saveName.isEmpty()) sub = "&7" + d.saveName;
            else if (d != null && d.isTemplate()) sub = "&dшаблон (правка админов)";
            else sub = "&7" + sw.description;
            // The "|" here is taken by Actions.title as the split between title and subtitle.
            text = "&6" + sw.name + "|" + sub;
        }
        Actions.title(player, text, sw.name, 10, 60, 20);
    }

    /**
     * Начальный набор — один раз на подмир; отметка о выдаче хранится в реестре.
     */
    private static void kit(EntityPlayerMP player, Subworld sw) {
        if (sw.rules.starterKit.isEmpty()) return;
        // takeKit both checks and records the kit, so it runs before any item is given; a player
        // cannot collect the kit twice.
        if (!SubworldRegistry.takeKit(player.func_110124_au().toString(), sw.id)) return;
        List<ItemStack> items = ItemCodec.decodeAll(sw.rules.starterKit);
        for (ItemStack stack : items) {
            // Each stack is copied before being given, so the decoded list is never handed to the
            // player.
            if (!stack.func_190926_b()) PlayerUtil.giveOrDrop(player, stack.func_77946_l());
        }
    }
}
