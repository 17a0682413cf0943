/*
 * Registers scene cameras, the custom GUI designer and display blocks with the rest of the mod,
 * and exposes them as script steps, dev-tools rows and admin commands. init wires join, dimension
 * and leave hooks, the camera exit action, step catalog entries with their pickers, and step
 * handlers that call into CameraManager and GuiManager. load and tick forward to those managers.
 * Command is one class serving three command names, with the behaviour chosen by the name given at
 * construction.
 */
package com.drararia.scene;

import com.drararia.camera.CameraManager;
import com.drararia.camera.SceneCamera;
import com.drararia.dev.DevTools;
import com.drararia.dev.StepCatalog;
import com.drararia.display.DisplayManager;
import com.drararia.gui.CustomGui;
import com.drararia.gui.GuiManager;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.Features;
import com.drararia.v2.V2Actions;

import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;

/** Scene cameras, the custom GUI designer and display blocks: hooks, script steps, dev tools and commands. */
public final class Beta4Feature {

    private Beta4Feature() {}

    /**
     * Only registers callbacks and definitions; saved data is read in load and per-tick work runs
     * in tick.
     */
    public static void init() {
        // Lifecycle hooks.
        GuiManager.init();
        // Display data is sent again both when a player joins and on each dimension change.
        Features.JOIN.add(DisplayManager::send);
        Features.DIM.add(DisplayManager::send);
        // On leave, both the camera manager and the GUI manager get the leaving player.
        Features.LEAVE.add(CameraManager::leave);
        Features.LEAVE.add(GuiManager::leave);
        // The camera view exit button.
        V2Actions.on("camview_exit", (p, d) -> {
            // The exit button does nothing when the player is not viewing a camera or that camera
            // has allowExit false.
            SceneCamera c = CameraManager.viewing(p);
            if (c != null && c.allowExit) CameraManager.stop(p);
        });

        // Steps: a camera to show (seconds -> back automatically) and a custom GUI to open.
        StepCatalog.source("camera", () -> {
            List<String[]> out = new java.util.ArrayList<>();
            // Each row is id, title, id again and an icon item name, one row per camera known to
            // CameraManager.
            for (SceneCamera c : CameraManager.all())
                out.add(new String[] {c.id, c.title(), c.id, "minecraft:ender_eye"});
            return out;
        });
        // The required pick draws its choices from the "camera" source registered above; the
        // optional seconds field may be left empty.
        StepCatalog.add(new StepCatalog.Def("camera", "Показать камеру",
                "Переключить игрока на камеру сцены (секунды — сколько, пусто — пока не выключат)",
                "minecraft:ender_eye", "Камера и эффекты")
                .pick("camera", "Камера", "camera", "", "")
                .opt("sec", "Секунд", StepCatalog.Kind.NUMBER, "пусто — пока не выключат", ""));
        StepCatalog.add(new StepCatalog.Def("camera_off", "Вернуть камеру",
                "Выключить камеру сцены у игрока", "minecraft:ender_pearl", "Камера и эффекты"));
        // Example: "cam_1 5" parses to ["cam_1", "5"] and shows cam_1 for 5.0 seconds. A blank
        // argument or "off" stops the camera. An unknown camera, or one in another dimension than
        // the player, is silently skipped. Every branch returns 0. The second lambda yields the
        // usage text only for a blank argument.
        ScriptSteps.register("camera", (p, a, c) -> {
            // Trimming a blank argument and splitting it leaves one empty string, which is why
            // x[0].isEmpty() is checked.
            String[] x = a.trim().split("\\s+");
            if (x.length == 0 || x[0].isEmpty() || "off".equalsIgnoreCase(x[0]))
                CameraManager.stop(p);
            else {
                SceneCamera cam = CameraManager.get(x[0]);
                if (cam != null && cam.dim == p.field_71093_bK) {
                    double sec = 0;
                    if (x.length > 1) {
                        // Commas count as decimal points, so "2,5" gives 2.5. An unparsable value
                        // leaves sec at 0, the same as giving no seconds.
                        try { sec = Double.parseDouble(x[1].replace(',', '.')); }
                        catch (NumberFormatException ignored) {}
                    }
                    CameraManager.view(p, cam, sec);
                }
            }
            return 0;
        }, a -> a.trim().isEmpty() ? "camera <id> [секунд] | camera off" : null,
                "camera cam_1 5 — показать камеру 5 секунд");
        ScriptSteps.register("camera_off", (p, a, c) -> {
            CameraManager.stop(p);
            return 0;
        }, a -> null, "camera_off — вернуть обычный вид");

        // A title with colour codes is coloured and then stripped, so the picker shows plain text.
        // An empty title falls back to the id.
        StepCatalog.source("gui", () -> {
            List<String[]> out = new java.util.ArrayList<>();
            for (CustomGui g : GuiManager.all())
                out.add(new String[] {g.id, ChatUtil.strip(ChatUtil.color(g.title.isEmpty() ? g.id : g.title)),
                        g.id, "minecraft:painting"});
            return out;
        });
        StepCatalog.add(new StepCatalog.Def("gui", "Открыть окно", "Своё окно из дизайнера",
                "minecraft:painting", StepCatalog.CATEGORIES[0])
                .pick("gui", "Окно", "gui", "", ""));
        // The whole trimmed argument is the id, and "close" in any case closes the player's window
        // instead. The id is passed to GuiManager.open unchecked here.
        ScriptSteps.register("gui", (p, a, c) -> {
            String id = a.trim();
            if ("close".equalsIgnoreCase(id)) GuiManager.close(p);
            else GuiManager.open(p, id);
            return 0;
        }, a -> a.trim().isEmpty() ? "gui <id> | gui close"
                : null, "gui shop — открыть своё окно");

        // Adds a dev-tools section whose three rows open the GUI list, the camera screen and the
        // display screen. The two screens get null as their second argument, where the commands
        // pass a typed argument.
        DevTools.add((ui, p, from) -> {
            ui.header("Окна, камеры и дисплеи");
            ui.row(new ItemStack(Items.field_151159_an), "&fОкна (дизайнер GUI)")
                    .line("&7Рисуешь окно мышью: кнопки, текст, предметы, картинки, полосы, поля ввода")
                    .onClick(() -> GuiManager.openList(p));
            ui.row(new ItemStack(Items.field_151061_bv), "&fКамеры")
                    .line("&7Точки обзора; переключить игрока на камеру")
                    .onClick(() -> new com.drararia.camera.CameraScreen(p, null).open());
            ui.row(new ItemStack(Items.field_179565_cj), "&fБлок-дисплеи")
                    .line("&7Блок или предмет со свободным поворотом и размером")
                    .onClick(() -> new com.drararia.display.DisplayScreen(p, null).open());
        });
    }

    /**
     * Each manager loads its own data: displays, then cameras, then GUIs.
     */
    public static void load() {
        DisplayManager.load();
        CameraManager.load();
        GuiManager.load();
    }

    public static void tick() {
        CameraManager.tick();
        GuiManager.tick();
    }

    /** {@code /displays|display}, {@code /camera|cam}, {@code /gui|guis}. */
    public static class Command extends CommandBase {
        private final String name;

        public Command(String name) {
            this.name = name;
        }

        @Override
        public String func_71517_b() {
            return name;
        }

        @Override
        public List<String> func_71514_a() {
            switch (name) {
                case "camera": return java.util.Arrays.asList("камера", "cam");
                case "gui": return java.util.Arrays.asList("окна", "guis");
                default: return java.util.Arrays.asList("дисплеи", "display");
            }
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            switch (name) {
                case "camera": return "/camera [view <id> [ник|@a] [секунд] | off [ник|@a]]";
                case "gui": return "/gui [open <id> [ник|@a] | design <id> | close [ник|@a]]";
                default: return "/displays";
            }
        }

        @Override
        public int func_82362_a() {
            return 2;
        }

        @Override
        public boolean func_184882_a(net.minecraft.server.MinecraftServer server, ICommandSender sender) {
            // Access is decided by Perms.isAdmin, not by the permission level returned above.
            return Perms.isAdmin(sender);
        }

        private static List<EntityPlayerMP> who(ICommandSender sender, String arg) throws CommandException {
            List<EntityPlayerMP> out = new java.util.ArrayList<>();
            if (arg == null || arg.isEmpty()) out.add(func_71521_c(sender));
            else if ("@a".equals(arg)) out.addAll(PlayerUtil.allOnline());
            else {
                EntityPlayerMP p = PlayerUtil.online(arg);
                if (p == null) throw new CommandException("Игрок «" + arg + "» не в сети.");
                out.add(p);
            }
            return out;
        }

        @Override
        public void func_184881_a(net.minecraft.server.MinecraftServer server, ICommandSender sender, String[] args)
                throws CommandException {
            // UiError and NumberFormatException raised below are rethrown as CommandException, so
            // the sender gets a readable message.
            try {
                if ("camera".equals(name)) {
                    if (args.length == 0) {
                        new com.drararia.camera.CameraScreen(func_71521_c(sender), null).open();
                    } else if ("view".equalsIgnoreCase(args[0]) && args.length > 1) {
                        SceneCamera c = CameraManager.get(args[1]);
                        if (c == null) throw new CommandException("Нет камеры «" + args[1] + "».");
                        // Example: "/camera view cam_1 @a 5" gives args [view, cam_1, @a, 5], so
                        // the target is "@a" and sec is 5.0. Unlike the script step, no comma is
                        // replaced here: "2,5" throws and ends in the "Секунды — число." message.
                        double sec = args.length > 3 ? Double.parseDouble(args[3]) : 0;
                        int n = 0;
                        for (EntityPlayerMP p : who(sender, args.length > 2 ? args[2] : null))
                            if (p.field_71093_bK == c.dim) { CameraManager.view(p, c, sec); n++; }
                        sender.func_145747_a(new TextComponentString(
                                "§aНа камеру «" + c.title() + "»: " + n));
                    } else if ("off".equalsIgnoreCase(args[0])) {
                        for (EntityPlayerMP p : who(sender, args.length > 1 ? args[1] : null))
                            CameraManager.stop(p);
                    } else {
                        // Any other first word, including "view" with no id, opens the camera
                        // screen with that word as its argument.
                        new com.drararia.camera.CameraScreen(func_71521_c(sender), args[0]).open();
                    }
                } else if ("gui".equals(name)) {
                    if (args.length == 0) {
                        GuiManager.openList(func_71521_c(sender));
                    } else if ("open".equalsIgnoreCase(args[0]) && args.length > 1) {
                        for (EntityPlayerMP p : who(sender, args.length > 2 ? args[2] : null))
                            GuiManager.open(p, args[1]);
                    } else if ("close".equalsIgnoreCase(args[0])) {
                        for (EntityPlayerMP p : who(sender, args.length > 1 ? args[1] : null))
                            GuiManager.close(p);
                    } else if ("design".equalsIgnoreCase(args[0]) && args.length > 1) {
                        GuiManager.design(func_71521_c(sender), args[1]);
                    } else {
                        GuiManager.design(func_71521_c(sender), args[0]);
                    }
                } else {
                    // The displays command ignores its arguments and always opens the display
                    // screen for the sender.
                    new com.drararia.display.DisplayScreen(func_71521_c(sender), null).open();
                }
            } catch (UiError e) {
                throw new CommandException(e.getMessage());
            } catch (NumberFormatException e) {
                throw new CommandException("Секунды — число.");
            }
        }
    }
}
