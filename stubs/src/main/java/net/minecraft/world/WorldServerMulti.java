// Stand-in for Minecraft 1.12.2's WorldServerMulti: only what the mod calls.
package net.minecraft.world;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.border.IBorderListener;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.storage.DerivedWorldInfo;

/** A dimension other than the overworld: the overworld's info through DerivedWorldInfo, its border mirrored. */
public class WorldServerMulti extends WorldServer {
    private final WorldServer delegate;
    /** Copies the overworld border's size and centre into this world's border. */
    private final IBorderListener borderListener;

    /**
     * Vanilla's constructor also takes a save handler and a profiler, which this stub does
     * without.
     */
    public WorldServerMulti(MinecraftServer server, int dimension, WorldServer delegate) {
        super(server, new DerivedWorldInfo(delegate.func_72912_H()), dimension);
        this.delegate = delegate;
        WorldBorder own = func_175723_af();
        WorldBorder main = delegate.func_175723_af();
        own.func_177739_c(main.func_177731_f(), main.func_177721_g());
        own.func_177750_a(main.func_177741_h());
        this.borderListener = new IBorderListener() {
            @Override
            public void func_177694_a(WorldBorder border, double newSize) {
                func_175723_af().func_177750_a(newSize);
            }

            @Override
            public void func_177692_a(WorldBorder border, double oldSize, double newSize, long time) {
                func_175723_af().func_177738_a(oldSize, newSize, time);
            }

            @Override
            public void func_177693_a(WorldBorder border, double x, double z) {
                func_175723_af().func_177739_c(x, z);
            }

            @Override
            public void func_177691_a(WorldBorder border, int newTime) {
                func_175723_af().func_177723_b(newTime);
            }

            @Override
            public void func_177690_b(WorldBorder border, int newDistance) {
                func_175723_af().func_177747_c(newDistance);
            }

            @Override
            public void func_177696_b(WorldBorder border, double newAmount) {
                func_175723_af().func_177744_c(newAmount);
            }

            @Override
            public void func_177695_c(WorldBorder border, double newSize) {
                func_175723_af().func_177724_b(newSize);
            }
        };
        main.func_177737_a(borderListener);
    }

    /** Stops mirroring the overworld border (on unload). */
    public void unlinkBorder() {
        delegate.func_175723_af().removeListener(borderListener);
    }
}
