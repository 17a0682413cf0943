package com.drararia.integration.quests;

import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldView;
import com.feed_the_beast.ftbquests.client.ClientQuestFile;
import com.feed_the_beast.ftbquests.quest.Chapter;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Видимые главы квестовой книги = миры, в которых ты сейчас можешь
 * быть (обычные главы + {@code ownQuests}-подмиры текущего измерения).
 * Главы чужих подмиров СКРЫВАЮТСЯ как если бы alwaysInvisible —
 * независимо от настроек книги. При праве редактирования — видны все.
 * Фильтр визуальный, на сервер ничего не шлёт.
 */
@SideOnly(Side.CLIENT)
public class QuestChapterFilter {

    /** chapter → {базовый secret-флаг автора, последнее выставленное нами} */
    private final Map<Chapter, boolean[]> state = new WeakHashMap<>();

    /**
     * Runs at the end of every client tick and re-applies the filter, so a dimension change or a
     * toggle of edit rights takes effect within one tick without any server message.
     */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !ClientQuestFile.exists()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        ClientQuestFile f = ClientQuestFile.INSTANCE;
        boolean editing = f.canEdit();                 // креатив/OP → все главы

        int dim = mc.field_71439_g.field_71093_bK;
        SubworldView here = SubworldDims.clientView(dim);
        boolean changed = false;
        for (Chapter ch : f.chapters) {
            String id = ch.getCodeString();
            boolean[] st = state.get(ch);
            if (st == null) {
                // A chapter seen for the first time takes its current flag as both the author's
                // base value and our last written value, so it is not treated as changed from
                // outside.
                st = new boolean[]{ch.alwaysInvisible, ch.alwaysInvisible};
                state.put(ch, st);
            } else {
                // флаг изменили извне → принять как новую базу
                if (ch.alwaysInvisible != st[1]) st[0] = ch.alwaysInvisible;
            }
            boolean hide = !editing && !visible(id, here);
            // Author-hidden chapters stay hidden even when the filter would show them; the filter
            // can only add hiding.
            boolean want = st[0] || hide;
            // The flag is written only on a real change, and the GUI refresh at the end runs only
            // then, so idle ticks cost no redraw.
            if (ch.alwaysInvisible != want) { ch.alwaysInvisible = want; changed = true; }
            st[1] = want;
        }
        if (changed) f.refreshGui();
    }

    /** В {@code ownQuests}-подмире видны только его главы; в остальных мирах
     *  скрыты главы, принадлежащие какому-либо {@code ownQuests}-подмиру. */
    private static boolean visible(String chapter, SubworldView here) {
        // In an ownQuests subworld, membership in its chapter list alone decides visibility;
        // normal chapters are hidden there.
        if (here != null && here.ownQuests) return here.chapters.contains(chapter);
        for (SubworldView v : SubworldDims.CLIENT_VIEWS.values())
            if (v.ownQuests && v.chapters.contains(chapter)) return false;
        return true;
    }
}
