/*
 * Tests timed rewards by editing the saved players.json and extras.json while the server is
 * stopped, then reading the results after a restart. The first test sets a 1-minute $77 playtime
 * reward and a vip rank at 10 hours. It then gives every saved player 10 h of playtime, 58 s of
 * reward progress, a 2-day daily streak claimed yesterday and a salary timer 2 s short, so one
 * wait brings both payouts. Each test starts and stops its own server.
 */
package com.drararia.economy;

import static com.drararia.TestServer.hasLines;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Playtime reward, daily streak, playtime rank, role salary, the money source log (extras.json), /rank,
 * /who, /ecoadmin rewards|economy|moneytest.
 */
public class RewardsTest {

    /**
     * Returns an empty object when the file is absent, so the loop below simply has nothing to
     * change.
     */
    private static JsonObject read(File f) throws Exception {
        return f.exists() ? new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject() : new JsonObject();
    }

    /** Seconds to the next salary, as /rank shows them. */
    private static long salaryLeft(String rank) {
        // Parses N мин M сек from /rank output, so 29 мин 58 сек gives 29 × 60 + 58 = 1798.
        Matcher m = Pattern.compile("следующая через (\\d+) мин (\\d+) сек").matcher(rank);
        assertTrue(rank, m.find());
        return Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2));
    }

    @Test
    public void timedRewardsRankAndSalary() throws Exception {
        TestServer s = TestServer.start("rewards");
        try {
            s.join("Alice");
            hasLines(s.run("/ecoadmin rewards playtime minutes 1", "/ecoadmin rewards playtime money 77",
                    "/ecoadmin config set roles playtime_ranks 10=vip"),
                    "[server] [DraraRia] Готово: rewards.playtime_minutes = 1",
                    "[server] [DraraRia] Готово: roles.playtime_ranks = 10=vip");
            s.stop();
            // Alice has played 10 hours, is 2 s short of a playtime reward and of her salary, claimed yesterday.
            File data = new File(s.dir, "world/drararia");
            JsonObject players = read(new File(data, "players.json"));
            JsonObject extras = new JsonObject();
            // Day count since the epoch, in UTC. today − 1 marks the daily as claimed yesterday,
            // so the streak continues.
            long today = System.currentTimeMillis() / 86_400_000L;
            for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                JsonObject p = e.getValue().getAsJsonObject();
                // 36 000 000 ms is 10 h, which meets the 10=vip playtime rank.
                p.addProperty("playtimeMillis", 36_000_000L);
                // 58 000 of the 60 000 ms that a 1-minute reward needs.
                p.addProperty("rewardProgressMillis", 58_000L);
                p.addProperty("lastDailyDay", today - 1);
                p.addProperty("dailyStreak", 2);
                JsonObject x = new JsonObject();
                // 30 minutes less 2 s is 1 798 000 ms, so the salary falls due 2 s after login.
                x.addProperty("salaryMs", 30 * 60_000L - 2_000L);
                // extras.json is rebuilt with only salaryMs under each player's key.
                extras.add(e.getKey(), x);
            }
            Files.write(new File(data, "players.json").toPath(), new Gson().toJson(players).getBytes(StandardCharsets.UTF_8));
            Files.write(new File(data, "extras.json").toPath(), new Gson().toJson(extras).getBytes(StandardCharsets.UTF_8));
            s.restart();

            hasLines(s.run("join Alice", "Alice /login secret123"),
                    "[server] [DraraRia] Alice получает звание VIP за 10 ч 0 мин в игре!");
            // VIP's reward multiplier (1.5) raises the playtime and daily rewards, not the salary.
            hasLines(s.run("wait 60"), "[Alice] Зарплата (VIP): +$50", "[Alice] [DraraRia] Награда за игру: $116");
            // The streak goes from 2 to 3, giving (250 + 2 × 50) × 1.5 = 525. The balance is 50 +
            // 116 + 525 = 691, and 116 is 77 × 1.5 = 115.5 rounded.
            hasLines(s.run("Alice /eco daily", "Alice /eco balance"),
                    "[Alice] [DraraRia] Ежедневная награда: $525 (серия: 3)",
                    "[Alice] [DraraRia] Твой баланс: $691");
            hasLines(s.run("Alice /rank"), "[Alice] === Alice ===", "[Alice] Роли: VIP", "[Alice] Следующее звание: нет");
            // Salary time of a session that changes nothing else in extras.json is kept over a stop.
            s.stop();
            s.restart();
            s.run("join Alice", "Alice /login secret123");
            // wait 100 lets the salary timer run before the remaining time is read.
            long left = salaryLeft(s.run("wait 100", "Alice /rank"));
            s.stop();
            s.restart();
            s.run("join Alice", "Alice /login secret123");
            String after = s.run("Alice /rank");
            // The check uses <= because a few seconds pass between the stop and the rejoin.
            assertTrue(left + " s before the stop: " + after, salaryLeft(after) <= left);
            // Resets the settings this test changed.
            s.run("/ecoadmin config reset rewards playtime_minutes", "/ecoadmin config reset rewards playtime_amount",
                    "/ecoadmin config reset roles playtime_ranks");
        } finally {
            s.stop();
        }
        // Read after the finally block's stop, once the last save has written extras.json.
        String log = new String(Files.readAllBytes(new File(s.dir, "world/drararia/extras.json").toPath()), StandardCharsets.UTF_8);
        // Matches the exact pretty-printed layout of the money log entries and the ranks list.
        assertTrue(log, log.contains("\"amount\": 50,\n        \"note\": \"Зарплата: VIP\""));
        assertTrue(log, log.contains("\"amount\": 116,\n        \"note\": \"Награда за игру\""));
        assertTrue(log, log.contains("\"ranks\": [\n      \"vip\"\n    ]"));
    }

    @Test
    public void adminCommandsAndWho() throws Exception {
        TestServer s = TestServer.start("rewards-admin");
        try {
            s.join("Alice", "Bob");
            // Alice is op for the admin commands. Bob is sent to dimension -1, which /who lists as
            // nether. The two diamonds become the daily item.
            s.run("/op Alice", "/tp Bob 0 64 0 -1", "/give Alice minecraft:diamond 2");
            // item add takes the diamonds Alice holds. reset lets her claim again, and abc is
            // refused as an afk value.
            hasLines(s.run("Alice /ecoadmin rewards daily item add", "Alice /eco daily", "/ecoadmin rewards reset Alice",
                    "Alice /eco daily", "/ecoadmin rewards daily item clear", "/ecoadmin rewards afk abc"),
                    "[Alice] [DraraRia] Добавлено в предметы ежедневной награды: item.diamond.name x2",
                    "[Alice] [DraraRia] Ежедневная награда, предметы: item.diamond.name x2",
                    "[server] [DraraRia] Игрок Alice снова может забрать ежедневную награду.",
                    "[Alice] [DraraRia] Ежедневная награда: $250 (серия: 1)",
                    "[server] [DraraRia] Предметы ежедневной награды очищены.",
                    "[server] [DraraRia] Некорректное значение: abc");
            hasLines(s.run("/ecoadmin rewards"), "[server]  Ежедневка: вкл → $250 + за день серии $50 (до 7 дн.) + предметы: —");
            // moneytest adds and then removes 1 and checks that the balance comes back. The $500
            // total is Alice's two dailies of $250.
            hasLines(s.run("Alice /ecoadmin moneytest", "/ecoadmin economy", "Bob /ecoadmin economy"),
                    "[Alice] [DraraRia] === Проверка денег (internal) ===",
                    "[Alice]  Было: $500 → +1 → $501 → -1 → $500",
                    "[Alice]  OK: деньги прибавляются и списываются правильно.",
                    "[server]  Всего в обороте: $500",
                    "[server]  1. Alice - $500",
                    "[Bob] You do not have permission to use this command.");
            // Bob's /who marks his own world with » and counts the worlds not shown in full.
            hasLines(s.run("Bob /who", "/who", "Bob /rank Alice"),
                    "[Bob] » nether (1): Bob", "[Bob] overworld: 1",
                    "[server] overworld (1): Alice",
                    "[Bob] === Bob ===");
        } finally {
            s.stop();
        }
    }
}
