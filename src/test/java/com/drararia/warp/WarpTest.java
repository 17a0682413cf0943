package com.drararia.warp;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.Screens;
import com.drararia.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /warp set|setserver|del|list|<name>, the warp screen (open + price), the delayed jump and its fee. */
public class WarpTest {

    private static TestServer s;

    @BeforeClass
    public static void up() throws Exception {
        s = TestServer.start("warp");
        // Three players: every stand-in player has the same address and auth allows 3 accounts per address.
        s.join("Carol", "Bob", "Dan");
        s.run("/eco give Bob 500", "/eco give Dan 500");
    }

    @AfterClass
    public static void down() throws Exception {
        s.stop();
    }

    @Test
    public void warps() {
        // One test calling both steps keeps their order fixed, since JUnit does not order test
        // methods.
        setListDelete();
        paidJumpAfterDelay();
    }

    private void setListDelete() {
        s.run("/tp Carol 100 65 100");
        has(s.run("Carol /warp set shop"), "[Carol] [DraraRia] Варп «shop» поставлен.\n");
        // Warp names are case-insensitive, so SHOP clashes with shop.
        has(s.run("Carol /warp set SHOP"), "[Carol] [DraraRia] Варп «shop» уже есть.\n");
        has(s.run("Carol /warp set a.b"), "[Carol] [DraraRia] Название: буквы, цифры, _ и -, до 32 символов.\n");
        has(s.run("Carol /warp setserver spawn"), "[Carol] [DraraRia] Варпы сервера ставят только админы.\n");
        has(s.run("Carol /warp list"), "[Carol] [DraraRia] Варпы: shop\n");
        // A closed personal warp is hidden from others, as if it did not exist.
        has(s.run("Bob /warp shop"), "[Bob] [DraraRia] Варпа «shop» нет. /warp — меню\n");
        has(s.run("Bob /warp del shop"), "[Bob] [DraraRia] Нет такого твоего варпа.\n");
        has(s.run("Carol /warp del shop"), "[Carol] [DraraRia] Варп удалён.\n");
        // The console is refused /warp list.
        has(s.run("/warp list"), "[server] You do not have permission to use this command.\n");
    }

    private void paidJumpAfterDelay() {
        s.run("/tp Carol 40 65 40", "Carol /warp set home");
        String out = s.run("Carol /warp");
        int win = Screens.window(out, "Carol");
        // A fresh warp is closed and has 0 jumps. Its ⚙ button has id 5.
        has(out, "title:\"§ehome\",lines:[\"§8overworld · 40 65 40 · Carol · переходов: 0\"],chips:[{text:\"закрытый\",color:0}],"
                + "btns:[{label:\"Перейти\",color:2,id:\"3\"},{label:\"⚙\",color:0,id:\"5\"");
        has(s.run("Carol send PacketUiAction window=" + win + " revision=1 id=5"), "{t:\"tog\",label:\"Виден всем\",desc:\"Иначе — только тебе и твоей команде\",val:0b,dis:0b,id:\"7\"},"
                + "{t:\"fld\",label:\"Цена перехода\",desc:\"Уходит тебе\",val:\"0\",kind:\"money\",max:256,id:\"8\"}");
        // Each applied click raises the revision by one, so these go as 2 and 3. They open the
        // warp to everyone at a price of 50.
        s.run("Carol send PacketUiAction window=" + win + " revision=2 id=7 value=1",
                "Carol send PacketUiAction window=" + win + " revision=3 id=8 value=50", "/tp Carol 0 65 300");

        // Dan leaves during the delay and Bob moves (both refunded, not moved); then Bob stays and jumps.
        s.run("/tp Bob 0 64 0", "/tp Dan 0 64 0");
        out = s.run("Bob /warp home", "Dan /warp home", "leave Dan", "/tp Bob 5 64 0", "wait 65");
        has(out, "[Bob] Телепорт на «home» через 3 с — не двигайся\n");
        has(out, "[Bob] Телепорт отменён — ты сдвинулся.\n");
        // Bob is back at 500 and Carol still at 0, so both cancelled jumps were refunded in full.
        has(s.run("Bob /eco balance"), "[Bob] [DraraRia] Твой баланс: $500\n");
        has(s.run("Carol /eco balance"), "[Carol] [DraraRia] Твой баланс: $0\n");
        has(s.run("Bob /warp home", "wait 65"), "[Bob] Варп: home\n");
        // Right after the jump Bob takes no damage (he logged in more than 5 s ago); Carol, who did not jump, does.
        String hits = s.run("Carol attack Bob", "Bob attack Carol");
        has(hits, "[Carol] <- SPacketUpdateHealth {health=19.0");
        assertFalse(hits, hits.contains("[Bob] <- SPacketUpdateHealth"));
        // Bob stands in chunk 2, 2, since 40 >> 4 = 2, which shows he arrived at home (40 65 40).
        has(s.run("Bob /claim info"), "[Bob] [DraraRia] Чанк 2, 2 свободен.\n");
        // A second jump right after the first is held by a cooldown.
        has(s.run("Bob /warp home"), "[Bob] Подожди ещё 5 с.\n");
        // One paid jump: Bob 500 - 50 = 450, and the fee goes to Carol as owner.
        has(s.run("Bob /eco balance"), "[Bob] [DraraRia] Твой баланс: $450\n");
        has(s.run("Carol /eco balance"), "[Carol] [DraraRia] Твой баланс: $50\n");
        has(s.run("join Dan", "Dan /eco balance"), "[Dan] [DraraRia] Твой баланс: $500\n");
        // Dan is still in chunk 0, 0, so leaving during the delay did not move him.
        has(s.run("Dan /claim info"), "[Dan] [DraraRia] Чанк 0, 0 свободен.\n");
    }
}
