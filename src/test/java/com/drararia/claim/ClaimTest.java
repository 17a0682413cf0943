package com.drararia.claim;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;
import com.drararia.extra.ExtraConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /claim here|remove|info, the claim map screen with its trust list, and protection of claimed chunks. */
public class ClaimTest {

    /**
     * One server serves every test, so each test claims its own chunks and frees them again before
     * it ends.
     */
    private static TestServer s;

    @BeforeClass
    public static void up() throws Exception {
        s = TestServer.start("claim");
        // A hit lands right after a login or teleport (the config file, which the mod rereads, says so too).
        ExtraConfig.arrivalProtectSeconds = 0;
        // The static value and the config file are both set, because the mod rereads the file and
        // would otherwise take its value back.
        s.run("/ecoadmin config set worlds arrival_protect_seconds 0");
        s.join("Alice", "Bob");
    }

    @AfterClass
    public static void down() throws Exception {
        // Puts back 5 in the file and in the static, so later runs start from that value.
        s.run("/ecoadmin config set worlds arrival_protect_seconds 5");
        ExtraConfig.arrivalProtectSeconds = 5;
        s.stop();
    }

    @Test
    public void commandsAndProtection() {
        // Block 40 lies in chunk 2 (40 / 16 = 2, and chunk 2 spans blocks 32..47), so Bob stands
        // in chunk 2, 2. Alice waits well outside it.
        s.run("/tp Bob 40 65 40", "/tp Alice 0 65 0", "wait 11");
        has(s.run("Bob /claim info"), "[Bob] [DraraRia] Чанк 2, 2 свободен.\n");
        has(s.run("Bob /claim here"), "[Bob] [DraraRia] Чанк 2, 2 теперь твой.\n");
        // Walking in and out of a claim is announced.
        has(s.run("/tp Alice 41 65 41", "wait 11"), "[Alice] Территория Bob\n");
        has(s.run("/tp Alice 0 65 0", "wait 11"), "[Alice] Свободная земля\n");
        // Alice stays inside Bob's chunk for the refusals below.
        s.run("/tp Alice 41 65 41");
        has(s.run("Bob /claim here"), "[Bob] [DraraRia] Этот чанк уже твой.\n");
        has(s.run("Alice /claim here"), "[Alice] [DraraRia] Чанк уже занят: Bob\n");
        has(s.run("Alice /claim remove"), "[Alice] [DraraRia] Это не твой чанк.\n");
        has(s.run("Alice /claim info"), "[Alice] [DraraRia] Чанк 2, 2: Bob (доверенные: никто)\n");
        // The stone is set first so that a refused break leaves it in place, and testforblock then
        // finds it.
        String out = s.run("/setblock 41 64 41 minecraft:stone", "Alice break 41 64 41", "/testforblock 41 64 41 minecraft:stone");
        has(out, "[Alice] Это территория Bob.\n");
        has(out, "[server] Successfully found the block at 41,64,41.\n");
        // Emptying the bucket on 41 64 41 would fill the block above it. Finding air at 41 65 41
        // shows the water was kept out.
        has(s.run("/give Alice minecraft:water_bucket", "Alice bucket 41 64 41", "/testforblock 41 65 41 minecraft:air"),
                "[server] Successfully found the block at 41,65,41.\n");
        // A blast at the claim's edge breaks only the block outside it.
        out = s.run("/setblock 47 64 41 minecraft:stone", "/setblock 48 64 41 minecraft:stone", "explode 47 64 41 2", "/testforblock 47 64 41 minecraft:stone",
                "/testforblock 48 64 41 minecraft:air");
        // Block 47 is the last one of chunk 2, so the claim keeps its stone.
        has(out, "[server] Successfully found the block at 47,64,41.\n");
        // Block 48 is the first one of chunk 3, which nobody owns, so the blast clears it.
        has(out, "[server] Successfully found the block at 48,64,41.\n");
        has(s.run("Bob /claim remove"), "[Bob] [DraraRia] Чанк освобождён.\n");
        has(s.run("Bob /claim remove"), "[Bob] [DraraRia] Чанк и так свободен.\n");
        // From the server console, /claim gets the permission refusal.
        has(s.run("/claim"), "[server] You do not have permission to use this command.\n");
    }

    /** With PvP off in his claims, nobody is hurt by a player's hit there; outside the hit lands. */
    @Test
    public void pvpOffInClaims() {
        // z 136 is chunk 8. That keeps this claim apart from chunk rows 2 and 4 used by the other
        // tests.
        s.run("/tp Bob 40 65 136", "/tp Alice 41 65 136", "Bob /claim here");
        Screens ui = new Screens(s);
        ui.run("Bob /claim");
        ui.tab("Bob", "Что можно всем");
        // The value "0" turns the PvP switch off.
        ui.clickText("Bob", "PvP на моей территории", "0");
        // If no health packet is sent, the hit did no damage inside the claim.
        assertFalse(s.run("Bob attack Alice").contains("SPacketUpdateHealth"));
        // z 200 is chunk 12, outside Bob's claim, so the hit lands there.
        has(s.run("/tp Alice 41 65 200", "Bob attack Alice"), "[Alice] <- SPacketUpdateHealth {health=");
        s.run("Bob /claim remove");
    }

    @Test
    public void screenClaimsAndTrusts() {
        s.run("/tp Bob 40 65 72", "/tp Alice 56 65 72");
        String out = s.run("Bob /claim");
        int win = Integer.parseInt(out.replaceAll("(?s).*\\[Bob\\] <- PacketUi \\{close=false, window=(\\d+).*", "$1"));
        // "0 / 16" holds only if the other tests have released their chunks.
        has(out, "title:\"Приваты\",sub:\"0 / 16 чанков\"");
        // The map is 11 wide, 9 high, ids from 5: Bob's chunk (2,4) is id 54, the one east of it (3,4) id 55.
        has(out, "tag:{display:{Name:\"§fЧанк 3, 4\"}}},sel:0b,tip:[\"§7свободен\",\"§8блоки 48..63, 64..79\"],id:\"55\"");
        // The revision goes up by one with every action sent to this window: 1, 2, 3 and so on.
        out = s.run("Bob send PacketUiAction window=" + win + " revision=1 id=55");
        has(out, "sub:\"1 / 16 чанков\"");
        has(out, "toast:\"Чанк 3, 4 занят!\"");
        // button=1 asks to free chunk 2, 4. Bob never claimed it, so the reply is an error toast.
        has(s.run("Bob send PacketUiAction window=" + win + " revision=2 id=54 button=1"), "toast:\"Чанк и так свободен.\",toastErr:1b");

        // Alice at 56, 72 is in chunk 3, 4 (blocks 48..63, 64..79), which Bob has just claimed.
        out = s.run("/setblock 56 64 72 minecraft:stone", "Alice break 56 64 72", "/testforblock 56 64 72 minecraft:stone");
        has(out, "[Alice] Это территория Bob.\n");
        s.run("Bob send PacketUiAction window=" + win + " revision=3 id=1");
        // The next actions put a player's name into element 5. An unknown name is refused, and
        // nothing changes.
        has(s.run("Bob send PacketUiAction window=" + win + " revision=4 id=5 value=Nobody"), "toast:\"Не знаю игрока «Nobody».\",toastErr:1b");
        has(s.run("Bob send PacketUiAction window=" + win + " revision=5 id=5 value=Alice"), "toast:\"Alice теперь может строить у тебя.\"");
        has(s.run("Alice break 56 64 72", "/testforblock 56 64 72 minecraft:air"), "[server] Successfully found the block at 56,64,72.\n");
        has(s.run("Alice /claim info"), "[Alice] [DraraRia] Чанк 3, 4: Bob (доверенные: Alice)\n");

        // «Освободить все» gives back half of what each chunk cost (the price is read at start: set it here).
        long price = ExtraConfig.claimChunkPrice;
        ExtraConfig.claimChunkPrice = 100;
        try {
            // Bob gets 100 and pays 100 for chunk 12, 12. Half of it comes back on release, which
            // leaves the $50 checked below.
            s.run("/eco give Bob 100", "/tp Bob 200 65 200", "Bob /claim here");
            Screens ui = new Screens(s);
            ui.run("Bob /claim");
            has(ui.click("Bob", "Освободить все"), "toast:\"Освобождено чанков: 2\"");
            has(s.run("Bob /eco balance"), "[Bob] [DraraRia] Твой баланс: $50\n");
        } finally {
            // Puts the price back even when an assertion fails, so tests that run later see the
            // old price.
            ExtraConfig.claimChunkPrice = price;
        }
    }
}
