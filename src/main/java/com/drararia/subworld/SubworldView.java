/*
 * Holds the client-visible settings of one subworld or of a main world as a flat object. `of`
 * copies them from a `Subworld` and its `SubworldDim`, and `ofMain` copies them from
 * `WorldSettings`. `write` and `read` move the fields through a Netty buffer in one fixed order,
 * so `read` only works if it consumes them exactly as `write` emits them. An empty `subworld` id
 * marks the main-world snapshot.
 */
package com.drararia.subworld;

import com.drararia.network.NetUtil;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldSettings;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/** Снимок подмира для клиента: имя, тип, небо, туман, бездна, квесты, глитч. */
public class SubworldView {

    public int dim;
    public String subworld = "";
    public String name = "";
    public String type = "normal";
    public String sky = "default";
    public int skyColor;
    /**
     * -1 means no own fog, because `mainNeeded` counts only `fogColor >= 0` as a fog of its own.
     */
    public int fogColor = -1;
    public boolean abyss;
    public int abyssY = -16;
    public boolean ownQuests;
    public List<String> chapters = new ArrayList<>();
    public boolean glitch;

    public static SubworldView of(Subworld sw, SubworldDim d) {
        SubworldView v = new SubworldView();
        v.dim = d.dim;
        v.subworld = sw.id;
        v.name = sw.name;
        v.type = sw.type;
        v.sky = sw.sky;
        v.skyColor = sw.skyColor;
        v.fogColor = sw.fogColor;
        v.abyss = sw.abyss.enabled;
        v.abyssY = sw.abyss.y;
        v.ownQuests = sw.ownQuests;
        // The new list copies the chapter ids, so later edits to `sw.questChapters` do not change
        // this snapshot.
        v.chapters = new ArrayList<>(sw.questChapters);
        v.glitch = sw.glitch;
        return v;
    }

    /** Снимок основного мира нужен, только если у него своё небо, свой туман или свои квесты. */
    public static boolean mainNeeded(WorldSettings.Settings s) {
        return !"default".equals(s.sky) || s.fogColor >= 0 || s.ownQuests;
    }

    /** Снимок основного мира (не подмира). */
    public static SubworldView ofMain(WorldSettings.Settings s) {
        SubworldView v = new SubworldView();
        v.dim = s.dim;
        v.subworld = "";
        v.name = WorldNames.displayName(s.dim);
        // The type follows from the dimension id alone. For example, -1 gives "nether", 1 gives
        // "end", and 0 or any other id such as 7 gives "normal".
        v.type = s.dim == -1 ? "nether" : s.dim == 1 ? "end" : "normal";
        v.sky = s.sky;
        v.skyColor = s.skyColor;
        v.fogColor = s.fogColor;
        v.abyss = s.abyss.enabled;
        v.abyssY = s.abyss.y;
        v.ownQuests = s.ownQuests;
        v.chapters = new ArrayList<>(s.questChapters);
        // `glitch` is never set here, so a main-world snapshot always sends false.
        return v;
    }

    /** Пустой id подмира значит, что снимок — основной мир, а не подмир. */
    public boolean isMain() { return subworld == null || subworld.isEmpty(); }

    public void write(ByteBuf buf) {
        buf.writeInt(dim);
        NetUtil.writeString(buf, subworld);
        NetUtil.writeString(buf, name);
        NetUtil.writeString(buf, type);
        NetUtil.writeString(buf, sky);
        buf.writeInt(skyColor);
        buf.writeInt(fogColor);
        buf.writeBoolean(abyss);
        buf.writeInt(abyssY);
        buf.writeBoolean(ownQuests);
        // The chapter count goes first, as two bytes, so `read` knows how many strings follow.
        buf.writeShort(chapters.size());
        for (String c : chapters) NetUtil.writeString(buf, c);
        buf.writeBoolean(glitch);
    }

    public static SubworldView read(ByteBuf buf) {
        SubworldView v = new SubworldView();
        v.dim = buf.readInt();
        v.subworld = NetUtil.readString(buf);
        v.name = NetUtil.readString(buf);
        v.type = NetUtil.readString(buf);
        v.sky = NetUtil.readString(buf);
        v.skyColor = buf.readInt();
        v.fogColor = buf.readInt();
        v.abyss = buf.readBoolean();
        v.abyssY = buf.readInt();
        v.ownQuests = buf.readBoolean();
        // This is the count `write` stored with `writeShort`; it bounds the loop that rebuilds the
        // chapter list.
        int n = buf.readShort();
        for (int i = 0; i < n; i++) v.chapters.add(NetUtil.readString(buf));
        // `glitch` is the last field in both methods; any new field must be added in the same
        // position on both sides.
        v.glitch = buf.readBoolean();
        return v;
    }
}
