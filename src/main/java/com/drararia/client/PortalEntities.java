package com.drararia.client;

import com.drararia.network.packet.PacketBlackHole;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityAgeable;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Клиентские сущности портала: куклы, которых сервер шлёт пакетом BlackHole. Создаём
 * обычные Entity, но в мир не добавляем; позиции плавно тянем к последнему снимку.
 */
@SideOnly(Side.CLIENT)
final class PortalEntities {

    /**
     * One client-side puppet per server entity id. It is never added to the world and is driven
     * only by onPacket and tick.
     */
    static final class Doll {
        final Entity entity;
        final int kind;
        /**
         * The p* fields hold the previous tick and the c* fields the current one, so rendering can
         * blend the two by partial ticks.
         */
        double px, py, pz;         // интерполяция: прошлый и текущий снимки позиции
        double cx, cy, cz;
        double tx, ty, tz;         // куда доезжаем
        float yaw, pyaw, tyaw, head, phead, thead, pitch;
        long seen;                 // когда последний раз подтвердил пакет — по этому дропаем призраков
        boolean fresh = true;
        Doll(Entity entity, int kind) { this.entity = entity; this.kind = kind; }
    }

    /**
     * Keyed by the server entity id taken from the packet.
     */
    final Map<Integer, Doll> dolls = new HashMap<>();

    /** Пришёл пакет — обновляем целевые снимки, добавляем новых, убираем не подтверждённых >1.5 с. */
    void onPacket(List<PacketBlackHole.Ent> ents) {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a world no dolls can be built, and existing ones are left untouched.
        if (mc.field_71441_e == null) return;
        long now = System.currentTimeMillis();
        for (PacketBlackHole.Ent e : ents) {
            Doll d = dolls.get(e.id);
            if (d == null) {
                Entity made = create(e);
                if (made == null) continue; // неизвестный EntityList-id — лучше нет куклы, чем упавший рендер
                d = new Doll(made, e.kind);
                dolls.put(e.id, d);
            }
            d.tx = e.x; d.ty = e.y; d.tz = e.z;
            d.tyaw = e.yaw; d.thead = e.headYaw; d.pitch = e.pitch;
            if (d.fresh) {
                // первый снимок — без плавного «доезда» из (0,0,0), ставим сразу
                d.px = d.cx = e.x; d.py = d.cy = e.y; d.pz = d.cz = e.z;
                d.pyaw = d.yaw = e.yaw; d.phead = d.head = e.headYaw;
                d.fresh = false;
            }
            d.seen = now;
            apply(d, e);
        }
        // Only a packet triggers removal. A doll last seen at 10000 ms is dropped by a packet
        // arriving at 11501 ms or later.
        Iterator<Doll> it = dolls.values().iterator();
        while (it.hasNext()) if (now - it.next().seen > 1500) it.remove();
    }

    @Nullable
    private static Entity create(PacketBlackHole.Ent e) {
        Minecraft mc = Minecraft.func_71410_x();
        try {
            if (e.kind == 0) { // игрок
                UUID id;
                // A malformed uuid string gets a random id, so the profile can still be built.
                try { id = UUID.fromString(e.uuid); } catch (IllegalArgumentException x) { id = UUID.randomUUID(); }
                return new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(id, e.name));
            }
            if (e.kind == 2) { // выпавший предмет
                return new EntityItem(mc.field_71441_e);
            }
            return EntityList.func_188429_b(new ResourceLocation(e.type), mc.field_71441_e);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Не-позиционные поля снимка: поза сидения, возраст, предмет дропа, экипировка. */
    private static void apply(Doll d, PacketBlackHole.Ent e) {
        Entity en = d.entity;
        // Flag bit 1 means sitting. Bit 4 means child, giving age -24000; otherwise the age is 0,
        // an adult.
        en.func_70095_a((e.flags & 1) != 0);
        if (en instanceof EntityAgeable) {
            ((EntityAgeable) en).func_70873_a((e.flags & 4) != 0 ? -24000 : 0);
        }
        // An item entity takes the first gear stack as its item. Living entities get gear mapped
        // onto the equipment slots in enum order: surplus entries on either side are ignored, and
        // a null becomes the empty stack.
        if (en instanceof EntityItem && e.gear.length > 0 && e.gear[0] != null) {
            ((EntityItem) en).func_92058_a(e.gear[0]);
        } else if (en instanceof EntityLivingBase && e.gear.length > 0) {
            EntityEquipmentSlot[] slots = EntityEquipmentSlot.values();
            for (int i = 0; i < slots.length && i < e.gear.length; i++) {
                ItemStack s = e.gear[i];
                ((EntityLivingBase) en).func_184201_a(slots[i], s == null ? ItemStack.field_190927_a : s);
            }
        }
    }

    /** Клиентский тик: тянем текущие снимки к целевым и продвигаем «ноги» ходьбы. */
    void tick() {
        for (Doll d : dolls.values()) {
            d.px = d.cx; d.py = d.cy; d.pz = d.cz; d.pyaw = d.yaw; d.phead = d.head;
            // Each tick closes 40% of the remaining gap, so a 10-block gap shrinks to 6, then 3.6,
            // and never lands exactly on the target.
            d.cx += (d.tx - d.cx) * 0.4;
            d.cy += (d.ty - d.cy) * 0.4;
            d.cz += (d.tz - d.cz) * 0.4;
            // wrap makes rotation take the short way: going from 350 to 10 is +20, not -340.
            d.yaw += wrap(d.tyaw - d.yaw) * 0.4f;
            d.head += wrap(d.thead - d.head) * 0.4f;
            if (d.entity instanceof EntityLivingBase) {
                EntityLivingBase l = (EntityLivingBase) d.entity;
                // амплитуду шагов считаем сами по смещению — так ноги идут только когда куклу двигают
                double vx = d.cx - d.px, vz = d.cz - d.pz;
                // Horizontal step length times 4, capped at 1, so moving 0.25 block per tick
                // already gives a full leg swing.
                float speed = (float) Math.min(1, Math.sqrt(vx * vx + vz * vz) * 4);
                l.field_184618_aE = l.field_70721_aZ;                       // сдвиг предыдущей амплитуды
                l.field_70721_aZ += (speed - l.field_70721_aZ) * 0.4f;      // плавно тянем к целевой
                l.field_184619_aG += l.field_70721_aZ;                      // «ноги» — интеграл амплитуды
            }
            d.entity.field_70173_aa++; // возраст в тиках для анимаций
        }
    }

    /**
     * Maps any angle into [-180, 180). For example, 540 becomes -180 and -190 becomes 170.
     */
    private static float wrap(float angle) {
        angle %= 360f;
        if (angle >= 180f) angle -= 360f;
        if (angle < -180f) angle += 360f;
        return angle;
    }

    /**
     * Returns a copy, so callers can iterate it while packets change the map.
     */
    List<Doll> all() { return new ArrayList<>(dolls.values()); }

    void clear() { dolls.clear(); }
}
