// Stand-in for Minecraft 1.12.2's PlayerInteractionManager: only what the mod calls.
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.PlayerCapabilities;
import net.minecraft.world.GameType;
import net.minecraft.world.World;

public class PlayerInteractionManager {
    /** World. */
    public World field_73092_a;
    /** Player. */
    public EntityPlayerMP field_73090_b;
    private GameType gameType = GameType.SURVIVAL;

    public PlayerInteractionManager(World world) {
        this.field_73092_a = world;
    }

    public GameType func_73081_b() {
        return gameType;
    }

    /** Sets the mode and the player's abilities that go with it. */
    public void func_73076_a(GameType type) {
        gameType = type;
        // Unlike Minecraft, nothing is sent to clients here, and a manager without a player only
        // stores the mode.
        if (field_73090_b == null) return;
        PlayerCapabilities c = field_73090_b.field_71075_bZ;
        boolean creative = type == GameType.CREATIVE;
        boolean spectator = type == GameType.SPECTATOR;
        c.field_75101_c = creative || spectator;
        c.field_75102_a = creative || spectator;
        c.field_75098_d = creative;
        c.field_75099_e = type != GameType.ADVENTURE && !spectator;
        if (!c.field_75101_c) c.field_75100_b = false;
        if (spectator) c.field_75100_b = true;
    }
}
