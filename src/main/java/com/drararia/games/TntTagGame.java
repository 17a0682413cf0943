/*
 * Runs a hot-potato round game in a walled arena: one player holds the TNT and the speed effect,
 * passes them by hitting another player, and is eliminated when the fuse reaches zero. begin()
 * starts the first round, tick() counts ticks, ends rounds when the fuse runs out and shows the
 * countdown, and onHit() moves the TNT between players. give() is the only place that sets holder,
 * and it also resets the pass cooldown. Each round picks a random holder from the players still in
 * play, until one or none is left.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.MobEffects;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;

/** Hot potato with TNT: the holder wears TNT on their head; punch someone to pass it. The timer running out means the holder is eliminated. */
public class TntTagGame extends ArenaGame implements com.drararia.games.HitGame {

    /**
     * Registers the round-length and arena-size settings that the game's constructor reads back
     * through param(...), and limits a session to between 2 and 16 players.
     */
    public static final class Kind extends GameKind {
        public Kind() { super("tnttag", "&cГорячая картошка", "У кого динамит на голове — ударь другого, чтобы передать. Таймер кончился — бум, выбыл.",
                "minecraft:tnt", true);
            param("round", "Раунд (сек)", "Сколько тикает динамит", 25, 8, 90);
            param("size", "Размер арены", "блоков", 28, 14, 60);
        }
        @Override public Game create(GameManager.Session s) { return new TntTagGame(s); }
        @Override public GamePreset defaults() { GamePreset p = super.defaults(); p.minPlayers = 2; p.maxPlayers = 16; return p; }
    }

    /**
     * Shared by the arena layout and the holder picks, so layouts and picks are not repeatable
     * between games.
     */
    private final Random rnd = new Random();
    /**
     * The fuse length in ticks, at 20 ticks per second; the default of 25 seconds gives 500 ticks.
     */
    private final int roundTicks;
    private final int size;
    private UUID holder;
    /**
     * The tick at which the current holder explodes, set once per round in newRound, so passing
     * the TNT does not reset the fuse.
     */
    private int boomAt;
    /**
     * The tick of the last pass, used by onHit to block a pass back within 10 ticks.
     */
    private int lastPass;

    public TntTagGame(GameManager.Session s) {
        super(s);
        this.roundTicks = param("round", 25) * 20;
        this.size = param("size", 28);
    }

    @Override protected void build() {
        // With size 28, h is 14, so the floor spans -14..14 and the glass walls stand at ±15, six
        // blocks high.
        int h = size / 2;
        fill(-h, 0, -h, h, 0, h, GameColors.concrete(8)); // grey floor
        // colour hints
        for (int x = -h; x <= h; x += 4) for (int z = -h; z <= h; z += 4) set(x, 0, z, GameColors.concrete(0));
        for (int i = 0; i < size / 3; i++) { // scattered blocks to dodge
            // nextInt(size - 4) shifted by -h + 2 keeps pillars off the edge; with size 28 each
            // coordinate falls in -12..11.
            int x = rnd.nextInt(size - 4) - h + 2, z = rnd.nextInt(size - 4) - h + 2;
            int hgt = 1 + rnd.nextInt(3);
            fill(x, 1, z, x, hgt, z, Blocks.field_150417_aV.func_176223_P());
        }
        IBlockState glass = Blocks.field_150359_w.func_176223_P();
        fill(-h - 1, 0, -h - 1, h + 1, 6, -h - 1, glass); fill(-h - 1, 0, h + 1, h + 1, 6, h + 1, glass);
        fill(-h - 1, 0, -h - 1, -h - 1, 6, h + 1, glass); fill(h + 1, 0, -h - 1, h + 1, 6, h + 1, glass);
        // A 7×7 glass platform at y 12 above the centre; tick() teleports players who explode onto
        // it, so they leave the floor.
        fill(-3, 12, -3, 3, 12, 3, glass);
        // The play box is three blocks wider than the walls and reaches 14 above the origin, so
        // the viewing platform is inside it.
        bounds = new int[] {origin.func_177958_n() - h - 3, origin.func_177956_o() - 3, origin.func_177952_p() - h - 3,
                origin.func_177958_n() + h + 3, origin.func_177956_o() + 14, origin.func_177952_p() + h + 3};
    }

    @Override protected BlockPos start(UUID id, int i) {
        // Each index turns by a fixed angle, and the radius grows by one per player up to size/2 -
        // 2. With size 28, i = 0 gives (3, 1, 0) and i = 1 gives angle 2.4 at radius 4, about (-3,
        // 1, 3).
        double a = i * 2.399963;
        double r = Math.min(size / 2 - 2, 3 + i);
        return rel((int) Math.round(Math.cos(a) * r), 1, (int) Math.round(Math.sin(a) * r));
    }

    @Override public void begin() {
        super.begin();
        tell("&cГорячая картошка! &7У кого динамит — бей другого, чтобы передать.");
        newRound();
    }

    private void newRound() {
        List<EntityPlayerMP> alive = active();
        // With one player left, that player wins as the last survivor; with none left, the game
        // ends without a winner.
        if (alive.size() <= 1) {
            if (alive.size() == 1) finish(alive.get(0).func_110124_au(), "последний выживший");
            end();
            return;
        }
        give(alive.get(rnd.nextInt(alive.size())));
        boomAt = ticks + roundTicks;
    }

    private void give(EntityPlayerMP p) {
        // Strips the head item and the effect from the previous holder if they are still online,
        // before ownership moves.
        if (holder != null) {
            EntityPlayerMP old = here(holder);
            if (old != null) {
                old.func_184201_a(EntityEquipmentSlot.HEAD, ItemStack.field_190927_a);
                old.func_184589_d(MobEffects.field_76424_c);
            }
        }
        holder = p.func_110124_au();
        p.func_184201_a(EntityEquipmentSlot.HEAD, new ItemStack(Blocks.field_150335_W));
        p.func_70690_d(new PotionEffect(MobEffects.field_76424_c, 1000000, 1, true, false));
        Game.title(p, "&cДинамит у тебя!", "&7ударь кого-нибудь");
        ModSounds.play(p, ModSounds.TRAP, 1f, 1.4f);
        tell("&c" + p.func_70005_c_() + " &7держит динамит");
        lastPass = ticks;
    }

    /** Passing: only the holder can transfer, and only to a player still in play. */
    @Override public void onHit(EntityPlayerMP attacker, EntityPlayerMP victim) {
        // Only the current holder can pass, and not within 10 ticks of the last pass, so two
        // players cannot trade the TNT back and forth on every hit.
        if (holder == null || !holder.equals(attacker.func_110124_au()) || ticks - lastPass < 10) return;
        Game.Result r = results.get(victim.func_110124_au());
        if (r == null || r.out || r.place != 0) return;
        give(victim);
        double dx = victim.field_70165_t - attacker.field_70165_t, dz = victim.field_70161_v - attacker.field_70161_v;
        // The distance is floored at 0.1 so that players on top of each other do not cause a
        // division by almost zero; the push is 0.6 along the horizontal direction away from the
        // attacker, plus a fixed upward 0.35.
        double n = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
        victim.field_70159_w += dx / n * 0.6;
        victim.field_70179_y += dz / n * 0.6;
        victim.field_70181_x = 0.35;
        victim.field_70133_I = true;
    }

    @Override public void tick() {
        ticks++;
        for (Game.Result r : results.values()) {
            if (r.place != 0 || r.out) continue;
            EntityPlayerMP p = here(r.id);
            if (p == null) continue;
            keepAlive(p);
            // Survival time becomes the score, so players who are eliminated later get a higher
            // score.
            r.score = ticks;
            if (p.field_70163_u < origin.func_177956_o() - 3) respawn(p, "Упал");
        }
        // The bomb
        if (holder != null && ticks >= boomAt) {
            EntityPlayerMP h = here(holder);
            if (h != null) {
                world.func_175739_a(EnumParticleTypes.EXPLOSION_LARGE, h.field_70165_t, h.field_70163_u + 1, h.field_70161_v, 3, 0.5, 0.5, 0.5, 0);
                ModSounds.playAt(world, h.field_70165_t, h.field_70163_u, h.field_70161_v, ModSounds.TRAP, 1f, 0.5f);
                h.func_184201_a(EntityEquipmentSlot.HEAD, ItemStack.field_190927_a);
                h.func_184589_d(MobEffects.field_76424_c);
                // holder is cleared and a new round is started in both branches; give() then has
                // no old holder to strip, because the stripping was already done here.
                out(holder, "взорвался");
                h.field_71135_a.func_147364_a(origin.func_177958_n() + 0.5, origin.func_177956_o() + 13, origin.func_177952_p() + 0.5, 0, 60);
            } else out(holder, "ушёл с динамитом");
            holder = null;
            newRound();
        }
        if (holder != null && ticks % 10 == 0) {
            int left = Math.max(0, boomAt - ticks);
            EntityPlayerMP h = here(holder);
            // Whole seconds are rounded up: 0–19 ticks left shows 1 s, so the bar never shows 0.
            bar("&cДинамит: &f" + (h == null ? "?" : h.func_70005_c_()) + " &8· &7" + (left / 20 + 1) + " с");
            // In the last 100 ticks (5 s) the beep gets higher as the fuse burns down, from about
            // 1.0 at 99 ticks left to 2.0 at zero.
            if (h != null && left < 100) ModSounds.play(h, ModSounds.GAME_COUNTDOWN, 0.6f, 2f - left / 100f);
        }
    }

    @Override public void cleanup() {
        for (EntityPlayerMP p : online()) {
            // Clears the head slot and the effect of every online player, because the game can end
            // while someone still holds the TNT.
            p.func_184201_a(EntityEquipmentSlot.HEAD, ItemStack.field_190927_a);
            p.func_184589_d(MobEffects.field_76424_c);
        }
        super.cleanup();
    }

    @Override public String status() { return "в игре " + active().size(); }
}
