package com.drararia.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The economy provider chosen by integration.economy_provider — the internal one when FTB is
 * absent, a foreign economy bridged by reflection (ReflectiveEconomy) — and /ecoadmin ftbscan.
 */
public class EconomyProvidersTest {

    /** Another mod's economy: static get/add/set by player UUID. */
    public static final class Bank {
        static final Map<UUID, Long> MONEY = new HashMap<>();

        public static long getMoney(UUID player) {
            return MONEY.getOrDefault(player, 0L);
        }

        public static void addMoney(UUID player, long amount) {
            MONEY.put(player, getMoney(player) + amount);
        }

        public static void setMoney(UUID player, long amount) {
            MONEY.put(player, amount);
        }
    }

    /** An economy whose "add" in fact overwrites the balance. */
    public static final class OverwritingBank {
        static final Map<UUID, Long> MONEY = new HashMap<>();

        public static long getMoney(UUID player) {
            return MONEY.getOrDefault(player, 0L);
        }

        public static void addMoney(UUID player, long amount) {
            MONEY.put(player, amount);
        }

        public static void setMoney(UUID player, long amount) {
            MONEY.put(player, amount);
        }
    }

    /** An economy whose writes fail. */
    public static final class LockedBank {
        public static long getMoney(UUID player) {
            return 0L;
        }

        public static void addMoney(UUID player, long amount) {
            throw new IllegalStateException("locked");
        }

        public static void setMoney(UUID player, long amount) {
            throw new IllegalStateException("locked");
        }
    }

    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start("economy-providers");
        server.join("Alice");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.run("/ecoadmin config reset integration economy_provider",
                "/ecoadmin config reset integration custom_class");
        server.stop();
    }

    @Test
    public void withoutFtbTheInternalEconomyRunsAndFtbscanFindsNothing() {
        String info = server.run("/ecoadmin info");
        assertTrue(info, info.contains("[server]  Экономика: internal (офлайн-выплаты: напрямую)"));
        assertTrue(info, info.contains("[server]  FTB: money=false, quests=false (мост квестов: нет)"));
        String scan = server.run("/ecoadmin ftbscan");
        assertTrue(scan, scan.contains("[server] Моды экономики не найдены (искал ftbmoney и всё, где в id есть money/econom/cash)."));
        assertTrue(scan, scan.contains("[server] [DraraRia] Тот же список продублирован в лог сервера."));
        // Asked for FTB Money by name, the mod stays on its own economy when FTB Money is absent.
        server.run("/ecoadmin config set integration economy_provider ftbmoney");
        assertTrue(server.run("/ecoadmin info").contains("[server]  Экономика: internal"));
        server.run("/ecoadmin config set integration economy_provider auto");
    }

    @Test
    public void customProviderBridgesAForeignEconomy() {
        server.run("/ecoadmin config set integration custom_class " + Bank.class.getName(),
                "/ecoadmin config set integration economy_provider custom");
        String info = server.run("/ecoadmin info");
        assertTrue(info, info.contains("[server]  Экономика: " + Bank.class.getName() + " (офлайн-выплаты: напрямую)"));
        assertTrue(info, info.contains("[server]  Начисление: addMoney(+сумма), результат проверяется"));
        server.run("/eco give Alice 120");
        assertEquals(120L, Bank.getMoney(ALICE));
        assertTrue(server.run("Alice /eco balance").contains("[Alice] [DraraRia] Твой баланс: $120"));

        // An "add" that overwrites is caught by reading back; the bridge then writes get + amount.
        server.run("/ecoadmin config set integration custom_class " + OverwritingBank.class.getName());
        server.run("/eco give Alice 100", "/eco give Alice 50");
        assertEquals(150L, OverwritingBank.getMoney(ALICE));
        String safe = server.run("/ecoadmin info");
        assertTrue(safe, safe.contains("[server]  Экономика: " + OverwritingBank.class.getName() + " (безопасный режим)"));

        // A failed top-up is kept as pending money rather than lost.
        server.run("/ecoadmin config set integration custom_class " + LockedBank.class.getName(), "/eco give Alice 40");
        assertTrue(server.run("Alice /eco pending").contains("[Alice] [DraraRia] Отложено к выдаче: $40"));

        // A class that is not there leaves the internal economy in charge.
        server.run("/ecoadmin config set integration custom_class com.example.NoSuchBank");
        assertTrue(server.run("/ecoadmin info").contains("[server]  Экономика: internal"));
        server.run("/ecoadmin config set integration economy_provider auto");
    }
}
