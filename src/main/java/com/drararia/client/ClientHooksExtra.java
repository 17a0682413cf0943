/*
 * Client-side cache of the latest extra-state packet. onExtraState passes a Runnable to the
 * Minecraft client that swaps in the packet, stamps the time and bumps revision. history builds
 * rows from the current packet.
 */
package com.drararia.client;

import com.drararia.network.packet.PacketExtraState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Клиентский кэш доп-данных (банк, история). */
@SideOnly(Side.CLIENT)
public final class ClientHooksExtra {

    /**
     * Volatile so any thread reading it sees the latest packet reference. Until the first packet
     * arrives it holds the default built by initial().
     */
    public static volatile PacketExtraState state = initial();
    /**
     * Stays 0 until the first packet is applied.
     */
    public static volatile long receivedAt = 0L;
    /** Ревизия — растёт при каждой новой посылке. */
    public static int revision = 0;

    private ClientHooksExtra() {}

    private static PacketExtraState initial() {
        PacketExtraState s = new PacketExtraState();
        s.bankEnabled = true; // до первой посылки — банк включён
        return s;
    }

    public static void onExtraState(final PacketExtraState message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            @Override public void run() {
                state = message;
                receivedAt = System.currentTimeMillis();
                revision++;
            }
        });
    }

    /** Копия истории транзакций. */
    public static List<String[]> history() {
        // Reads the field once, so the loop works on one packet even if onExtraState replaces it
        // partway through.
        PacketExtraState s = state;
        List<String[]> out = new ArrayList<String[]>();
        // Each row holds the first and second values of a txTimeAmount entry as strings, plus the
        // txNotes entry at the same index.
        for (int i = 0; i < s.txTimeAmount.size(); i++) {
            out.add(new String[]{String.valueOf(s.txTimeAmount.get(i)[0]), String.valueOf(s.txTimeAmount.get(i)[1]), s.txNotes.get(i)});
        }
        return out;
    }
}
