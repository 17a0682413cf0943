/*
 * Admin-only screen that links event names to scripts through DevManager. The event and script
 * fields hold the form's current input: the text field and the select write into them, and
 * clicking a built-in event row copies its name into event. The bind button checks both before
 * calling DevManager.bind. Each built-in event lists its bound scripts, and every event-to-script
 * pair from DevManager.bindings() gets its own row with a button that unbinds it.
 */
package com.drararia.dev;

import com.drararia.script.Script;
import com.drararia.script.ScriptManager;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Соответствие событий сценариям.
 */
public class EventsScreen extends UiScreen {

    /**
     * Defaults to join, so the event field starts filled in.
     */
    private String event = "join";
    private String script = "";

    public EventsScreen(EntityPlayerMP player) {
        super(player);
    }

    @Override protected boolean canView() { return Perms.isAdmin(player); }

    @Override
    protected void build(Ui ui) {
        ui.title("События").icon(new ItemStack(Items.field_151113_aN));
        ui.back(() -> new DevScreen(player).open());

        ui.text("&7Событие → сценарии. Можно уточнить контекст через двоеточие: "
            + "&fworld_enter:nether&7, &fzone_enter:арена&7, &fquest_done:iron&7, "
            + "&fnpc_talk:торговец&7. Свои события — шаг &fevent имя&7.");

        ui.header("Привязать");
        // Input is trimmed and lowercased with Locale.ROOT, so " Zone_Enter:Арена" is stored as
        // zone_enter:арена whatever the server locale is.
        ui.field("Событие", "Например join или zone_enter:арена", event,
            v -> event = v.trim().toLowerCase(Locale.ROOT)).max(64);
        Ui.Select sel = ui.select("Сценарий", "", script, v -> script = v);
        for (Script s : ScriptManager.all()) sel.option(s.name, s.name, s.description);

        ui.buttons().add("Привязать", 2, () -> {
            // An empty event, or a script name that ScriptManager cannot find, is reported through
            // UiError and nothing is bound.
            if (event.isEmpty() || ScriptManager.get(script) == null)
                throw new UiError("Выбери событие и сценарий.");
            DevManager.bind(event, script);
            toast("Привязано: " + event + " → " + script);
        });

        ui.header("Встроенные события");
        for (Map.Entry<String, String> e : DevManager.BUILTIN.entrySet()) {
            String name = e.getKey();
            List<String> b = DevManager.bound(name);
            ui.row(new ItemStack(Items.field_151113_aN), "&f" + name).line("&7" + e.getValue())
                .line(b.isEmpty() ? "&8нет сценариев" : "&a→ " + String.join(", ", b))
                .onClick(() -> event = name);
        }

        // свои (не встроенные) события
        List<String> custom = new ArrayList<String>();
        for (String k : DevManager.bindings().keySet()) if (!DevManager.BUILTIN.containsKey(k)) custom.add(k);

        // The count is of event keys, not rows: an event bound to three scripts adds one to it but
        // three rows below.
        ui.header("Привязки", DevManager.bindings().size() + "");
        for (Map.Entry<String, ArrayList<String>> e : DevManager.bindings().entrySet()) {
            for (String s : e.getValue()) {
                String ev = e.getKey();
                ui.row(new ItemStack(Items.field_151121_aF), "&f" + ev + " &7→ &e" + s)
                    .button("✕", 3, () -> { DevManager.unbind(ev, s); });
            }
        }
        if (custom.isEmpty() && DevManager.bindings().isEmpty())
            ui.text("&8Пока ничего не привязано.");
    }
}
