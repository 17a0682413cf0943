/*
 * Builds the subworld choices and labels for quest task and reward config screens. known()
 * collects id-to-name pairs from the client views, and falls back to the server registry only if
 * that yields nothing and a server instance is running. subworlds() turns those pairs into a
 * NameMap whose default and first entry is NONE. toUi and fromUi swap between the stored empty id
 * and NONE, so the two round-trip.
 */
package com.drararia.integration.quests;

import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldView;
import com.feed_the_beast.ftblib.lib.util.misc.NameMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.FMLCommonHandler;

/**
 * Shared quest-GUI subworld selector: one known-subworld source and one formatter for task/reward
 * config screens. Falls back to the server registry when no client views are known and a server
 * instance is running.
 */
final class SubworldQuestClient {

    /**
     * Sentinel shown in the selector in place of an empty stored id; fromUi turns it back into "".
     */
    static final String NONE = "*none*";

    private SubworldQuestClient() {}

    private static Map<String, String> known(boolean ownQuestsOnly) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            for (SubworldView v : SubworldDims.CLIENT_VIEWS.values()) {
                if (v == null || v.subworld == null || v.subworld.isEmpty()) continue;
                if (!ownQuestsOnly || v.ownQuests) out.put(v.subworld, v.name);
            }
        } catch (Throwable ignore) {
            // Client subworld view storage may be absent outside client runtime.
        }
        // The registry is read only when no client view passed the filter, so a client that has
        // matching views never lists server-only subworlds.
        if (out.isEmpty() && FMLCommonHandler.instance().getMinecraftServerInstance() != null) {
            for (Subworld sw : SubworldRegistry.all()) {
                if (sw == null || sw.id == null || sw.id.isEmpty()) continue;
                if (!ownQuestsOnly || sw.ownQuests) out.put(sw.id, sw.name);
            }
        }
        return out;
    }

    static String toUi(@Nullable String id) {
        return id == null || id.isEmpty() ? NONE : id;
    }

    static String fromUi(@Nullable String v) {
        return v == null || v.isEmpty() || NONE.equals(v) ? "" : v;
    }

    static NameMap<String> subworlds(String current, boolean ownQuestsOnly) {
        Map<String, String> names = known(ownQuestsOnly);
        List<String> values = new ArrayList<>();
        values.add(NONE);
        // The contains check keeps a subworld whose id equals NONE from adding a second NONE
        // entry.
        for (String id : names.keySet()) if (!values.contains(id)) values.add(id);
        String cur = toUi(current);
        // A saved id that is not among the known subworlds is still appended, so it stays
        // selectable: current "old" gives the label "old (old)".
        if (!values.contains(cur)) values.add(cur);

        return NameMap.create(NONE, new NameMap.ObjectProperties<String>() {
            @Override
            public String getName(String value) {
                return value == null || value.isEmpty() ? NONE : value;
            }

            @Override
            public ITextComponent getDisplayName(@Nullable ICommandSender sender, String value) {
                return new TextComponentString(label(value, names, ownQuestsOnly));
            }
        }, values.toArray(new String[0]));
    }

    static String label(@Nullable String id, Map<String, String> names, boolean ownQuestsOnly) {
        if (id == null || id.isEmpty() || NONE.equals(id)) {
            // With ownQuestsOnly an empty choice means the reward falls back to the subworld of
            // the quest's chapter.
            return ownQuestsOnly ? "авто: подмир главы квеста" : "не выбран";
        }
        String name = names.get(id);
        // Example: names {"sky" to "&bSky"} gives "Sky (sky)".
        return (name == null ? id : strip(name)) + " (" + id + ")";
    }

    static String title(String id) {
        if (id == null || id.isEmpty() || NONE.equals(id)) return "?";
        try {
            for (SubworldView v : SubworldDims.CLIENT_VIEWS.values()) {
                if (v != null && id.equals(v.subworld)) return strip(v.name);
            }
        } catch (Throwable ignore) {
            // fall through to server-side registry when available.
        }
        Subworld sw = SubworldRegistry.get(id);
        return sw == null ? id : strip(sw.name);
    }

    private static String strip(String s) {
        // Removes & or § followed by one colour or format code character, so "&bSky§l" becomes
        // "Sky".
        return s == null ? "" : s.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
    }
}
