package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldTeleport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.storage.loot.ILootContainer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Перенос правок шаблона в уже созданные экземпляры подмира.
 *
 * <p>Чанк сравнивается позиция за позицией: старый снимок шаблона, новый
 * снимок и текущее состояние мира. Если игрок не трогал позицию — она
 * приводится к новому шаблону; тронутое игроком содержимое (а у поставленных
 * им блоков и сам блок) уходит в накопитель владельца. Версия чанка
 * записывается только после полного прохода.
 */
public final class TemplatePatcher {

    /** Предел изменений за тик. */
    private static final int BLOCK_BUDGET = 8192;

    /** Предел чанков за тик. */
    private static final int CHUNK_BUDGET = 8;

    /**
     * Set of "dim:cx:cz" keys built by TemplateEdits.key. Because it is a set, queuing a chunk
     * again does nothing until it has been taken. Insertion order makes the oldest request go
     * first. All access is under the class lock, because queue and forgetDim are called outside
     * tick.
     */
    private static final Set<String> QUEUE = new LinkedHashSet<>();

    private TemplatePatcher() {}

    static synchronized void queue(int dim, int cx, int cz) {
        QUEUE.add(TemplateEdits.key(dim, cx, cz));
    }

    /** Ставит в очередь загруженные чанки экземпляров, отставшие от версии шаблона. */
    static void queueLoaded(Subworld sw, int version) {
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
            if (!d.isInstance()) continue;
            WorldServer w = DimensionManager.getWorld(d.dim);
            if (w == null) continue;
            // The loaded-chunk collection is copied first, so chunk loads or unloads during the
            // loop cannot break the iteration.
            for (Chunk c : new ArrayList<>(w.func_72863_F().func_189548_a())) {
                // A chunk with no recorded version counts as being at the dimension's
                // templateVersion, so only chunks behind the target version are queued.
                if (TemplateEdits.versionOf(d.dim, c.field_76635_g, c.field_76647_h, d.templateVersion) < version) {
                    queue(d.dim, c.field_76635_g, c.field_76647_h);
                }
            }
        }
    }

    static synchronized void forgetDim(int dim) {
        // The trailing colon keeps dimension 1 from matching keys of dimension 12 or -1x.
        String prefix = dim + ":";
        QUEUE.removeIf(k -> k.startsWith(prefix));
    }

    /** Разбирает очередь чанков, не превышая бюджет изменений и чанков за тик. */
    static void tick() {
        int changes = 0;
        int chunks = 0;
        // Both budgets are checked only before a chunk is taken, so one chunk can go past
        // BLOCK_BUDGET. For example, 8000 changes so far plus a chunk of 3000 gives 11000, and
        // then the loop stops. No more than 8 chunks are taken per tick, even if they make no
        // changes.
        while (changes < BLOCK_BUDGET && chunks < CHUNK_BUDGET) {
            String next;
            synchronized (TemplatePatcher.class) {
                Iterator<String> it = QUEUE.iterator();
                if (!it.hasNext()) return;
                next = it.next();
                // The key is removed before patching. A chunk that throws is not retried unless
                // something queues it again.
                it.remove();
            }
            String[] p = next.split(":");
            try {
                // Key parts are dim, cx and cz in that order. Negative values parse because the
                // separator is only ':'.
                changes += patch(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            } catch (Throwable t) {
                DraraRia.LOG.error("Не удалось перенести правку шаблона в чанк {}", next, t);
            }
            chunks++;
        }
    }

    /** Один разобранный чанк шаблона для покадрового сравнения. */
    static final class ChunkData {
        /** block id << 4 | meta для каждой из 65536 позиций чанка. */
        final int[] states = new int[65536];
        /** ключ позиции ((y&0xFF)<<8|(z&15)<<4|x&15) → тайл-сущность */
        final Map<Integer, NBTTagCompound> tiles = new HashMap<>();
        /** сущности чанка по UUID */
        final Map<UUID, NBTTagCompound> entities = new LinkedHashMap<>();
    }

    /**
     * A null snapshot gives an all-zero ChunkData: every position is air with no tiles or
     * entities. This is what "old state is empty" means in patch.
     */
    static ChunkData parse(@Nullable NBTTagCompound full) {
        ChunkData cd = new ChunkData();
        if (full == null) return cd;
        NBTTagCompound level = full.func_74775_l("Level");
        NBTTagList sections = level.func_150295_c("Sections", 10);
        for (int s = 0; s < sections.func_74745_c(); s++) {
            NBTTagCompound sec = sections.func_150305_b(s);
            // The section Y is masked to 0..15, so base covers 16 sections of 4096 positions.
            // Section 3 starts at index 12288.
            int sy = sec.func_74771_c("Y") & 15;
            byte[] blocks = sec.func_74770_j("Blocks");
            byte[] data = sec.func_74770_j("Data");
            // A section with malformed array lengths is skipped and reads as air. It does not
            // throw.
            if (blocks.length != 4096 || data.length != 2048) continue;
            byte[] add = sec.func_150297_b("Add", 7) ? sec.func_74770_j("Add") : null;
            // An Add array of the wrong size is ignored, so block ids fall back to the low 8 bits.
            if (add != null && add.length != 2048) add = null;
            int base = sy << 12;
            for (int i = 0; i < 4096; i++) {
                int hi = add == null ? 0 : nibble(add, i);
                // Add supplies bits 8..11 of the id, so ids can reach 4095 before the shift by 4
                // for meta.
                int id = (hi << 8) | (blocks[i] & 255);
                cd.states[base | i] = (id << 4) | nibble(data, i);
            }
        }
        NBTTagList tiles = level.func_150295_c("TileEntities", 10);
        for (int i = 0; i < tiles.func_74745_c(); i++) {
            NBTTagCompound t = tiles.func_150305_b(i);
            // This uses the same index layout as states: y<<8 | z<<4 | x. World x=37, y=70, z=-3
            // gives (70<<8)|(13<<4)|5 = 18133.
            int idx = ((t.func_74762_e("y") & 255) << 8)
                | ((t.func_74762_e("z") & 15) << 4)
                | (t.func_74762_e("x") & 15);
            cd.tiles.put(idx, t);
        }
        NBTTagList entities = level.func_150295_c("Entities", 10);
        for (int i = 0; i < entities.func_74745_c(); i++) {
            NBTTagCompound e = entities.func_150305_b(i);
            // Entities without a UUID are dropped, because matching across snapshots and against
            // the world is done only by UUID.
            if (e.func_186855_b("UUID")) cd.entities.put(e.func_186857_a("UUID"), e);
        }
        return cd;
    }

    private static int nibble(byte[] arr, int i) {
        // Even indices use the low nibble and odd indices the high nibble. Index 5 reads arr[2]
        // bits 4..7. The shift is masked, so sign extension of the byte does not matter.
        return (i & 1) == 0 ? arr[i >> 1] & 15 : (arr[i >> 1] >> 4) & 15;
    }

    static int stateOf(IBlockState s) {
        Block b = s.func_177230_c();
        // This is the same id<<4|meta packing that parse produces, so world and snapshot values
        // compare directly.
        return (Block.func_149682_b(b) << 4) | b.func_176201_c(s);
    }

    static IBlockState stateFrom(int v) {
        return Block.func_149729_e(v >> 4).func_176203_a(v & 15);
    }

    private static boolean isAir(int v) {
        // Only block id 0 counts as air. Meta is ignored.
        return (v >> 4) == 0;
    }

    private static NBTTagCompound strip(NBTTagCompound tag, String... keys) {
        NBTTagCompound c = tag.func_74737_b();
        for (String k : keys) c.func_82580_o(k);
        return c;
    }

    private static boolean sameTile(@Nullable NBTTagCompound a, @Nullable NBTTagCompound b) {
        if (a == null || b == null) return a == b;
        // Coordinates are removed before comparing, so the same tile saved at a different position
        // still counts as equal. Two nulls are equal, and exactly one null is not.
        return strip(a, "x", "y", "z").equals(strip(b, "x", "y", "z"));
    }

    private static final List<String> VOLATILE_ENTITY_KEYS = Arrays.asList(
        "Motion", "FallDistance", "Fire", "Air", "OnGround", "Dimension",
        "PortalCooldown", "UpdateBlocked", "Invulnerable");

    /**
     * Copies are compared, so the callers' tags are left unchanged.
     */
    private static boolean sameEntity(NBTTagCompound a, NBTTagCompound b) {
        NBTTagCompound x = a.func_74737_b();
        NBTTagCompound y = b.func_74737_b();
        for (String k : VOLATILE_ENTITY_KEYS) {
            x.func_82580_o(k);
            y.func_82580_o(k);
        }
        return x.equals(y);
    }

    /** @return число изменений */
    private static int patch(int dim, int cx, int cz) {
        WorldServer w = DimensionManager.getWorld(dim);
        SubworldDim d = SubworldRegistry.dim(dim);
        Subworld sw = d == null ? null : SubworldRegistry.get(d.subworld);
        // The checks run in order: loaded world, a registered dimension, its subworld, and
        // instance status. Only instances are patched, never the template dimension itself.
        if (w == null || d == null || sw == null || !d.isInstance()) return 0;
        // The provider's lookup does not load the chunk. If it is unloaded, null returns 0 and the
        // version stays behind, so the chunk is found again by a later queueLoaded.
        Chunk chunk = w.func_72863_F().func_186026_b(cx, cz);
        if (chunk == null) return 0;

        int from = TemplateEdits.versionOf(dim, cx, cz, d.templateVersion);
        int to = sw.templateVersion;
        if (from >= to) return 0;

        // Ни одна версия после текущей не меняла этот чанк — достаточно
        // поднять версию.
        int newest = SubworldLayers.find(sw.id, cx, cz, to);
        if (newest <= from) {
            TemplateEdits.setVersion(dim, cx, cz, to);
            chunk.func_76630_e();
            return 0;
        }
        MinecraftServer server = PlayerUtil.server();
        if (server == null) return 0;
        TemplateChunkLoader loader =
            new TemplateChunkLoader(SubworldLayers.root(sw.id), server.getDataFixer());
        // Only the newest layer is diffed against the chunk's current layer. Versions in between
        // are skipped.
        NBTTagCompound newNbt = loader.readNbt(sw.id, newest, cx, cz);
        if (newNbt == null) {
            // Нового снимка чанка нет — только поднимаем версию.
            TemplateEdits.setVersion(dim, cx, cz, to);
            return 0;
        }
        // Снимок, соответствующий текущей версии чанка.
        int oldVersion = SubworldLayers.find(sw.id, cx, cz, from);
        NBTTagCompound oldNbt;
        if (oldVersion >= 0) {
            oldNbt = loader.readNbt(sw.id, oldVersion, cx, cz);
        } else if (TemplateBase.needsSnapshot(sw)) {
            // Старого слоя нет — берём базовый снимок шаблона.
            oldNbt = TemplateBase.read(sw.id, cx, cz);
            if (oldNbt == null) {
                // Базового снимка нет — сравнивать не с чем, только
                // поднимаем версию.
                TemplateEdits.setVersion(dim, cx, cz, to);
                chunk.func_76630_e();
                return 0;
            }
        } else {
            // Базовый снимок не нужен: старое состояние считаем пустым.
            oldNbt = null;
        }

        // Parsing a null oldNbt gives all air. Every non-air block of the new snapshot then counts
        // as changed.
        ChunkData oldData = parse(oldNbt);
        ChunkData newData = parse(newNbt);
        int changes = applyBlocks(w, d, sw, chunk, oldData, newData);
        changes += applyEntities(w, oldData, newData);
        // Версия записывается только после полного прохода.
        TemplateEdits.setVersion(dim, cx, cz, to);
        chunk.func_76630_e();
        // Players are moved only when something actually changed.
        if (changes > 0) rescuePlayers(w, cx, cz);
        return changes;
    }

    private static int applyBlocks(WorldServer w, SubworldDim d, Subworld sw,
                                   Chunk chunk, ChunkData o, ChunkData n) {
        int changes = 0;
        int baseX = chunk.field_76635_g << 4;
        int baseZ = chunk.field_76647_h << 4;
        // i uses the same layout as ChunkData: x is the low 4 bits, z is bits 4..7, y is bits
        // 8..15.
        for (int i = 0; i < 65536; i++) {
            int ov = o.states[i];
            int nv = n.states[i];
            NBTTagCompound oTile = o.tiles.get(i);
            NBTTagCompound nTile = n.tiles.get(i);
            boolean blockChanged = ov != nv;
            // A position that the template did not change in block or tile is never touched,
            // whatever the player did there.
            if (!blockChanged && sameTile(oTile, nTile)) continue;

            BlockPos pos = new BlockPos(baseX + (i & 15), i >> 8, baseZ + ((i >> 4) & 15));
            IBlockState cur = chunk.func_177435_g(pos);
            int cv = stateOf(cur);
            // текущая тайл-сущность в мире
            NBTTagCompound curTile = tileNbt(w, pos);

            // The world still holds the old template block, so the player did not replace it. Only
            // the tile contents can have been touched.
            if (cv == ov) {
                // В мире всё ещё старый блок шаблона.
                boolean touched = touched(w, pos, curTile, oTile);
                if (!blockChanged) {
                    // Изменилась только тайл-сущность: тронутую игроком
                    // оставляем как есть.
                    if (touched) continue;
                    applyTile(w, pos, nTile);
                } else {
                    // Блок сменился: тронутое содержимое — в накопитель.
                    if (touched) {
                        toGlitch(w, d, sw, pos, cur, false, oTile);
                    }
                    // If the player touched the contents, they have already been moved to the
                    // owner's store. Items and loot that the old template already gave are removed
                    // from the new tile, so they are not handed out twice.
                    setBlock(w, d, pos, nv, touched ? withoutOldLoot(w, pos, nTile, oTile) : nTile);
                }
                changes++;
                continue;
            }

            // блок в мире изменён игроком, а шаблон здесь блок не менял
            if (!blockChanged) continue;

            if (isAir(nv)) continue; // в новом шаблоне воздух — блок игрока оставляем

            NBTTagCompound fresh = withoutOldLoot(w, pos, nTile, oTile);
            // The world already holds the new template block, whether placed by the player or by
            // chance.
            if (cv == nv) {
                // Новый блок уже стоит: обновляем только тайл-сущность.
                if (!sameTile(curTile, fresh)) {
                    // mine — в мире у тайла есть вещи; brings — новый
                    // шаблон что-то кладёт сам.
                    boolean mine = !contents(w.func_175625_s(pos)).isEmpty();
                    boolean brings = hasThings(w, pos, fresh);
                    // If the new tile brings nothing, the player's contents are kept, and the tile
                    // is replaced only when it is empty.
                    if (!brings) {
                        if (mine) continue; // оставляем содержимое игрока
                        applyTile(w, pos, fresh);
                    } else {
                        // вещи игрока — в накопитель, затем тайл нового шаблона
                        toGlitch(w, d, sw, pos, cur, false, null);
                        applyTile(w, pos, fresh);
                    }
                    changes++;
                }
                continue;
            }

            // Only blocks marked as placed by the player are given back as an item. Other non-air
            // blocks lose only their contents, and air gives nothing.
            if (!isAir(cv) && TemplateEdits.placed(d.dim, pos)) {
                // Блок поставлен игроком — в накопитель вместе с содержимым.
                toGlitch(w, d, sw, pos, cur, true, null);
            } else if (!isAir(cv)) {
                // Прочий блок — в накопитель только его содержимое.
                toGlitch(w, d, sw, pos, cur, false, null);
            }
            setBlock(w, d, pos, nv, fresh);
            changes++;
        }
        return changes;
    }

    /** Имя лут-таблицы тайл-сущности («» — лута нет). */
    private static String lootTable(@Nullable NBTTagCompound tag) {
        // A missing key reads as an empty string, so "no table" and a null tag look the same.
        return tag == null ? "" : tag.func_74779_i("LootTable");
    }

    /** Тайл-сущность шаблона на позиции — временная, в мир не добавляется. */
    @Nullable
    private static TileEntity tempTile(WorldServer w, BlockPos pos,
                                       @Nullable NBTTagCompound tag) {
        if (tag == null) return null;
        // The loot keys are removed, so contents() does not return an empty list for an unrolled
        // chest and the items written in the template can be read.
        NBTTagCompound t = tag.func_74737_b();
        t.func_82580_o("LootTable");
        t.func_82580_o("LootTableSeed");
        t.func_74768_a("x", pos.func_177958_n());
        t.func_74768_a("y", pos.func_177956_o());
        t.func_74768_a("z", pos.func_177952_p());
        try {
            return TileEntity.func_190200_a(w, t);
        } catch (Throwable e) {
            return null; // тайл мода может не создаться из NBT
        }
    }

    /** Содержимое тайл-сущности шаблона на позиции (без лут-таблицы). */
    private static List<ItemStack> templateContents(WorldServer w, BlockPos pos,
                                                    @Nullable NBTTagCompound tag) {
        // A null tag, or a tile that cannot be built, gives an empty list.
        return contents(tempTile(w, pos, tag));
    }

    /** В шаблоне на позиции что-то есть или будет прописано (лут либо предметы). */
    private static boolean hasThings(WorldServer w, BlockPos pos,
                                     @Nullable NBTTagCompound tag) {
        return tag != null
            && (!lootTable(tag).isEmpty()
                || !templateContents(w, pos, tag).isEmpty());
    }

    /** Мультимножество предметов: ключ предмета → суммарное количество. */
    private static Map<String, Integer> multiset(List<ItemStack> items) {
        Map<String, Integer> out = new HashMap<>();
        for (ItemStack s : items) {
            // Empty stacks are skipped. Counts of the same key add up, so the order of slots and
            // how items are split into stacks do not matter.
            if (!s.func_190926_b()) out.merge(itemKey(s), s.func_190916_E(), Integer::sum);
        }
        return out;
    }

    /**
     * Тронул ли игрок тайл-сущность по сравнению со старым шаблоном.
     */
    private static boolean touched(WorldServer w, BlockPos pos,
                                   @Nullable NBTTagCompound curTile,
                                   @Nullable NBTTagCompound oTile) {
        // Matching NBT is checked first. It is the cheap path and also covers a null tile on both
        // sides.
        if (sameTile(curTile, oTile)) return false; // nbt неизменен — не трогали
        String oldTable = lootTable(oTile);
        if (!oldTable.isEmpty()) {
            // Лутовый ящик старого шаблона: тронут, если его таблица
            // сменилась или уже развёрнута.
            return !oldTable.equals(lootTable(curTile));
        }
        // У старого шаблона лута не было, а в мире он есть — тайл изменён.
        if (!lootTable(curTile).isEmpty()) return true;
        // Иначе сравниваем мультимножества предметов.
        return !multiset(contents(w.func_175625_s(pos)))
            .equals(multiset(templateContents(w, pos, oTile)));
    }

    /**
     * Новая тайл-сущность без того, что уже дал старый шаблон: снимается
     * совпадающая лут-таблица и вычитаются предметы старого шаблона.
     */
    @Nullable
    private static NBTTagCompound withoutOldLoot(WorldServer w, BlockPos pos,
                                                 @Nullable NBTTagCompound nTile,
                                                 @Nullable NBTTagCompound oTile) {
        // Without an old tile there is nothing to subtract. The new tile is returned as it is, not
        // a copy.
        if (nTile == null || oTile == null) return nTile;
        NBTTagCompound out = nTile.func_74737_b();
        // Та же таблица сработала бы повторно — снимаем её.
        String oldTable = lootTable(oTile);
        if (!oldTable.isEmpty() && oldTable.equals(lootTable(out))) {
            out.func_82580_o("LootTable");
            out.func_82580_o("LootTableSeed");
        }
        // В новом шаблоне ящик лутовый — оставляем как есть.
        if (!lootTable(out).isEmpty()) return out;
        Map<String, Integer> budget = multiset(templateContents(w, pos, oTile));
        if (budget.isEmpty()) return out; // вычитать нечего
        TileEntity temp = tempTile(w, pos, out);
        if (temp == null) return out;
        // The budget is consumed as items are taken. Old items beyond what the new tile holds are
        // ignored.
        removeItems(temp, budget);
        try {
            // Saving the temporary tile gives the new NBT with the old items taken out.
            return temp.func_189515_b(new NBTTagCompound());
        } catch (Throwable e) {
            return out; // тайл мода может не сохраниться
        }
    }

    /**
     * Убрать из инвентаря предметы в пределах бюджета (по ключу предмета).
     * Работает с IInventory и с обработчиком предметов Forge.
     */
    private static void removeItems(TileEntity te, Map<String, Integer> budget) {
        if (te instanceof IInventory) {
            IInventory inv = (IInventory) te;
            for (int i = 0; i < inv.func_70302_i_(); i++) {
                ItemStack s = inv.func_70301_a(i);
                // take is capped by both the stack size and what is left of the budget. For
                // example, a stack of 10 with a budget of 4 leaves 6.
                int take = s.func_190926_b() ? 0
                    : Math.min(s.func_190916_E(), budget.getOrDefault(itemKey(s), 0));
                if (take > 0) {
                    budget.merge(itemKey(s), -take, Integer::sum);
                    inv.func_70298_a(i, take);
                }
            }
            return;
        }
        if (!te.hasCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null)) return;
        IItemHandler h = te.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null);
        if (h == null) return;
        for (int i = 0; i < h.getSlots(); i++) {
            ItemStack s = h.getStackInSlot(i);
            int take = s.func_190926_b() ? 0
                : Math.min(s.func_190916_E(), budget.getOrDefault(itemKey(s), 0));
            if (take > 0) {
                budget.merge(itemKey(s), -take, Integer::sum);
                // A modifiable handler is written directly, because extractItem may refuse slots
                // that only accept insertion.
                if (h instanceof IItemHandlerModifiable) {
                    ItemStack left = s.func_77946_l();
                    left.func_190918_g(take);
                    ((IItemHandlerModifiable) h).setStackInSlot(i, left);
                } else {
                    h.extractItem(i, take, false);
                }
            }
        }
    }

    @Nullable
    private static NBTTagCompound tileNbt(WorldServer w, BlockPos pos) {
        TileEntity te = w.func_175625_s(pos);
        return te == null ? null : te.func_189515_b(new NBTTagCompound());
    }

    /** Ставит блок шаблона, сняв старую тайл-сущность. */
    private static void setBlock(WorldServer w, SubworldDim d, BlockPos pos,
                                 int state, @Nullable NBTTagCompound tile) {
        // Сначала снимаем старую тайл-сущность.
        if (w.func_175625_s(pos) != null) {
            w.func_175713_t(pos);
        }
        // Flag 2 sends the change to clients, and flag 16 stops neighbour-triggered updates.
        w.func_180501_a(pos, stateFrom(state), 2 | 16);
        // Блок теперь из шаблона — отметка установки игроком снимается.
        TemplateEdits.clearPlaced(d.dim, pos);
        if (tile != null) applyTile(w, pos, tile);
    }

    /** Ставит тайл-сущность из NBT на позицию; null — убрать лишнюю. */
    private static void applyTile(WorldServer w, BlockPos pos,
                                  @Nullable NBTTagCompound tile) {
        if (tile == null) {
            // Убираем тайл-сущность, если блоку она не положена.
            if (w.func_175625_s(pos) != null
                && !w.func_180495_p(pos).func_177230_c().hasTileEntity(w.func_180495_p(pos))) {
                w.func_175713_t(pos);
            }
            return;
        }
        NBTTagCompound tag = tile.func_74737_b();
        tag.func_74768_a("x", pos.func_177958_n());
        tag.func_74768_a("y", pos.func_177956_o());
        tag.func_74768_a("z", pos.func_177952_p());
        TileEntity created = TileEntity.func_190200_a(w, tag);
        if (created == null) return;
        TileEntity old = w.func_175625_s(pos);
        // The old tile is emptied before it is replaced, so its items do not drop or survive into
        // the world.
        if (old != null) clear(old);
        w.func_175690_a(pos, created);
        created.func_70296_d();
        IBlockState st = w.func_180495_p(pos);
        // The block update is sent with the same state on both sides, only so clients get the new
        // tile data.
        w.func_184138_a(pos, st, st, 3);
    }

    /** Копии непустых стаков; у ящика с неразвёрнутым лутом — пусто. */
    private static List<ItemStack> contents(@Nullable TileEntity te) {
        List<ItemStack> out = new ArrayList<>();
        if (te == null) return out;
        // A chest whose loot is not yet rolled counts as empty. The template's loot is not
        // mistaken for player items.
        if (te instanceof ILootContainer && ((ILootContainer) te).func_184276_b() != null)
            return out;
        if (te instanceof IInventory) {
            IInventory inv = (IInventory) te;
            for (int i = 0; i < inv.func_70302_i_(); i++) {
                ItemStack s = inv.func_70301_a(i);
                if (!s.func_190926_b()) out.add(s.func_77946_l());
            }
        } else if (te.hasCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null)) {
            IItemHandler h = te.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null);
            if (h == null) return out;
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack s = h.getStackInSlot(i);
                if (!s.func_190926_b()) out.add(s.func_77946_l());
            }
        }
        return out;
    }

    /** Опустошает инвентарь тайл-сущности. */
    private static void clear(TileEntity te) {
        if (te instanceof IInventory) {
            ((IInventory) te).func_174888_l();
            return;
        }
        if (te.hasCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null)) {
            IItemHandler h = te.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null);
            if (h == null) return;
            for (int i = 0; i < h.getSlots(); i++) {
                // Each slot is tried at most 64 times. The loop also stops when extraction returns
                // nothing, so a handler that refuses extraction cannot cause an endless loop.
                for (int guard = 0; guard < 64 && !h.getStackInSlot(i).func_190926_b()
                    && !h.extractItem(i, Integer.MAX_VALUE, false).func_190926_b(); guard++) {}
            }
        }
    }

    private static String itemKey(ItemStack s) {
        // The key joins registry name, damage and NBT, so stacks that differ only in NBT are kept
        // apart. A null tag and an empty string give the same key.
        return "" + s.func_77973_b().getRegistryName() + "@" + s.func_77960_j() + "#"
            + (s.func_77978_p() == null ? "" : s.func_77978_p().toString());
    }

    /**
     * Вещи игрока: текущее содержимое за вычетом предметов тайл-сущности
     * шаблона (ключ — имя предмета, метаданные и nbt).
     */
    private static List<ItemStack> playerItems(WorldServer w, BlockPos pos,
                                               @Nullable TileEntity te,
                                               @Nullable NBTTagCompound templateTile) {
        List<ItemStack> current = contents(te);
        if (templateTile == null) return current;
        Map<String, Integer> budget = multiset(templateContents(w, pos, templateTile));
        if (budget.isEmpty()) return current;
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : current) {
            String k = itemKey(s);
            int left = budget.getOrDefault(k, 0);
            // The template's share is removed from stacks in list order. A stack fully covered by
            // the budget is dropped, and a partly covered one is shrunk in place. For example, a
            // budget of 5 and a stack of 8 leaves 3.
            if (left >= s.func_190916_E()) {
                budget.put(k, left - s.func_190916_E());
                continue;
            }
            // s is a copy from contents, so shrinking it does not change the world inventory.
            s.func_190918_g(left);
            budget.put(k, 0);
            out.add(s);
        }
        return out;
    }

    /**
     * Вторая половина парного блока (изголовье кровати, верхняя дверь):
     * свойство {@code part}/{@code half} — сам блок за неё не выдаётся.
     */
    private static boolean secondaryPart(IBlockState state) {
        // Property name and value are compared as strings, so any block using half=upper or
        // part=head is treated the same way.
        for (IProperty<?> prop : state.func_177227_a()) {
            String name = prop.func_177701_a();
            String value = String.valueOf(state.func_177229_b(prop));
            if (("half".equals(name) && "upper".equals(value))
                || ("part".equals(name) && "head".equals(value))) {
                return true;
            }
        }
        return false;
    }

    /** Вещи игрока (и при необходимости сам блок) — в накопитель владельца. */
    private static void toGlitch(WorldServer w, SubworldDim d, Subworld sw,
                                 BlockPos pos, IBlockState state,
                                 boolean withBlock, @Nullable NBTTagCompound templateTile) {
        String note = sw.name + " " + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p();
        TileEntity te = w.func_175625_s(pos);
        for (ItemStack s : playerItems(w, pos, te, templateTile)) {
            GlitchStorage.add(d.owner, "edit", s, note);
        }
        // The tile is emptied after its items are saved, so the items are not duplicated when the
        // block is replaced.
        if (te != null) clear(te);
        if (withBlock && !secondaryPart(state)) {
            // Блок как предмет: сначала через pick block, иначе по предмету блока.
            ItemStack block = ItemStack.field_190927_a;
            try {
                block = state.func_177230_c().getPickBlock(state, null, w, pos, null);
            } catch (Throwable t) {
                block = ItemStack.field_190927_a; // блок мода может не ожидать null-игрока
            }
            if (block.func_190926_b()) {
                Item item = Item.func_150898_a(state.func_177230_c());
                // Air is skipped, because blocks without an item map to it.
                if (item != null && item != Items.field_190931_a) {
                    block = new ItemStack(item, 1, state.func_177230_c().func_180651_a(state));
                }
            }
            if (!block.func_190926_b()) GlitchStorage.add(d.owner, "edit", block, note);
        }
    }

    private static boolean decor(Entity e) {
        return e instanceof EntityHanging || e instanceof EntityArmorStand;
    }

    /** Сущность не менялась относительно шаблона (без учёта летучих ключей). */
    private static boolean untouched(Entity e, NBTTagCompound template) {
        NBTTagCompound now = e.func_189511_e(new NBTTagCompound());
        NBTTagCompound was = template.func_74737_b();
        was.func_82580_o("id");
        now.func_82580_o("id");
        return sameEntity(now, was);
    }

    private static int applyEntities(WorldServer w, ChunkData o, ChunkData n) {
        int changes = 0;
        // Новые и изменённые сущности шаблона.
        for (Map.Entry<UUID, NBTTagCompound> e : n.entities.entrySet()) {
            NBTTagCompound before = o.entities.get(e.getKey());
            Entity existing = w.func_175733_a(e.getKey());
            if (before == null) {
                if (existing == null) {
                    Entity created = EntityList.func_75615_a(e.getValue().func_74737_b(), w);
                    // Only decor entities (hanging entities and armour stands) are added from the
                    // template. A UUID already present in the world blocks the add.
                    if (created != null && decor(created) && w.func_72838_d(created)) changes++;
                }
            } else if (existing != null && decor(existing)
                && !sameEntity(before, e.getValue()) && untouched(existing, before)) {
                existing.func_70106_y();
                // The entity is removed right away, so the new entity with the same UUID can be
                // added in the same tick.
                w.func_72973_f(existing);
                Entity created = EntityList.func_75615_a(e.getValue().func_74737_b(), w);
                if (created != null && w.func_72838_d(created)) changes++;
            }
        }
        // Исчезло из шаблона — убираем только нетронутое.
        for (Map.Entry<UUID, NBTTagCompound> e : o.entities.entrySet()) {
            if (n.entities.containsKey(e.getKey())) continue;
            Entity existing = w.func_175733_a(e.getKey());
            // Decor that the player moved or changed stays, even when the template dropped it.
            if (existing != null && decor(existing) && untouched(existing, e.getValue())) {
                existing.func_70106_y();
                changes++;
            }
        }
        return changes;
    }

    /** Переносит игроков из изменённого чанка в безопасное место. */
    private static void rescuePlayers(WorldServer w, int cx, int cz) {
        for (EntityPlayer p : new ArrayList<>(w.field_73010_i)) {
            if (!(p instanceof EntityPlayerMP)) continue;
            // Floor before the shift gives the correct chunk for negative coordinates. For
            // example, x=-0.5 is in chunk -1.
            if (((int) Math.floor(p.field_70165_t) >> 4) != cx
                || ((int) Math.floor(p.field_70161_v) >> 4) != cz) continue;
            BlockPos feet = new BlockPos(p);
            if (!WorldTeleport.isSafe(w, feet)) {
                // The search looks within 4 blocks around the feet. If nothing is found, the
                // subworld's safe spawn is used.
                BlockPos safe = WorldTeleport.findSafe(w, feet, 4, feet.func_177956_o());
                if (safe == null) safe = SubworldTeleport.safeSpawn(w);
                ((EntityPlayerMP) p).field_71135_a.func_147364_a(
                    safe.func_177958_n() + 0.5, safe.func_177956_o(), safe.func_177952_p() + 0.5,
                    p.field_70177_z, p.field_70125_A);
            }
        }
    }
}
