/*
 * Receives a server's custom content pack over a sequence of named messages, makes it the active
 * content, and keeps a compressed NBT copy on disk so that copy can be activated at the next start
 * before any server message arrives. preInit loads that copy and appends a resource pack object to
 * the client's pack list, and register wires the message handlers. The messages are expected in
 * the order content_begin, then any content_tex and content_model, then content_end. The static
 * field incoming holds the pack being assembled between them, and comparing the two hashes decides
 * whether resources are reloaded.
 */
package com.drararia.client.v2;

import com.drararia.DraraRia;
import com.drararia.content.ContentPack;
import com.drararia.content.CustomContent;
import com.drararia.util.ChatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Свой контент: кэш на диске + ресурс-пак в рендере. */
@SideOnly(Side.CLIENT)
public final class ContentClient {

    private ContentClient() {}

    /**
     * Pack being assembled between content_begin and content_end; it is null outside that window,
     * so texture or model messages that arrive before a begin are dropped.
     */
    private static ContentPack incoming;
    private static String incomingHash = "";
    /**
     * Hash of the active pack: it is taken from the cached pack when one loads in preInit, and
     * replaced by each finished pack's hash.
     */
    private static String currentHash = "";

    /**
     * Cache file sits in the game directory under "drararia"; each finish() overwrites it whole.
     */
    private static File cache() {
        File dir = new File(Minecraft.func_71410_x().field_71412_D, "drararia");
        dir.mkdirs(); // гарантируем каталог до записи
        return new File(dir, "content.dat");
    }

    /** Загружает кэш и подключает ресурс-пак; все исключения глушатся, чтобы не сорвать запуск. */
    public static void preInit() {
        try {
            try (FileInputStream in = new FileInputStream(cache())) {
                ContentPack p = ContentPack.read(CompressedStreamTools.func_74796_a(in));
                CustomContent.setActive(p);
                currentHash = p.hash();
            }
        } catch (Throwable ignored) {}  // нет кэша — контент придёт с сервера
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // The pack list is found by shape rather than by name: the first List field of
            // Minecraft whose first element is an IResourcePack gets the extra pack, and the
            // return stops after that one insertion. A list that is still empty at this point is
            // not recognised.
            for (Field f : Minecraft.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(mc);
                    if (v instanceof List && !((List<?>) v).isEmpty()
                            && ((List<?>) v).get(0) instanceof IResourcePack) {
                        @SuppressWarnings("unchecked")
                        List<Object> packs = (List<Object>) v;
                        packs.add(new ContentResourcePack());
                        return;
                    }
                }
            }
            DraraRia.LOG.warn("Свой контент: не нашёл список ресурс-паков");
        } catch (Throwable t) {
            // не роняем игру, если подключить ресурс-пак не удалось
            DraraRia.LOG.warn("Свой контент: ресурс-пак не подключён — {}", t.toString());
        }
    }

    public static void register() {
        ClientV2.on("content_begin", tag -> {
            // A new begin replaces any half-received pack, discarding the textures and models
            // already added to it.
            incomingHash = tag.func_74779_i("hash");
            incoming = ContentPack.read(tag.func_74775_l("defs"));
        });
        ClientV2.on("content_tex", tag -> {
            if (incoming != null) incoming.textures.put(tag.func_74779_i("k"), tag.func_74770_j("png"));
        });
        ClientV2.on("content_model", tag -> {
            // Models arrive gzip-compressed and are stored unpacked, while textures are stored
            // exactly as received.
            if (incoming != null) incoming.models.put(tag.func_74779_i("k"), ContentPack.gunzip(tag.func_74770_j("gz")));
        });
        ClientV2.on("content_end", tag -> finish());
    }

    private static void finish() {
        if (incoming == null) return;
        // incoming is cleared first, so a repeated content_end finds nothing and returns.
        ContentPack p = incoming; incoming = null;
        // Computed before currentHash is overwritten. With equal hashes the chat note and resource
        // reload below are skipped, but the pack is still activated and the cache is still
        // rewritten.
        boolean changed = !incomingHash.equals(currentHash);
        CustomContent.setActive(p);
        currentHash = incomingHash;
        // A failed write only logs a warning; the pack stays active for this session.
        try (FileOutputStream out = new FileOutputStream(cache())) {
            CompressedStreamTools.func_74799_a(p.write(), out);
        } catch (Throwable t) {
            DraraRia.LOG.warn("Свой контент: кэш не записан — {}", t.toString());
        }
        if (changed) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new TextComponentString(
                    ChatUtil.color("&b[DraraRia] &7Контент сервера обновился — подгружаю текстуры и модели…")));
            // Reloads resources so the appended resource pack serves the new textures and models.
            mc.func_110436_a();
        }
    }
}
