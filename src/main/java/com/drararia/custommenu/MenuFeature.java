/*
 * Wires custom menus into the rest of the mod through init. It registers the right-click handler
 * below and sends each joining player their ESC buttons through MenuManager.sendEsc. It also opens
 * the menu named by the id field of an esc_click action. For scripts it adds the steps menu and
 * close, with their StepCatalog entries and a picker source, and it adds a DevTools button that
 * opens an empty MenuEditor. Every path opens menus by id through MenuManager, so a stack tag, an
 * ESC button and a script step all reach the same menus.
 */
package com.drararia.custommenu;

import com.drararia.dev.DevTools;
import com.drararia.dev.StepCatalog;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.UiManager;
import com.drararia.ui.UiUtil;
import com.drararia.v2.Features;
import com.drararia.v2.V2Actions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Подключение кастомных меню: событие, диспетчер клика, вход игрока, шаги. */
public final class MenuFeature {

    private MenuFeature() {}

    public static void init() {
        MinecraftForge.EVENT_BUS.register(new Events());

        Features.JOIN.add((Consumer<EntityPlayerMP>) MenuManager::sendEsc);

        V2Actions.on("esc_click", (player, data) -> {
            MenuManager.open(player, data.func_74779_i("id"));
        });

        StepCatalog.source("menu", () -> {
            List<String[]> out = new ArrayList<String[]>();
            for (CustomMenu m : MenuManager.all()) {
                // Each picker entry holds, in order, the id, the title passed through
                // UiUtil.plain, the id again and the icon.
                out.add(new String[]{m.id, UiUtil.plain(m.title), m.id, m.icon});
            }
            return out;
        });
        StepCatalog.add(new StepCatalog.Def("menu", "Открыть меню",
                "Своё меню из конструктора", "minecraft:item_frame", StepCatalog.CATEGORIES[0])
                .pick("menu", "Меню", "menu", "", ""));
        StepCatalog.add(new StepCatalog.Def("close", "Закрыть окно",
                "Закрыть открытое окно мода", "minecraft:wooden_door", StepCatalog.CATEGORIES[0]));

        // The validator returns the usage text for a blank argument and null otherwise. The
        // argument is trimmed before the lookup.
        ScriptSteps.register("menu", (p, arg, ctx) -> {
            MenuManager.open(p, arg.trim());
            return 0;
        }, arg -> arg.trim().isEmpty() ? "menu <id>" : null,
                "menu donate — открыть своё меню");
        // This step takes no argument, and its validator accepts any text.
        ScriptSteps.register("close", (p, arg, ctx) -> {
            UiManager.close(p);
            return 0;
        }, arg -> null, "close — закрыть окно");

        DevTools.add((ui, player, from) -> {
            ui.header("Интерфейс");
            ui.row(new ItemStack(Items.field_151160_bD),
                    "&fСвои меню")
                    .line("&7Конструктор окон: кнопки, текст, предметы, кнопки в ESC")
                    .onClick(() -> new com.drararia.custommenu.MenuEditor(player, null).open());
        });
    }

    public static class Events {
        @SubscribeEvent
        public void onRightClick(PlayerInteractEvent.RightClickItem e) {
            ItemStack st = e.getItemStack();
            // Any stack with the drararia_menu NBT string opens that menu on right click, whatever
            // its base item.
            if (st.func_190926_b() || !st.func_77942_o()
                    || !st.func_77978_p().func_74764_b("drararia_menu")) return;
            e.setCanceled(true);
            // As with custom items, the cancel applies on both sides. The menu opens only where
            // field_72995_K is false and only for an EntityPlayerMP.
            if (e.getWorld().field_72995_K) return;
            if (e.getEntityPlayer() instanceof EntityPlayerMP) {
                MenuManager.open((EntityPlayerMP) e.getEntityPlayer(),
                        st.func_77978_p().func_74779_i("drararia_menu"));
            }
        }
    }
}
