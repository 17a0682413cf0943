package com.drararia.scene;

import com.drararia.content.ContentNet;
import com.drararia.content.ContentScreen;
import com.drararia.lighting.LightingManager;
import com.drararia.lighting.LightingScreen;
import com.drararia.panel.PanelManager;
import com.drararia.panel.PanelScreen;
import com.drararia.ui.UiError;
import com.drararia.util.Perms;
import com.drararia.v2.Features;

import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;

/** The scene editor, lighting, 3D panels and custom content: hooks and commands. */
public final class Beta3Feature {

    private Beta3Feature() {}

    /**
     * Call this once at startup. Each call adds the hooks to JOIN and DIM again.
     */
    public static void init() {
        // Editor actions (ed_*) and panel clicks.
        SceneEditor.init();
        // Lighting and panels are sent again on joining and on changing dimension, since the
        // client needs those of the world it is in.
        Features.JOIN.add(LightingManager::send);
        Features.DIM.add(LightingManager::send);
        Features.JOIN.add(PanelManager::send);
        Features.DIM.add(PanelManager::send);
        // Custom content: sent on joining, texture and model saves from the client.
        ContentNet.init();
    }

    /** {@code /editor}, {@code /lighting}, {@code /panels [id]}, {@code /content}. */
    public static class Command extends CommandBase {
        /**
         * One class serves all four commands. The name given at construction selects the aliases,
         * the usage text and the action.
         */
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
                case "editor": return java.util.Arrays.asList("редактор", "scene");
                case "lighting": return java.util.Arrays.asList("освещение", "light");
                case "panels": return java.util.Arrays.asList("панели", "panel");
                // Any other name is treated as the content command, for aliases, usage and
                // execution alike.
                default: return java.util.Arrays.asList("контент");
            }
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            switch (name) {
                case "editor": return "/editor";
                case "lighting": return "/lighting";
                case "panels": return "/panels [id]";
                default: return "/content";
            }
        }

        @Override
        public int func_82362_a() {
            // The access check below is overridden and does not use this level.
            return 2;
        }

        @Override
        public boolean func_184882_a(net.minecraft.server.MinecraftServer server, ICommandSender sender) {
            // Access is decided by Perms.isAdmin alone, as in Beta4Feature.
            return Perms.isAdmin(sender);
        }

        @Override
        public void func_184881_a(net.minecraft.server.MinecraftServer server, ICommandSender sender, String[] args)
                throws CommandException {
            try {
                if ("editor".equals(name)) {
                    SceneEditor.open(func_71521_c(sender));
                } else if ("lighting".equals(name)) {
                    new LightingScreen(func_71521_c(sender)).open();
                } else if ("panels".equals(name)) {
                    // The id is optional; without one the screen gets null.
                    new PanelScreen(func_71521_c(sender), args.length > 0 ? args[0] : null).open();
                } else {
                    new ContentScreen(func_71521_c(sender)).open();
                }
            } catch (UiError e) {
                // A UiError becomes a CommandException, so its message reaches the sender as a
                // command error.
                throw new CommandException(e.getMessage());
            }
        }
    }
}
