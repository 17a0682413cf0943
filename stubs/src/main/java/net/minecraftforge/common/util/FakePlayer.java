// Stand-in for Forge 1.12.2's FakePlayer: only what the mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;

/** A player that machines act as: no connection, no chat, no commands. */
public class FakePlayer extends EntityPlayerMP {
    /**
     * Forge's is also invulnerable and never ticks.
     */
    public FakePlayer(WorldServer world, GameProfile profile) {
        super(world.func_73046_m(), world, profile, new PlayerInteractionManager(world));
        this.field_71135_a = null;
    }

    @Override
    public void func_145747_a(ITextComponent component) {
    }

    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return false;
    }
}
