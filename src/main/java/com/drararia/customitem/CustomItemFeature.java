/*
 * Wires the custom-item module into the game once init runs. It registers the custom-item event
 * handler and publishes every custom item as the "citem" pick source. It then defines and
 * registers a script step that gives items by id, and adds a developer-tools section that opens
 * the item editor and the preset screen.
 */
package com.drararia.customitem;

import com.drararia.dev.DevTools;
import com.drararia.dev.StepCatalog;
import com.drararia.preset.PresetScreen;
import com.drararia.script.ScriptSteps;
import com.drararia.util.ChatUtil;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/** Подключение модуля "Свои предметы": события, шаг сценария "Дать свой предмет" и раздел в инструментах
 *  разработчика. */
public final class CustomItemFeature {
    private CustomItemFeature() {}

    public static void init() {
        MinecraftForge.EVENT_BUS.register(new CustomItems.Events());

        // Each row is the id, the name with colour codes applied and then stripped to plain text,
        // the id again, and the base item key; the lambda reads CustomItems.all() on each call, so
        // later edits show up.
        StepCatalog.source("citem", () -> {
            List<String[]> out = new ArrayList<>();
            for (CustomItem c : CustomItems.all()) out.add(new String[] { c.id, ChatUtil.strip(ChatUtil.color(c.name)), c.id, c.base });
            return out;
        });

        /* Дать свой предмет — выбор из списка. */
        StepCatalog.add(new StepCatalog.Def("citem", "Дать свой предмет",
                "Предмет из конструктора", "minecraft:nether_star", StepCatalog.CATEGORIES[1])
                .pick("id", "Предмет", "citem", "", "")
                .p("count", "Сколько", StepCatalog.Kind.INT, "", "1"));
        // Arguments are "id [count]": an unknown id gives nothing, and a missing or non-numeric
        // count stays at 1.
        ScriptSteps.register("citem", (player, args, ctx) -> {
            String[] parts = args.trim().split("\\s+");
            CustomItem ci = CustomItems.get(parts[0]);
            if (ci == null) return 0;
            int n = 1; try { n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1; } catch (NumberFormatException skip) {}
            while (n > 0) { net.minecraft.item.ItemStack s = CustomItems.stack(ci, n);
                if (s.func_190926_b()) break; n -= s.func_190916_E(); PlayerUtil.giveOrDrop(player, s); }
            return 0;
        }, a -> a.trim().isEmpty() ? "citem <id> [сколько]" : null, "citem hero_sword 1 — дать свой предмет");

        // Passing null as the item makes the editor open on its list rather than on a card.
        DevTools.add((ui, admin, from) -> {
            ui.header("Свой контент");
            ui.row(new ItemStack(Items.field_151156_bN), "&fСвои предметы").line("&7Имя, описание, свечение, урон, скорость, действие по ПКМ")
                    .onClick(() -> new CustomItemScreen(admin, null).open());
            ui.row(new ItemStack(Blocks.field_150477_bB), "&fПресеты").line("&7Наборы контента: сохранить, перенести, подключить")
                    .onClick(() -> new PresetScreen(admin).open());
        });
    }
}
