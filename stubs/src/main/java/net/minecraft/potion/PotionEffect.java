// Stand-in for Minecraft 1.12.2's PotionEffect: only what the mod calls.
package net.minecraft.potion;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;

public class PotionEffect {
    private final Potion potion;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean showParticles;

    public PotionEffect(Potion potion) {
        this(potion, 0, 0);
    }

    public PotionEffect(Potion potion, int duration) {
        this(potion, duration, 0);
    }

    public PotionEffect(Potion potion, int duration, int amplifier) {
        this(potion, duration, amplifier, false, true);
    }

    public PotionEffect(Potion potion, int duration, int amplifier, boolean ambient, boolean showParticles) {
        this.potion = potion;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
    }

    public PotionEffect(PotionEffect other) {
        this(other.potion, other.duration, other.amplifier, other.ambient, other.showParticles);
    }

    public Potion func_188419_a() {
        return potion;
    }

    public int func_76459_b() {
        return duration;
    }

    public int func_76458_c() {
        return amplifier;
    }

    public boolean func_82720_e() {
        return ambient;
    }

    public boolean func_188418_e() {
        return showParticles;
    }

    /** The potion's translation key. */
    public String func_76453_d() {
        return potion.func_76393_a();
    }

    /** A stronger or longer effect of the same potion replaces this one's values. */
    public boolean func_76452_a(PotionEffect other) {
        // Unlike Minecraft, the ambient and particle flags here change only together with a
        // stronger or longer effect, and a weaker effect leaves all four values as they were.
        if (other.amplifier > amplifier || other.amplifier == amplifier && other.duration > duration) {
            amplifier = other.amplifier;
            duration = other.duration;
            ambient = other.ambient;
            showParticles = other.showParticles;
            return true;
        }
        return false;
    }

    public NBTTagCompound func_82719_a(NBTTagCompound nbt) {
        nbt.func_74774_a("Id", (byte) Potion.func_188409_a(potion));
        nbt.func_74774_a("Amplifier", (byte) amplifier);
        nbt.func_74768_a("Duration", duration);
        nbt.func_74757_a("Ambient", ambient);
        nbt.func_74757_a("ShowParticles", showParticles);
        return nbt;
    }

    @Nullable
    public static PotionEffect func_82722_b(NBTTagCompound nbt) {
        Potion p = Potion.func_188412_a(nbt.func_74771_c("Id") & 0xFF);
        if (p == null) return null;
        boolean particles = !nbt.func_74764_b("ShowParticles") || nbt.func_74767_n("ShowParticles");
        return new PotionEffect(p, nbt.func_74762_e("Duration"), nbt.func_74771_c("Amplifier"),
                nbt.func_74767_n("Ambient"), particles);
    }

    @Override
    public String toString() {
        // The " x N" level part is always printed here, even at amplifier 0, where Minecraft
        // leaves it out.
        return potion.func_76393_a() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
