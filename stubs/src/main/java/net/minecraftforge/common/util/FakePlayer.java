// Stand-in for Forge 1.12.2's FakePlayer: only what the mod calls.
package net.minecraftforge.common.util;

import net.minecraft.entity.player.EntityPlayerMP;

public class FakePlayer extends EntityPlayerMP {
}
