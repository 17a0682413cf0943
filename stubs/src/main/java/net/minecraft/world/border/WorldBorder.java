// Stand-in for Minecraft 1.12.2's WorldBorder: only what the mod calls.
package net.minecraft.world.border;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.util.math.BlockPos;

/** A square border: centre, diameter (possibly moving to a target), damage and warning settings. */
public class WorldBorder {
    private final List<IBorderListener> listeners = new CopyOnWriteArrayList<>();
    private double centerX;
    private double centerZ;
    private double startSize = 6.0E7;
    private double endSize = 6.0E7;
    private long startTime = System.currentTimeMillis();
    private long endTime = startTime;
    private double damageBuffer = 5.0;
    private double damageAmount = 0.2;
    private int warningTime = 15;
    private int warningDistance = 5;

    public void func_177737_a(IBorderListener listener) {
        listeners.add(listener);
    }

    /** Forge: stops a listener. */
    public void removeListener(IBorderListener listener) {
        listeners.remove(listener);
    }

    public boolean func_177746_a(BlockPos pos) {
        return pos.func_177958_n() + 1 > func_177726_b() && pos.func_177958_n() < func_177728_d()
                && pos.func_177952_p() + 1 > func_177736_c() && pos.func_177952_p() < func_177733_e();
    }

    public double func_177731_f() {
        return centerX;
    }

    public double func_177721_g() {
        return centerZ;
    }

    public void func_177739_c(double x, double z) {
        centerX = x;
        centerZ = z;
        for (IBorderListener l : listeners) l.func_177693_a(this, x, z);
    }

    public double func_177726_b() {
        // The clamp is fixed at 29999984 here, where Minecraft clamps each edge to the border's
        // settable world size, which only starts at that value.
        return Math.max(centerX - func_177741_h() / 2.0, -2.9999984E7);
    }

    public double func_177728_d() {
        return Math.min(centerX + func_177741_h() / 2.0, 2.9999984E7);
    }

    public double func_177736_c() {
        return Math.max(centerZ - func_177741_h() / 2.0, -2.9999984E7);
    }

    public double func_177733_e() {
        return Math.min(centerZ + func_177741_h() / 2.0, 2.9999984E7);
    }

    /** The current diameter, part way along a moving border. */
    public double func_177741_h() {
        long now = System.currentTimeMillis();
        // A finished move just returns the target here, while Minecraft's border settles a
        // finished move by setting the size at once, which also tells the listeners.
        if (now >= endTime || endTime <= startTime) return endSize;
        double t = (double) (now - startTime) / (endTime - startTime);
        return startSize + (endSize - startSize) * t;
    }


    /** The target diameter. */
    public double func_177751_j() {
        return endSize;
    }

    /** Sets the diameter at once. */
    public void func_177750_a(double size) {
        startSize = size;
        endSize = size;
        endTime = System.currentTimeMillis();
        startTime = endTime;
        for (IBorderListener l : listeners) l.func_177694_a(this, size);
    }

    /** Moves the diameter from oldSize to newSize over time ms. */
    public void func_177738_a(double oldSize, double newSize, long time) {
        startSize = oldSize;
        endSize = newSize;
        startTime = System.currentTimeMillis();
        endTime = startTime + time;
        for (IBorderListener l : listeners) l.func_177692_a(this, oldSize, newSize, time);
    }

    public double func_177742_m() {
        return damageBuffer;
    }

    public void func_177724_b(double buffer) {
        damageBuffer = buffer;
        for (IBorderListener l : listeners) l.func_177695_c(this, buffer);
    }

    public double func_177727_n() {
        return damageAmount;
    }

    public void func_177744_c(double amount) {
        damageAmount = amount;
        for (IBorderListener l : listeners) l.func_177696_b(this, amount);
    }

    public int func_177740_p() {
        return warningTime;
    }

    public void func_177723_b(int time) {
        warningTime = time;
        for (IBorderListener l : listeners) l.func_177691_a(this, time);
    }

    public int func_177748_q() {
        return warningDistance;
    }

    public void func_177747_c(int distance) {
        warningDistance = distance;
        for (IBorderListener l : listeners) l.func_177690_b(this, distance);
    }

    @Override
    public String toString() {
        return "WorldBorder{center=" + centerX + "," + centerZ + ", size=" + func_177741_h() + "}";
    }
}
