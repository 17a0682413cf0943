/*
 * Handles a player clicking an NPC and shows its dialog. click applies a cooldown, fires quest and
 * dev events, runs click steps and opens the screen at the first node. The screen keeps only the
 * NPC id and node id, and build looks both up again each time, so a deleted NPC shows a note.
 * Choosing an option runs its steps, then moves to its next node or closes.
 */
package com.drararia.npc;

import com.drararia.content.Actions;
import com.drararia.dev.DevEvents;
import com.drararia.quest.QuestManager;
import com.drararia.script.ScriptRunner;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.Ui;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Окно диалога с NPC: реплика + кнопки-варианты. Клик с Shift = редактор (админам). */
public class NpcDialogScreen extends UiScreen {

    /**
     * Last accepted click time per player, shared across all NPCs, so a click on one NPC also
     * delays clicks on another.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private final String npc;
    private String node;

    public NpcDialogScreen(EntityPlayerMP player, Npc n, String node) {
        super(player);
        this.npc = n.id;
        this.node = node;
    }

    /** Клик по NPC с учётом анти-спама и режима правки. */
    public static void click(EntityPlayerMP p, Npc n) {
        long now = System.currentTimeMillis();
        Long last = LAST.get(p.func_110124_au());
        // Cooldown is the NPC's seconds times 1000 with a 250 ms floor: cooldown 1 gives 1000 ms,
        // while 0 or negative gives 250 ms. Rejected clicks do not refresh the stored time.
        if (last != null && now - last < Math.max(250L, (long) n.cooldown * 1000L)) return;
        LAST.put(p.func_110124_au(), now);

        if (p.func_70093_af() && Perms.isAdmin(p)) {
            new NpcScreen(p, n.id).open();
            return;
        }
        QuestManager.event(p, "talk", n.id, 1L);
        DevEvents.fire("npc_talk", p, n.id);
        if (("steps".equals(n.onClick) || "both".equals(n.onClick)) && !n.clickSteps.isEmpty()) {
            ScriptRunner.startSteps(p, "npc:" + n.id, n.clickSteps, n.id);
        }
        if (!"steps".equals(n.onClick) && !n.dialog.isEmpty()) { // при "both" диалог открывается всегда
            new NpcDialogScreen(p, n, n.dialog.get(0).id).open();
        }
    }

    @Override
    protected void build(Ui ui) {
        Npc n = NpcManager.get(npc);
        if (n == null) {
            ui.title("NPC").note(0, "Этого NPC больше нет.");
            return;
        }
        Npc.Node d = n.node(node);
        ui.title(n.name).icon(UiUtil.icon(MobTypes.icon(n.type)));
        if (Perms.isAdmin(player)) {
            ui.sideButton("Настроить", UiIcons.gear(), 0, () -> new NpcScreen(player, n.id).open());
        }
        if (d == null) {
            ui.text("&8…");
            return;
        }
        // Text is split on a real newline or on the two characters backslash and n, so "Hi\nBye"
        // typed in config gives two lines.
        for (String line : Actions.placeholders(d.text, player, n.id).split("\\\\n|\n")) {
            ui.text("&f" + line);
        }
        ui.header("");
        boolean any = false;
        for (Npc.Option o : d.options) {
            // A blank condition always shows the option; otherwise it is shown only when
            // ScriptSteps.condition passes.
            if (!o.condition.trim().isEmpty() && !ScriptSteps.condition(player, o.condition, n.id)) continue;
            any = true;
            ui.row(new ItemStack(o.next.isEmpty() ? Items.field_179570_aq : Items.field_151121_aF),
                    "&e› &f" + Actions.placeholders(o.label, player, n.id))
                    .onClick(() -> choose(n, o));
        }
        if (!any) ui.buttons().add("Уйти", 0, this::close);
    }

    private void choose(Npc n, Npc.Option o) {
        if (!o.steps.isEmpty()) ScriptRunner.startSteps(player, "npc:" + n.id, o.steps, n.id);
        // Npc.node falls back to the first node for an unknown id, so this check fails only when
        // the dialog is empty, and a bad next id restarts at the first node.
        if (!o.next.isEmpty() && n.node(o.next) != null) {
            node = o.next;
        } else {
            close();
        }
    }
}
