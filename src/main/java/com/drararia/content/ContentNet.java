package com.drararia.content;

import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.Features;
import com.drararia.v2.V2Actions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/**
 * Сеть своего контента: рассылка действующего набора игрокам (content_begin, content_tex,
 * content_model, content_end), пиксельный редактор (px_edit → px_save) и снятие модели
 * с постройки (model_capture → model_part). Всё сохранённое админом идёт в буфер.
 */
public final class ContentNet {

    /** Части снимаемой модели по игроку: имя модели и принятые байты. */
    private static final Map<UUID, String> PART_KEY = new HashMap<>();
    /**
     * Both maps are keyed by player UUID and always change together. An entry lives from part 0
     * until the last part arrives or the player leaves.
     */
    private static final Map<UUID, ByteArrayOutputStream> PARTS = new HashMap<>();

    private ContentNet() {}

    public static void init() {
        V2Actions.on("px_save", (p, d) -> {
            if (!Perms.isAdmin(p)) return;
            String key = clean(d.func_74779_i("k"));
            // A name that cleans down to nothing is not saved.
            if (key.isEmpty()) return;
            CustomContent.buffer().textures.put(key, d.func_74770_j("png"));
            CustomContent.saveBuffer();
            ChatUtil.send(p, "&aТекстура «" + key + "» сохранена в буфер. &7Применить: /content → «Буфер».");
        });
        V2Actions.on("model_part", (p, d) -> {
            if (!Perms.isAdmin(p)) return;
            UUID id = p.func_110124_au();
            String key = clean(d.func_74779_i("k"));
            // The first part starts a new model; a part for another name than the one being
            // received is dropped.
            if (d.func_74762_e("i") == 0) {
                PART_KEY.put(id, key);
                PARTS.put(id, new ByteArrayOutputStream());
            }
            ByteArrayOutputStream buf = PARTS.get(id);
            // A part that arrives without a part 0 before it, or under another name, is dropped.
            // The transfer already in progress stays open.
            if (buf == null || !key.equals(PART_KEY.get(id))) return;
            byte[] b = d.func_74770_j("b");
            buf.write(b, 0, b.length);
            if (!d.func_74767_n("last")) return;
            // Both entries are cleared before the empty-name check, so even a model that is not
            // saved ends its transfer.
            PARTS.remove(id);
            PART_KEY.remove(id);
            if (key.isEmpty()) return;
            // Parts arrive gzipped; the buffer keeps the unpacked JSON.
            CustomContent.buffer().models.put(key, ContentPack.gunzip(buf.toByteArray()));
            CustomContent.saveBuffer();
            ChatUtil.send(p, "&aМодель «" + key + "» сохранена в буфер. &7Блок с ней — /content → «3D-модели».");
        });
        // Each joining player gets the active pack, and a player who leaves loses any
        // half-received model.
        Features.JOIN.add(ContentNet::send);
        Features.LEAVE.add(p -> {
            PARTS.remove(p.func_110124_au());
            PART_KEY.remove(p.func_110124_au());
        });
    }

    /** Имя текстуры или модели: строчная латиница, цифры и _, до 32 знаков. */
    public static String clean(String s) {
        String k = s.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replaceAll("[^a-z0-9_]", "");
        // " My Rock-2 " becomes "my_rock2": spaces inside turn into _, other characters go, and
        // anything past 32 characters is cut.
        return k.length() > 32 ? k.substring(0, 32) : k;
    }

    /** Открывает у игрока пиксельный редактор текстуры буфера (новой — если такой нет). */
    public static void paint(EntityPlayerMP p, String key, int size) {
        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("k", key);
        d.func_74768_a("size", size);
        byte[] png = CustomContent.buffer().textures.get(key);
        // A missing "png" key means the buffer has no texture by this name.
        if (png != null) d.func_74773_a("png", png);
        V2Actions.send(p, "px_edit", d);
    }

    /** Просит клиент снять модель с области; клиент пришлёт её частями model_part. */
    public static void capture(EntityPlayerMP p, String key, BlockPos min, BlockPos max) {
        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("k", key);
        // Both corners travel as the long values of func_177986_g.
        d.func_74772_a("min", min.func_177986_g());
        d.func_74772_a("max", max.func_177986_g());
        V2Actions.send(p, "model_capture", d);
    }

    /** Шлёт игроку действующий набор: определения, затем каждую текстуру и модель. */
    public static void send(EntityPlayerMP p) {
        // Order matters. content_begin carries the hash and definitions, then come textures as raw
        // PNG and models as gzip, and content_end closes the set.
        ContentPack pack = CustomContent.active();
        NBTTagCompound begin = new NBTTagCompound();
        begin.func_74778_a("hash", pack.hash());
        begin.func_74782_a("defs", pack.writeDefs());
        V2Actions.send(p, "content_begin", begin);
        for (Map.Entry<String, byte[]> e : pack.textures.entrySet()) {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74778_a("k", e.getKey());
            t.func_74773_a("png", e.getValue());
            V2Actions.send(p, "content_tex", t);
        }
        for (Map.Entry<String, String> e : pack.models.entrySet()) {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74778_a("k", e.getKey());
            t.func_74773_a("gz", ContentPack.gzip(e.getValue()));
            V2Actions.send(p, "content_model", t);
        }
        V2Actions.send(p, "content_end", new NBTTagCompound());
    }

    public static void sendAll() {
        for (EntityPlayerMP p : PlayerUtil.allOnline()) send(p);
    }
}
