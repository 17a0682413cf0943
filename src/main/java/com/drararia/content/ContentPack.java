/*
 * Holds one set of custom content: block, item and fluid definitions keyed by slot number, PNG
 * textures by name and model JSON by name. Each definition class writes itself to and reads itself
 * from an NBT compound with matching keys; writeDefs collects only the definitions, write adds
 * textures and gzipped models, and read reverses write, which copy relies on. entries flattens
 * everything into one sorted map, which hash digests with SHA-1 and which equality between packs
 * is judged by. Lookups by slot are linear scans over the definition lists.
 */
package com.drararia.content;

import com.drararia.network.NetUtil;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/**
 * Набор своего контента: определения блоков, предметов и жидкостей по слотам,
 * нарисованные текстуры (PNG) и снятые 3D-модели (JSON). Хранится и ходит по сети как NBT.
 */
public class ContentPack {

    /** Слотов блоков и предметов. */
    public static final int BLOCK_SLOTS = 64;
    /**
     * These counts bound the free-slot searches below and the slot numbers ContentResourcePack
     * accepts in resource paths.
     */
    public static final int ITEM_SLOTS = 64;
    /** Слотов жидкостей: первые 12 — как вода, остальные — как лава. */
    public static final int FLUID_SLOTS = 16;
    /**
     * freeFluid uses this value as the boundary between the water group and the lava group.
     */
    public static final int WATER_SLOTS = 12;

    /** NBT type id of a string tag, for reading string lists. */
    private static final int STRING = 8;
    /**
     * NBT type id of a compound tag, passed when reading the three definition lists.
     */
    private static final int COMPOUND = 10;

    /**
     * Turns definitions into JSON for entries; Gson writes every non-transient field, so any field
     * change alters comparison and the hash.
     */
    private static final Gson GSON = new Gson();

    /** Блок слота {@code cslot_N}. */
    public static class BlockDef {
        /**
         * block(slot) returns the first definition with this slot, so a later duplicate in the
         * list is never found by lookup, while entries keeps the last one under the same key.
         */
        public int slot;
        public String name = "Свой блок";
        /** cube, column, cross, glass или model. */
        public String shape = "cube";
        /** Текстура куба, растения и стекла. */
        public String texture = "";
        /** Текстуры столба: верх/низ и бока. */
        public String top = "";
        public String side = "";
        /** Имя модели для формы model. */
        public String model = "";
        public double hardness = 1.5;
        public double resistance = 6;
        public int light;
        public String sound = "stone";
        public boolean collision = true;
        public boolean cutout;
        public boolean translucent;
        public boolean dropsSelf = true;
        public boolean hidden;

        /**
         * Writes every field under its own name; read uses the same keys, so a new field must be
         * added to both methods or it is lost on save, copy and network send.
         */
        NBTTagCompound write() {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74768_a("slot", slot);
            t.func_74778_a("name", name);
            t.func_74778_a("shape", shape);
            t.func_74778_a("texture", texture);
            t.func_74778_a("top", top);
            t.func_74778_a("side", side);
            t.func_74778_a("model", model);
            t.func_74780_a("hardness", hardness);
            t.func_74780_a("resistance", resistance);
            t.func_74768_a("light", light);
            t.func_74778_a("sound", sound);
            t.func_74757_a("collision", collision);
            t.func_74757_a("cutout", cutout);
            t.func_74757_a("translucent", translucent);
            t.func_74757_a("dropsSelf", dropsSelf);
            t.func_74757_a("hidden", hidden);
            return t;
        }

        /**
         * An absent key gives the NBT default of 0, false or an empty string rather than the
         * initialisers above, so a compound without "dropsSelf" reads false although a new
         * BlockDef has true.
         */
        static BlockDef read(NBTTagCompound t) {
            BlockDef d = new BlockDef();
            d.slot = t.func_74762_e("slot");
            d.name = t.func_74779_i("name");
            d.shape = t.func_74779_i("shape");
            d.texture = t.func_74779_i("texture");
            d.top = t.func_74779_i("top");
            d.side = t.func_74779_i("side");
            d.model = t.func_74779_i("model");
            d.hardness = t.func_74769_h("hardness");
            d.resistance = t.func_74769_h("resistance");
            d.light = t.func_74762_e("light");
            d.sound = t.func_74779_i("sound");
            d.collision = t.func_74767_n("collision");
            d.cutout = t.func_74767_n("cutout");
            d.translucent = t.func_74767_n("translucent");
            d.dropsSelf = t.func_74767_n("dropsSelf");
            d.hidden = t.func_74767_n("hidden");
            return d;
        }
    }

    /** Предмет слота {@code citem_N}. */
    public static class ItemDef {
        public int slot;
        public String name = "Свой предмет";
        public String texture = "";
        public String model = "";
        public List<String> lore = new ArrayList<>();
        public int maxStack = 64;
        public boolean glow;
        /** Пауза между ПКМ, секунды. */
        public int cooldown;
        public boolean consume;
        /** Действие по ПКМ: шаги сценария. */
        public List<String> steps = new ArrayList<>();

        /**
         * lore and steps are stored as lists of string tags in list order.
         */
        NBTTagCompound write() {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74768_a("slot", slot);
            t.func_74778_a("name", name);
            t.func_74778_a("texture", texture);
            t.func_74778_a("model", model);
            t.func_74782_a("lore", strings(lore));
            t.func_74768_a("maxStack", maxStack);
            t.func_74757_a("glow", glow);
            t.func_74768_a("cooldown", cooldown);
            t.func_74757_a("consume", consume);
            t.func_74782_a("steps", strings(steps));
            return t;
        }

        /**
         * The same absent-key rule applies: a compound without "maxStack" reads 0, not 64.
         */
        static ItemDef read(NBTTagCompound t) {
            ItemDef d = new ItemDef();
            d.slot = t.func_74762_e("slot");
            d.name = t.func_74779_i("name");
            d.texture = t.func_74779_i("texture");
            d.model = t.func_74779_i("model");
            // Lists are read with the STRING type id and turned back into plain string lists in
            // order.
            d.lore = strings(t.func_150295_c("lore", STRING));
            d.maxStack = t.func_74762_e("maxStack");
            d.glow = t.func_74767_n("glow");
            d.cooldown = t.func_74762_e("cooldown");
            d.consume = t.func_74767_n("consume");
            d.steps = strings(t.func_150295_c("steps", STRING));
            return d;
        }
    }

    /** Жидкость слота {@code cfluid_N}. */
    public static class FluidDef {
        public int slot;
        public String name = "Жидкость";
        /** RGB без альфы. */
        public int color = 0x3F76E4;
        public int luminosity;
        public int density = 1000;
        public int viscosity = 1000;
        public int temperature = 300;

        NBTTagCompound write() {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74768_a("slot", slot);
            t.func_74778_a("name", name);
            t.func_74768_a("color", color);
            t.func_74768_a("luminosity", luminosity);
            t.func_74768_a("density", density);
            t.func_74768_a("viscosity", viscosity);
            t.func_74768_a("temperature", temperature);
            return t;
        }

        /**
         * A compound without "density" reads 0, not the 1000 a new FluidDef has.
         */
        static FluidDef read(NBTTagCompound t) {
            FluidDef d = new FluidDef();
            d.slot = t.func_74762_e("slot");
            d.name = t.func_74779_i("name");
            d.color = t.func_74762_e("color");
            d.luminosity = t.func_74762_e("luminosity");
            d.density = t.func_74762_e("density");
            d.viscosity = t.func_74762_e("viscosity");
            d.temperature = t.func_74762_e("temperature");
            return d;
        }
    }

    /**
     * The lists are neither sorted nor kept unique by slot; the lookups below take the first
     * match.
     */
    public final List<BlockDef> blocks = new ArrayList<>();
    public final List<ItemDef> items = new ArrayList<>();
    public final List<FluidDef> fluids = new ArrayList<>();
    /** Имя текстуры → PNG. */
    public final Map<String, byte[]> textures = new TreeMap<>();
    /** Имя модели → JSON модели блока. */
    public final Map<String, String> models = new TreeMap<>();

    @Nullable
    public BlockDef block(int slot) {
        // Returns null when no definition has that slot, including any slot outside 0 to
        // BLOCK_SLOTS-1.
        for (BlockDef d : blocks) if (d.slot == slot) return d;
        return null;
    }

    @Nullable
    public ItemDef item(int slot) {
        for (ItemDef d : items) if (d.slot == slot) return d;
        return null;
    }

    @Nullable
    public FluidDef fluid(int slot) {
        for (FluidDef d : fluids) if (d.slot == slot) return d;
        return null;
    }

    /** Первый свободный слот блока; -1 — все заняты. */
    public int freeBlock() {
        // Checks slots upward, so with slots 0, 1 and 3 defined it returns 2.
        for (int i = 0; i < BLOCK_SLOTS; i++) if (block(i) == null) return i;
        return -1;
    }

    /**
     * Same upward search over item slots; -1 when all 64 are defined.
     */
    public int freeItem() {
        for (int i = 0; i < ITEM_SLOTS; i++) if (item(i) == null) return i;
        return -1;
    }

    /** Свободный слот в группе «как лава» (12–15) или «как вода» (0–11); -1 — группа занята. */
    public int freeFluid(boolean lava) {
        // lava true scans 12 to 15 and lava false scans 0 to 11; with fluids 12 and 13 defined,
        // freeFluid(true) returns 14.
        for (int i = lava ? WATER_SLOTS : 0; i < (lava ? FLUID_SLOTS : WATER_SLOTS); i++) {
            if (fluid(i) == null) return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ NBT

    /** Только определения, без текстур и моделей. */
    NBTTagCompound writeDefs() {
        // Lists keep the order of the definition lists, and read restores that order.
        NBTTagCompound t = new NBTTagCompound();
        NBTTagList b = new NBTTagList();
        for (BlockDef d : blocks) b.func_74742_a(d.write());
        NBTTagList i = new NBTTagList();
        for (ItemDef d : items) i.func_74742_a(d.write());
        NBTTagList f = new NBTTagList();
        for (FluidDef d : fluids) f.func_74742_a(d.write());
        t.func_74782_a("blocks", b);
        t.func_74782_a("items", i);
        t.func_74782_a("fluids", f);
        return t;
    }

    /** Весь набор: определения, текстуры и модели (модели — gzip). */
    public NBTTagCompound write() {
        // Starts from writeDefs, so definitions have the same layout in this full form and in the
        // definitions-only form.
        NBTTagCompound t = writeDefs();
        NBTTagCompound tex = new NBTTagCompound();
        for (Map.Entry<String, byte[]> e : textures.entrySet()) tex.func_74773_a(e.getKey(), e.getValue());
        NBTTagCompound mod = new NBTTagCompound();
        // Each model is stored as gzip bytes under its name; read unzips them back to text.
        for (Map.Entry<String, String> e : models.entrySet()) mod.func_74773_a(e.getKey(), gzip(e.getValue()));
        t.func_74782_a("textures", tex);
        t.func_74782_a("models", mod);
        return t;
    }

    /** Читает набор; отсутствующие части остаются пустыми. */
    public static ContentPack read(NBTTagCompound t) {
        ContentPack p = new ContentPack();
        // Definitions are appended in NBT list order, the order write took from the lists.
        NBTTagList b = t.func_150295_c("blocks", COMPOUND);
        for (int i = 0; i < b.func_74745_c(); i++) p.blocks.add(BlockDef.read(b.func_150305_b(i)));
        NBTTagList it = t.func_150295_c("items", COMPOUND);
        for (int i = 0; i < it.func_74745_c(); i++) p.items.add(ItemDef.read(it.func_150305_b(i)));
        NBTTagList f = t.func_150295_c("fluids", COMPOUND);
        for (int i = 0; i < f.func_74745_c(); i++) p.fluids.add(FluidDef.read(f.func_150305_b(i)));
        NBTTagCompound tex = t.func_74775_l("textures");
        for (String k : tex.func_150296_c()) p.textures.put(k, tex.func_74770_j(k));
        NBTTagCompound mod = t.func_74775_l("models");
        for (String k : mod.func_150296_c()) p.models.put(k, gunzip(mod.func_74770_j(k)));
        return p;
    }

    /** Независимая копия. */
    public ContentPack copy() {
        // Built by writing to NBT and reading back, so definitions, lists and maps in the copy are
        // new objects.
        return read(write());
    }

    /**
     * Every definition, texture and model as one entry each, keyed by kind and slot or name. Two
     * packs are equal when these maps are equal; texture bytes are wrapped so they compare by
     * content.
     */
    Map<String, Object> entries() {
        Map<String, Object> m = new TreeMap<>();
        // Keyed block:<slot> with the whole definition as Gson JSON, so a change to any field
        // changes the entry; two definitions with one slot leave only the last.
        for (BlockDef d : blocks) m.put("block:" + d.slot, GSON.toJson(d));
        for (ItemDef d : items) m.put("item:" + d.slot, GSON.toJson(d));
        for (FluidDef d : fluids) m.put("fluid:" + d.slot, GSON.toJson(d));
        // ByteBuffer equality compares content, so two packs holding equal texture bytes in
        // different arrays still count as equal.
        for (Map.Entry<String, byte[]> e : textures.entrySet()) m.put("texture:" + e.getKey(), ByteBuffer.wrap(e.getValue()));
        for (Map.Entry<String, String> e : models.entrySet()) m.put("model:" + e.getKey(), e.getValue());
        return m;
    }

    /** SHA-1 всего набора: одинаковый контент — одинаковый хеш на сервере и клиенте. */
    public String hash() {
        try {
            // entries is a TreeMap, so keys are digested in sorted order and equal content gives
            // the same digest whatever the insertion order.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Map.Entry<String, Object> e : entries().entrySet()) {
                md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                Object v = e.getValue();
                // Key and value are fed one after another; texture bytes go in raw, the JSON and
                // model text as UTF-8.
                md.update(v instanceof ByteBuffer ? ((ByteBuffer) v).array()
                        : v.toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives a
            // 40-character string.
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            // Any exception from the digest work is rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] gzip(String text) {
        // Paired with gunzip for model text in write, read and the content_model message.
        return NetUtil.gzip(text);
    }

    public static String gunzip(byte[] data) {
        return NetUtil.gunzip(data);
    }

    /**
     * One string tag per entry, in list order.
     */
    private static NBTTagList strings(List<String> list) {
        NBTTagList l = new NBTTagList();
        for (String s : list) l.func_74742_a(new NBTTagString(s));
        return l;
    }

    private static List<String> strings(NBTTagList l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.func_74745_c(); i++) out.add(l.func_150307_f(i));
        return out;
    }
}
