/*
 * Tests roles on one shared server, with Alice as admin and Bob and Carl as players. It covers
 * creating roles by command and by screen, a role that lets its holders use /zone, a timed grant
 * with its chat prefix, map teleport for the vip role, and a role barrier block. Screens are
 * driven by sending PacketUiAction messages to the window number read from the last PacketUi. Each
 * action on that window raises the revision by one. The roles the tests create are deleted after
 * all tests.
 */
package com.drararia.role;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /role, the roles screen, commands opened by a role (CommandGate), the chat tag, /xtp and the role barrier. */
public class RoleTest {

    private static TestServer s;

    @BeforeClass
    public static void up() throws Exception {
        s = TestServer.startWithAdmin("role", "Alice", "Bob", "Carl");
    }

    @AfterClass
    public static void down() throws Exception {
        // builder and moder are the roles these tests create, so they are deleted before the
        // server stops.
        s.run("/role delete builder", "/role delete moder");
        s.stop();
    }

    private static int window(String out) {
        // Takes the window number from the last PacketUi sent to Alice, because the greedy (?s).*
        // before it skips earlier windows. If nothing matches, replaceAll returns the whole output
        // and parseInt throws.
        return Integer.parseInt(out.replaceAll("(?s).*\\[Alice\\] <- PacketUi \\{close=false, window=(\\d+).*", "$1"));
    }

    @Test
    public void roleOpensCommandAndTag() {
        has(s.run("Bob /role create x"), "[Bob] [DraraRia] Управлять ролями может только админ. Свои роли: /role\n");
        has(s.run("/role create builder Строитель"), "[server] [DraraRia] Роль создана: Строитель (builder)\n");
        // A second create with the same id fails with the shared message for a taken or invalid
        // id.
        has(s.run("/role create builder"), "[server] [DraraRia] Не получилось: id занят или содержит не только латиницу/цифры/_ (до 32 символов).\n");
        // The & colour code is dropped in the echo. The stored prefix later shows as [B] before
        // Bob's name in chat.
        has(s.run("/role set builder prefix &a[B]"), "[server] [DraraRia] Роль Строитель: prefix = [B]\n");
        has(s.run("/role cmd builder add zone"), "[server]  Игроки с этой ролью смогут выполнять /zone без OP.\n");
        has(s.run("Bob /zone list"), "[Bob] You do not have permission to use this command.\n");
        // The 1h term puts an end date into the grant message and into Bob's /role list, so only
        // the start of each is matched.
        String out = s.run("/role give Bob builder 1h");
        has(out, "[Bob] <- PacketRoles {ids=[builder], titles=[&fСтроитель]}\n");
        has(out, "[Bob] [DraraRia] Тебе выдана роль Строитель до ");
        has(s.run("Bob /role"), "[Bob]  Строитель до ");
        has(s.run("Bob /zone list"), "[Bob] [DraraRia] === Защищённые зоны (0) ===\n");
        has(s.run("Alice chat hi"), "[Bob] <Alice> hi\n");
        // Alice holds no role, so her line has no prefix, while Bob's line carries [B].
        has(s.run("Bob chat hello"), "[Alice] [B] <Bob> hello\n");
        has(s.run("/role info builder"), "[server]  Игроки (1): Bob\n");
        has(s.run("/role take Bob builder"), "[server] [DraraRia] Роль builder снята с Bob\n");
        // Taking the role a second time reports that Bob no longer has it.
        has(s.run("/role take Bob builder"), "[server] [DraraRia] У игрока Bob нет роли builder\n");
        has(s.run("Bob /zone list"), "[Bob] You do not have permission to use this command.\n");
        has(s.run("/role give Nobody builder"), "[server] [DraraRia] Игрок Nobody не найден (должен хотя бы раз зайти на сервер).\n");
        // The term must be a number with an optional d, h or m, as the examples show, so 5x is
        // refused.
        has(s.run("/role give Bob builder 5x"), "[server] [DraraRia] Не понял срок 5x. Примеры: 30 (дней), 30d, 12h, 90m\n");
    }

    @Test
    public void screenCreatesRole() {
        String out = s.run("Alice /role menu");
        int win = window(out);
        has(out, "{label:\"Новая роль\",icon:{id:\"minecraft:nether_star\",Count:1b,Damage:0s},color:2,id:\"4\"}");
        has(s.run("Alice send PacketUiAction window=" + win + " revision=1 id=4"),
                "{t:\"fld\",label:\"id роли\",desc:\"Например vip, moder, builder. Его пишут в командах /role give\",val:\"\",kind:\"text\",max:32,id:\"5\",ph:\"vip\"}");
        // The id is lowercased before it is checked, so Bad-id is reported as bad-id and fails on
        // the hyphen.
        has(s.run("Alice send PacketUiAction window=" + win + " revision=2 id=5 value=Bad-id"),
                "toast:\"id «bad-id»: только латиница, цифры и _, до 32 символов.\",toastErr:1b");
        s.run("Alice send PacketUiAction window=" + win + " revision=3 id=5 value=moder",
                "Alice send PacketUiAction window=" + win + " revision=4 id=6 value=Модератор");
        // Revisions run 1 to 5 in order, one for each action on this window.
        has(s.run("Alice send PacketUiAction window=" + win + " revision=5 id=7"), "toast:\"Роль создана: Модератор. Настрой, что она даёт.\"");
        has(s.run("/role list"), "[server]  Модератор (moder) игроков: 0\n");
    }

    @Test
    public void mapTeleportByRole() {
        has(s.run("Carl /xtp 100 70 100"), "[Carl] You do not have permission to use this command.\n");
        s.run("/role give Carl vip");
        has(s.run("Carl /xtp 100 70 100"), "[Carl] ➜ 100 70 100\n");
        // A second /xtp right after the first hits a waiting time, so only the start of the
        // message is matched.
        has(s.run("Carl /xtp 0 70 0"), "[Carl] Телепорт по карте: подожди ");
        // Chunk 6, 6 confirms Carl stands at 100 70 100, because 100 / 16 rounds down to 6.
        has(s.run("Carl /claim info"), "[Carl] [DraraRia] Чанк 6, 6 свободен.\n");
        // The vanilla /tp is let through for the role, but only on oneself.
        has(s.run("Carl /tp Alice 1 64 1"), "[Carl] You do not have permission to use this command.\n");
        has(s.run("Alice /xtp 5 64 5"), "[Alice] ➜ 5 64 5\n");
    }

    @Test
    public void roleBarrier() {
        // Two barrier blocks stacked at x 16 cover Bob's full height. He starts at x 15.5, in
        // chunk 0.
        s.run("/setblock 16 64 0 drararia:role_barrier", "/setblock 16 65 0 drararia:role_barrier", "/tp Bob 15.5 64 0.5");
        // With no role chosen, his move to x 16 is stopped and he stays in chunk 0.
        has(s.run("Bob move 16 64 0", "Bob /claim info"), "[Bob] [DraraRia] Чанк 0, 0 свободен.\n");
        String out = s.run("Alice use 16 64 0");
        int win = window(out);
        has(out, "{t:\"note\",text:\"Ни одна роль не выбрана — барьер пока никого не пускает.\",color:4},{t:\"tog\",label:\"§6VIP\",desc:\"§8vip\",val:0b,dis:0b,id:\"1\"}");
        has(s.run("Alice send PacketUiAction window=" + win + " revision=1 id=1 value=1"), "{t:\"h\",text:\"Роли\",right:\"1 выбрано\"}");
        has(s.run("Alice send PacketUiAction window=" + win + " revision=2 id=2"), "toast:\"Настройки применены к барьерам: 1\"");
        has(s.run("Bob move 16 64 0", "Bob /claim info"), "[Bob] [DraraRia] Чанк 0, 0 свободен.\n");
        s.run("/role give Bob vip");
        // With vip he passes the barrier and stands in chunk 1, because 16 / 16 = 1.
        has(s.run("Bob move 16 64 0", "Bob /claim info"), "[Bob] [DraraRia] Чанк 1, 0 свободен.\n");
        // vip is taken back so that Bob holds no role for the other tests.
        s.run("/role take Bob vip");
    }
}
