package com.drararia.role;

import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.TeleportRules;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.command.CommandException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Телепорт по карте, серверная сторона: обработка /tp только на себя и с кулдауном.
 */
public final class XaeroTp {

    private XaeroTp() {}

    /**
     * Time of the last map teleport per player in epoch ms; kept in memory only, so a restart
     * clears all cooldowns.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /** Это имя команды телепорта? */
    public static boolean isTeleportCommand(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return n.equals("tp") || n.equals("teleport") || n.equals("minecraft:tp");
    }

    /**
     * Заменяет @p и @s в аргументах на ник игрока.
     */
    public static String[] replaceSelf(String[] args, EntityPlayerMP player) {
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // Only exact "@p" and "@s" are replaced; selectors with arguments such as "@p[r=5]"
            // pass through unchanged.
            out[i] = "@p".equals(a) || "@s".equals(a) ? player.func_70005_c_() : a;
        }
        return out;
    }

    private static boolean isSelf(String arg, EntityPlayerMP player) {
        return "@p".equals(arg) || "@s".equals(arg) || player.func_70005_c_().equalsIgnoreCase(arg);
    }

    /** Разбирает аргументы vanilla-/tp и телепортирует игрока. */
    public static void handle(EntityPlayerMP player, String[] args) throws CommandException {
        // телепортировать можно только себя, иначе отказ в правах
        String[] c;
        // Three arguments mean coordinates for the caller. With four or more, the first must name
        // the caller and only the next three are used, so other players can never be moved.
        if (args.length == 3)                                        c = args;
        else if (args.length >= 4 && isSelf(args[0], player))        c = new String[]{ args[1], args[2], args[3] };
        else                                                         throw new CommandException("commands.generic.permission");

        teleport(player, c[0], c[1], c[2]);
    }

    /**
     * Телепорт по трём координатным токенам: абсолютным (10, 10.5) или
     * относительным ("~", "~5"). Для всех, кроме админов, действует кулдаун.
     */
    public static void teleport(EntityPlayerMP player, String txtX, String txtY, String txtZ)
            throws CommandException {
        // кулдаун для всех, кроме админов
        if (!isAdmin(player)) {
            Long last = LAST.get(player.func_110124_au());
            // Example: cooldown 30 s, last use 12.4 s ago, gives wait 17 600 ms, shown as 18 s by
            // rounding up.
            long wait = last == null ? 0 : last + EcoConfig.rolesXaeroCooldownSeconds * 1000L - System.currentTimeMillis();
            if (wait > 0) {
                ChatUtil.actionBar(player, "&eТелепорт по карте: подожди " + ((wait + 999) / 1000) + " с");
                return;
            }
        }

        double x = coordinate(txtX, player.field_70165_t, true);
        double z = coordinate(txtZ, player.field_70161_v, true);
        double y;
        // Y не указан или "~" — ставим на поверхность
        if (txtY == null || txtY.equals("~") || txtY.isEmpty())
            y = topY(player.field_70170_p, (int) Math.floor(x), (int) Math.floor(z), player.field_70163_u);
        else
            y = coordinate(txtY, player.field_70163_u, false);

        // The 29 999 000 limit keeps targets inside the world border of vanilla; Y outside
        // -64..1024 is refused as an invalid number.
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)
            || Math.abs(x) > 29_999_000 || Math.abs(z) > 29_999_000
            || y < -64 || y > 1024) {
            throw new CommandException("commands.generic.num.invalid", txtX + " " + txtY + " " + txtZ);
        }

        String denied = TeleportRules.check(player, player.field_71093_bK, x, y, z);
        if (denied != null) { ChatUtil.send(player, "&c" + denied); return; }

        // A mounted player is dismounted first, because the position update does not carry the
        // vehicle.
        if (player.func_184218_aH()) player.func_184210_p();
        player.field_71135_a.func_147364_a(x, y, z, player.field_70177_z, player.field_70125_A);
        player.field_70143_R = 0f; // сброс накопленной высоты падения

        // The cooldown starts only after a teleport that succeeded; refused or invalid tries do
        // not use it up.
        LAST.put(player.func_110124_au(), System.currentTimeMillis());
        ChatUtil.actionBar(player, "&a➜ &f" + (int) Math.floor(x) + " " + (int) Math.floor(y) + " " + (int) Math.floor(z));
    }

    private static boolean isAdmin(EntityPlayerMP p) { return Perms.isAdmin(p); }

    /**
     * vanilla-координата: "~10" — отступ от текущей, "10" — блок, "10.5" —
     * точка. NaN, если текст не разобран.
     */
    private static double coordinate(String text, double current, boolean blockToCenter) {
        if (text == null) return Double.NaN;
        // Commas become dots so "10,5" reads as 10.5.
        String s = text.trim().replace(',', '.');
        boolean relative = s.startsWith("~");
        if (relative) s = s.substring(1);
        double v;
        // A bare "~" leaves nothing to parse and means an offset of 0.
        if (s.isEmpty()) v = 0;
        else {
            try { v = Double.parseDouble(s); }
            catch (NumberFormatException e) { return Double.NaN; }
        }
        if (relative) return current + v;
        // целое число — центр блока: 10 → 10.5
        if (blockToCenter && s.indexOf('.') < 0) v += 0.5;
        return v;
    }

    /**
     * Верхняя высота, где снизу твёрдый блок (не лава), а на ней и над ней воздух;
     * если такой нет, возвращается fallback.
     */
    private static double topY(World world, int x, int z, double fallback) {
        BlockPos pos = new BlockPos(x, 0, z);
        // Load the target chunk first so the height map and block lookups below see real terrain.
        world.func_175726_f(pos);
        // When the provider reports true the search starts at 120 instead of at the height map, so
        // in that case the player is not placed on top.
        int top = world.field_73011_w.func_177495_o()
                ? 120
                : world.func_175645_m(pos).func_177956_o() + 1;
        // Capped two below the world height so the block above the feet is still inside the world.
        top = Math.min(top, world.func_72800_K() - 2);
        // The loop stops above y = 1, so the lowest landing spot checked is y = 2.
        for (int y = top; y > 1; y--) {
            BlockPos here = new BlockPos(x, y, z);
            IBlockState floor = world.func_180495_p(here.func_177977_b());
            if (floor.func_185904_a().func_76220_a() && floor.func_185904_a() != net.minecraft.block.material.Material.field_151587_i
                    && world.func_175623_d(here) && world.func_175623_d(here.func_177984_a())) {
                return y;
            }
        }
        return fallback;
    }

    /** Сбрасывает кулдаун игрока. */
    public static void forget(UUID uuid) { LAST.remove(uuid); }
}
