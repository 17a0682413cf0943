/*
 * Server-side visual effects for one player. Particle shapes and lightning are spawned in that
 * player's world, and screen shake and flash are sent to the player as an "fx" NBT message through
 * V2Actions. The keys in SHAPES match the cases of the shape switch, and any key that no case
 * matches is drawn as a ring.
 */
package com.drararia.cutscene;

import com.drararia.v2.V2Actions;

import net.minecraft.entity.effect.EntityLightningBolt;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.world.WorldServer;

/**
 * Визуальные эффекты: фигура из частиц, тряска и вспышка экрана, молния.
 */
public final class Vfx {

    /** Фигуры (форма, имя, пояснение, значок). */
    public static final String[][] SHAPES = {
        {"ring", "Кольцо", "Круг частиц вокруг точки", "minecraft:gold_nugget"},
        {"sphere", "Сфера", "Шар из частиц", "minecraft:snowball"},
        {"spiral", "Спираль", "Вихрь вверх", "minecraft:string"},
        {"pillar", "Столб", "Луч вверх", "minecraft:end_rod"},
        {"burst", "Взрыв", "Частицы во все стороны", "minecraft:fire_charge"},
        {"wave", "Волна", "Расходящееся кольцо по земле", "minecraft:prismarine_shard"},
        {"beam", "Луч к игроку", "Линия от точки до игрока", "minecraft:blaze_rod"},
    };

    private Vfx() {}

    /** Фигура из частиц вокруг точки; радиус задаёт размах. */
    public static void shape(EntityPlayerMP player, String shape, EnumParticleTypes particle,
            double cx, double cy, double cz, double radius) {
        WorldServer w = player.func_71121_q();
        // The particle budget is radius times 24, clamped to the range 12 to 200. A radius of 0.25
        // gives 12, 2 gives 48, and 10 or more gives 200.
        int count = (int) Math.max(12, Math.min(200, radius * 24));
        switch (shape) {
            case "sphere":
                // Picking u uniformly as the height and t as the angle, with a ring radius of s =
                // sqrt(1 - u²), spreads the particles evenly over the sphere surface. The sphere
                // uses twice the budget.
                for (int i = 0; i < count * 2; i++) {
                    double u = Math.random() * 2 - 1;
                    double t = Math.random() * Math.PI * 2;
                    double s = Math.sqrt(1 - u * u);
                    w.func_175739_a(particle, cx + radius * s * Math.cos(t), cy + radius * u,
                        cz + radius * s * Math.sin(t), 1, 0, 0, 0, 0);
                }
                break;
            case "spiral":
                for (int i = 0; i < count * 2; i++) {
                    // Each step turns 0.35 radians and rises 0.05. With a budget of 48 that makes
                    // 96 particles climbing 4.75 blocks.
                    double a = i * 0.35;
                    double y = i * 0.05;
                    w.func_175739_a(particle, cx + Math.cos(a) * radius, cy + y,
                        cz + Math.sin(a) * radius, 1, 0, 0, 0, 0);
                }
                break;
            case "pillar":
                for (int i = 0; i < count; i++) {
                    // Particles are placed 0.25 apart upward, two per spot with a slight spread. A
                    // budget of 48 reaches 12 blocks high.
                    w.func_175739_a(particle, cx, cy + i * 0.25, cz, 2, 0.05, 0.05, 0.05, 0);
                }
                break;
            case "burst":
                // A single call spawns twice the budget at the centre, with a speed of radius ×
                // 0.15 but never below 0.1, so the particles fly outward.
                w.func_175739_a(particle, cx, cy, cz, count * 2, 0.1, 0.1, 0.1,
                    Math.max(0.1, radius * 0.15));
                break;
            case "wave":
                // Draws four concentric rings at a quarter, half, three quarters and the full
                // radius, each with the full budget, 0.1 above the centre.
                for (int k = 1; k <= 4; k++) {
                    double r = radius * k / 4.0;
                    for (int i = 0; i < count; i++) {
                        double a = Math.PI * 2 * i / count;
                        w.func_175739_a(particle, cx + Math.cos(a) * r, cy + 0.1,
                            cz + Math.sin(a) * r, 1, 0, 0.02, 0, 0);
                    }
                }
                break;
            case "beam":
                double dx = player.field_70165_t - cx;
                // The line ends one block above the player's stored position.
                double dy = player.field_70163_u + 1 - cy;
                double dz = player.field_70161_v - cz;
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // One particle per quarter block, capped at 300 steps. Math.max(1, steps) avoids
                // dividing by zero when the player is within 0.25 blocks, which leaves one
                // particle at the point.
                int steps = (int) Math.min(300, len * 4);
                for (int i = 0; i <= steps; i++) {
                    double k = (double) i / Math.max(1, steps);
                    w.func_175739_a(particle, cx + dx * k, cy + dy * k, cz + dz * k,
                        1, 0, 0, 0, 0);
                }
                break;
            case "ring":
            default:
                for (int i = 0; i < count; i++) {
                    double a = Math.PI * 2 * i / count;
                    w.func_175739_a(particle, cx + Math.cos(a) * radius, cy,
                        cz + Math.sin(a) * radius, 1, 0, 0, 0, 0);
                }
                break;
        }
    }

    /** Тряска экрана у игрока. */
    public static void shake(EntityPlayerMP player, float strength, int ticks) {
        // The receiving side tells the effect apart by the "t" key; "s" holds the strength and
        // "ticks" the duration.
        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("t", "shake");
        d.func_74776_a("s", strength);
        d.func_74768_a("ticks", ticks);
        V2Actions.send(player, "fx", d);
    }

    /** Вспышка экрана цветом. */
    public static void flash(EntityPlayerMP player, int color, int ticks) {
        NBTTagCompound d = new NBTTagCompound();
        // "c" carries the colour as an int, in the same message layout as shake.
        d.func_74778_a("t", "flash");
        d.func_74768_a("c", color);
        d.func_74768_a("ticks", ticks);
        V2Actions.send(player, "fx", d);
    }

    /** Громовой удар в точке. */
    public static void lightning(EntityPlayerMP player, double x, double y, double z) {
        WorldServer w = player.func_71121_q();
        w.func_72942_c(new EntityLightningBolt(w, x, y, z, true));
    }
}
