// Stand-in for Minecraft 1.12.2's DamageSource: only what the mod calls.
package net.minecraft.util;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

public class DamageSource {
    public static final DamageSource field_76377_j = new DamageSource("generic").func_76348_h();
    public static final DamageSource field_76380_i = new DamageSource("outOfWorld").func_76348_h().func_76359_i();

    public final String field_76373_n;
    private boolean bypassesArmor;
    private boolean canHarmInCreative;
    private Entity trueSource;
    private Entity immediateSource;

    public DamageSource(String damageType) {
        this.field_76373_n = damageType;
    }

    /** Damage dealt by a player's own hit. */
    public static DamageSource func_76365_a(EntityPlayer player) {
        // This gives a plain DamageSource, while Minecraft returns an EntityDamageSource, so
        // instanceof checks differ.
        DamageSource s = new DamageSource("player");
        s.trueSource = player;
        s.immediateSource = player;
        return s;
    }

    /** Damage from an entity (immediate, e.g. an arrow) caused by another (true, e.g. its shooter). */
    public static DamageSource causeIndirect(String type, Entity immediate, Entity trueSource) {
        DamageSource s = new DamageSource(type);
        s.immediateSource = immediate;
        s.trueSource = trueSource;
        return s;
    }

    /** The entity that really caused the damage (the shooter for projectiles); null for none. */
    public Entity func_76346_g() {
        return trueSource;
    }

    public Entity func_76364_f() {
        return immediateSource;
    }

    public DamageSource func_76348_h() {
        bypassesArmor = true;
        return this;
    }

    public DamageSource func_76359_i() {
        canHarmInCreative = true;
        return this;
    }

    public boolean func_76363_c() {
        return bypassesArmor;
    }

    /** True for damage that also hits creative players (the void). */
    public boolean func_76357_e() {
        return canHarmInCreative;
    }

    public String func_76355_l() {
        return field_76373_n;
    }
}
