/*
 * Wires the building tools into the game: a tagged wand item, Forge click handlers that set the
 * two corners of the player's "build" selection, a periodic outline of that selection, a /build
 * command, and a "structure" script step with its catalog entries. The click handlers and the
 * command only act for players passing Perms.isAdmin. Corners are written through Selection.set
 * under the name "build", and tick() reads them back from there to draw the outline. init() has to
 * run to register the listener, the script step and the dev-tools rows. tick() has to be called
 * every tick because it also drives BuildManager's queue.
 */
package com.drararia.build;

import com.drararia.dev.DevTools;
import com.drararia.dev.StepCatalog;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.Outline;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.util.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Строительный топор: выделение + обработчик кликов + авто-обводка. */
public final class BuildFeature {

    private BuildFeature() {}

    /**
     * Builds the selection wand: a stack of Items.field_151006_E tagged with the boolean
     * "drararia_build". Only the tag marks it as a wand, so renaming or recoloring the item does
     * not matter.
     */
    public static ItemStack wand() {
        ItemStack s = new ItemStack(Items.field_151006_E);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74757_a("drararia_build", true);
        s.func_77982_d(tag);
        s.func_151001_c(ChatUtil.color("&6Строительный топор"));
        return s;
    }

    /**
     * A stack counts as a wand only when it is non-empty, has NBT and the "drararia_build" flag is
     * true. Ordinary items of the same type are not wands.
     */
    public static boolean isWand(ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77942_o()
                && stack.func_77978_p().func_74767_n("drararia_build");
    }

    public static void init() {
        MinecraftForge.EVENT_BUS.register(new Events());

        // дополнительные действия движка скриптов
        StepCatalog.source("structure", () -> {
            // Each option row is the structure name twice, its dimensions as sx×sy×sz, and a
            // bookshelf icon, in BuildManager.library() order.
            List<String[]> out = new ArrayList<String[]>();
            for (Structure s : BuildManager.library()) {
                out.add(new String[]{s.name, s.name,
                        s.sx + "×" + s.sy + "×" + s.sz, "minecraft:bookshelf"});
            }
            return out;
        });
        // The parameters are declared in the order the runner below parses them: name, then the
        // three "at" coordinates, then rot. The choice ids are Rotation constant names plus
        // RANDOM, so a chosen id can go straight to Rotation.valueOf.
        StepCatalog.add(new StepCatalog.Def("structure",
                "Поставить структуру", "Из библиотеки стройки (можно с поворотом)",
                "minecraft:bookshelf", StepCatalog.CATEGORIES[3])
                .pick("name", "Структура", "structure", "", "")
                .p("at", "Угол", StepCatalog.Kind.COORDS, "", "~ ~ ~")
                .choice("rot", "Поворот", "", "NONE", new String[][]{
                        {"NONE", "без поворота"}, {"CLOCKWISE_90", "90°"},
                        {"CLOCKWISE_180", "180°"}, {"COUNTERCLOCKWISE_90", "270°"},
                        {"RANDOM", "случайный"}}));
        ScriptSteps.register("structure", (player, args, cb) -> {
            // An empty args string still splits into one empty token, so p[0] always exists. An
            // unknown name makes the step return 0 without queuing anything.
            String[] p = args.trim().split("\\s+");
            Structure s = BuildManager.structure(p[0]);
            if (s == null) return 0;
            // Coordinates are used only when all three are present; otherwise the corner is the
            // player's func_180425_c(). For example, "башня ~ ~5 10" with the player at 100.7, 64,
            // -3 gives BlockPos(100.7, 69, 10), which is block 100 69 10.
            BlockPos at = p.length >= 4 ? new BlockPos(
                    coord(p[1], player.field_70165_t), coord(p[2], player.field_70163_u),
                    coord(p[3], player.field_70161_v)) : player.func_180425_c();
            // Rotation stays NONE unless a fifth token is given. RANDOM picks one of the four
            // Rotation values from BuildManager.RANDOM, and an unrecognised name is swallowed, so
            // the structure is placed unrotated.
            Rotation r = Rotation.NONE;
            if (p.length >= 5) {
                if ("RANDOM".equalsIgnoreCase(p[4])) r = Rotation.values()[BuildManager.RANDOM.nextInt(4)];
                else {
                    try { r = Rotation.valueOf(p[4].toUpperCase(Locale.ROOT)); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
            BuildManager.submit(player, BuildManager.edits(s, at, r, false),
                    "Структура " + s.name, false);
            return 0;
        }, t -> t.trim().isEmpty() ? "structure <имя> [x y z] [поворот]" : null,
                "structure башня ~ ~ ~ RANDOM");

        // Both rows open BuildScreen for the clicking player. Only the first row also has a button
        // that hands out a fresh wand through PlayerUtil.giveOrDrop.
        DevTools.add((ui, player, source) -> {
            ui.header("Стройка и генерация");
            ui.row(new ItemStack(Items.field_151006_E), "&fСтройка")
                    .line("&7Выделение топором, заполнение, фигуры, буфер, отмена")
                    .onClick(() -> new BuildScreen(player).open())
                    .button("Топор", 2, () -> PlayerUtil.giveOrDrop(player, wand()));
            ui.row(new ItemStack(Blocks.field_185779_df), "&fСтруктуры и генерация")
                    .line("&7Библиотека, подземелья по стыкам, рассыпка, рельеф")
                    .onClick(() -> new BuildScreen(player).open());
        });
    }

    /**
     * Parses one coordinate token: "~" alone gives base, "~N" gives base plus N, and a plain
     * number is absolute. Anything unparsable falls back to base, so with base 64, "~-2" gives 62
     * and "abc" gives 64.
     */
    private static double coord(String s, double base) {
        try {
            if (s.startsWith("~")) return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
            return Double.parseDouble(s);
        } catch (NumberFormatException e) { return base; }
    }

    /** Тик — двигаем очередь BuildManager и рисуем выделение. */
    private static int tick;

    /**
     * BuildManager.tick() runs before the throttle, so queued edits advance on every call while
     * the outline work runs only on every tenth call. Once the counter overflows into negatives,
     * multiples of ten still give remainder 0, so the throttle keeps working.
     */
    public static void tick() {
        BuildManager.tick(); // вызывается каждый тик, даже без игроков

        if (++tick % 10 != 0) return;
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            if (!isWand(p.func_184614_ca())) continue;
            Selection.Sel s = Selection.get(p.func_110124_au(), "build");
            // Players with no build selection, or whose s.dim differs from their field_71093_bK,
            // get no outline.
            if (s == null || s.dim != p.field_71093_bK) continue;
            // A complete selection is boxed from min to max. With only one corner set, just
            // s.first is marked.
            if (s.complete()) {
                Outline.blocks(p, s.min(), s.max(), 1f, 0.8f, 0.1f, 300);
            } else {
                Outline.block(p, s.first, 1f, 1f, 1f);
            }
        }
    }

    /**
     * Forge listeners for the wand: a left click on a block sets corner 1 and a right click sets
     * corner 2. A right click on a block or in the air opens BuildScreen instead when the player's
     * func_70093_af() is true.
     */
    public static class Events {

        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onLeft(PlayerInteractEvent.LeftClickBlock e) {
            if (!isWand(e.getItemStack())) return;
            e.setCanceled(true); // иначе ломается блок
            // Cancelling comes before every other check, so the wand's normal item action is
            // suppressed even for players who fail the checks here.
            if (e.getWorld().field_72995_K || !(e.getEntityPlayer() instanceof EntityPlayerMP)) return;
            if (!Perms.isAdmin(e.getEntityPlayer())) return;
            EntityPlayerMP p = (EntityPlayerMP) e.getEntityPlayer();
            Selection.Sel s = Selection.set(p.func_110124_au(), "build", p.field_71093_bK, e.getPos(), null);
            // The action bar adds s.describe() only once both corners exist.
            ChatUtil.actionBar(p, "&6Точка 1: &f" + str(e.getPos())
                    + (s.complete() ? " &7· " + s.describe() : ""));
        }

        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onRight(PlayerInteractEvent.RightClickBlock e) {
            if (!isWand(e.getItemStack())) return;
            e.setCanceled(true);
            // A wand in the other hand still gets its event cancelled above, but it never sets a
            // corner.
            if (e.getWorld().field_72995_K || e.getHand() != EnumHand.MAIN_HAND
                    || !(e.getEntityPlayer() instanceof EntityPlayerMP)) return;
            if (!Perms.isAdmin(e.getEntityPlayer())) return;
            EntityPlayerMP p = (EntityPlayerMP) e.getEntityPlayer();

            // In this case the click opens the editor and leaves the selection unchanged.
            if (p.func_70093_af()) {
                new BuildScreen(p).open();
                return;
            }
            Selection.Sel s = Selection.set(p.func_110124_au(), "build", p.field_71093_bK, null, e.getPos());
            ChatUtil.actionBar(p, "&6Точка 2: &f" + str(e.getPos())
                    + (s.complete() ? " &7· " + s.describe() : ""));
        }

        /**
         * Unlike the block handlers, this one neither cancels the event nor checks the hand. It
         * only reacts when func_70093_af() is true.
         */
        @SubscribeEvent
        public void onRightAir(PlayerInteractEvent.RightClickItem e) {
            if (!isWand(e.getItemStack())) return;
            if (e.getWorld().field_72995_K || !(e.getEntityPlayer() instanceof EntityPlayerMP)) return;
            if (!Perms.isAdmin(e.getEntityPlayer())) return;
            if (e.getEntityPlayer().func_70093_af()) {
                new BuildScreen((EntityPlayerMP) e.getEntityPlayer()).open();
            }
        }
    }

    /**
     * Formats as space-separated "x y z", e.g. "10 64 -3", for the action-bar messages.
     */
    private static String str(BlockPos p) {
        return p.func_177958_n() + " " + p.func_177956_o() + " " + p.func_177952_p();
    }

    /** Команда /build — открыть редактор, отменить правку или выдать топор. */
    public static class Command extends CommandBase {

        @Override
        public String func_71517_b() { return "build"; }

        @Override
        public List<String> func_71514_a() {
            return Arrays.asList("стройка", "we");
        }

        @Override
        public String func_71518_a(ICommandSender s) {
            return "/build | /build undo | /build wand";
        }

        public int func_82362_a() { return 2; }

        @Override
        public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
            // Admin status decides who may run the command, independent of the level returned
            // above.
            return Perms.isAdmin(sender);
        }

        @Override
        public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
                throws CommandException {
            EntityPlayerMP p = func_71521_c(sender);
            // Only the first argument is read, case-insensitively, and any further arguments are
            // ignored. A UiError from undo is rethrown as CommandException so its message is
            // reported to the sender. No argument, or any other word, opens the editor.
            if (args.length > 0 && "undo".equalsIgnoreCase(args[0])) {
                try {
                    BuildManager.undo(p);
                } catch (UiError e) {
                    throw new CommandException(e.getMessage());
                }
                return;
            }
            if (args.length > 0 && "wand".equalsIgnoreCase(args[0])) {
                PlayerUtil.giveOrDrop(p, BuildFeature.wand());
                return;
            }
            new BuildScreen(p).open();
        }
    }
}
