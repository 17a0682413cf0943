package com.drararia.dev;

import com.drararia.TestServer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fml.common.FMLCommonHandler;

/**
 * Runs lines on a test server and remembers the last window (PacketUi model) each player was shown, so a
 * test can click an element by its label as the client would: PacketUiAction with that window, revision and id.
 */
public final class Screens {

    private static final String SHOW = " <- PacketUi {close=false, window=";
    private final TestServer server;
    private final Map<String, NBTTagCompound> last = new HashMap<>();

    public Screens(TestServer server) {
        this.server = server;
    }

    /** Runs lines and records the windows they showed. */
    public String run(String... lines) {
        String out = server.run(lines);
        for (int at = out.indexOf(SHOW); at >= 0; at = out.indexOf(SHOW, at + 1)) {
            String player = out.substring(out.lastIndexOf('[', at) + 1, at - 1);
            int model = out.indexOf("model=", at) + 6;
            try {
                last.put(player, JsonToNBT.func_180713_a(out.substring(model, end(out, model))));
            } catch (Exception e) {
                throw new IllegalStateException("unreadable window: " + out.substring(at), e);
            }
        }
        return out;
    }

    /**
     * Clicks the element of the player's last window whose label contains the text; "sel:text" (any element
     * type before the colon: fld, sel, tog, row…) looks only at elements of that type.
     */
    public String click(String player, String label) {
        return click(player, label, "");
    }

    /**
     * Clicks (or fills) the element with a value, as a field, select or toggle sends it; lines to run right
     * after go in the same run, so what the click starts on later ticks is caught too.
     */
    public String click(String player, String label, String value, String... then) {
        NBTTagCompound w = last.get(player);
        if (w == null) throw new IllegalStateException(player + " has no window");
        NBTTagCompound e = find(w, label);
        if (e == null) throw new IllegalStateException("no element «" + label + "» in " + w);
        String[] lines = new String[then.length + 1];
        lines[0] = player + " send PacketUiAction window=" + w.func_74762_e("win") + " revision="
                + w.func_74762_e("rev") + " id=" + e.func_74779_i("id") + " value=" + value.replace(" ", "\\s");
        System.arraycopy(then, 0, lines, 1, then.length);
        return run(lines);
    }

    /** The online player of that name (to read where a teleport put them). */
    public static EntityPlayerMP player(String name) {
        return FMLCommonHandler.instance().getMinecraftServerInstance().func_184103_al().func_152612_a(name);
    }

    /** The last window shown to the player. */
    public NBTTagCompound window(String player) {
        return last.get(player);
    }

    private static NBTTagCompound find(NBTBase tag, String label) {
        if (tag instanceof NBTTagCompound) {
            NBTTagCompound c = (NBTTagCompound) tag;
            int colon = label.indexOf(':');
            String type = colon > 0 && colon < 4 ? label.substring(0, colon) : null;
            String text = type == null ? label : label.substring(colon + 1);
            if (c.func_74764_b("id") && !c.func_74764_b("Count") && label(c).contains(text)
                    && (type == null || type.equals(c.func_74779_i("t")))) return c;
            for (String k : c.func_150296_c()) {
                NBTTagCompound f = k.equals("icon") ? null : find(c.func_74781_a(k), label);
                if (f != null) return f;
            }
        } else if (tag instanceof NBTTagList) {
            for (NBTBase b : (NBTTagList) tag) {
                NBTTagCompound f = find(b, label);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String label(NBTTagCompound c) {
        for (String k : new String[]{"label", "title", "l", "text", "name"}) {
            if (c.func_74764_b(k)) return c.func_74779_i(k).replaceAll("§.", "");
        }
        NBTTagList tip = c.func_150295_c("tip", 8);
        return tip.func_74745_c() > 0 ? tip.func_150307_f(0).replaceAll("§.", "") : "";
    }

    /** Index just past the compound that starts at {@code from}, skipping quoted text. */
    private static int end(String s, int from) {
        int depth = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                for (i++; s.charAt(i) != '"'; i++) if (s.charAt(i) == '\\') i++;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return i + 1;
            }
        }
        throw new IllegalStateException("unterminated model");
    }
}
