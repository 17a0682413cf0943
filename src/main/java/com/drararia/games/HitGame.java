package com.drararia.games;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Игра, которая сама реагирует на удар одного игрока по другому.
 */
public interface HitGame {

    /** Игрок ударил другого игрока. */
    void onHit(EntityPlayerMP attacker, EntityPlayerMP target);
}
