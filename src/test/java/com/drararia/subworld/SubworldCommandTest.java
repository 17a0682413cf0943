/*
 * Covers the /subworld admin command on one shared server: listing, info, enabling, teleports,
 * publishing templates to local worlds, access grants, GLITCH storage and deletion. Four subworlds
 * are built once before all tests through the world menu UI: Islands (void, one shared world),
 * Sky, Tower and Mine. The tests share them, so each works on its own subworld or undoes what it
 * changes, such as enabling Islands again or restoring a config value. Replies are matched in chat
 * and in UI packet text.
 */
package com.drararia.subworld;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drararia.Screens;
import com.drararia.TestServer;
import com.drararia.config.EcoConfig;
import com.drararia.util.PlayerUtil;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraftforge.common.DimensionManager;

/** /subworld list|info|menu|tp|publish|enable|disable|unlock|lock|expand|glitch|uploads|delete. */
public class SubworldCommandTest {

    private static TestServer s;
    private static Screens ui;

    @BeforeClass
    public static void start() throws Exception {
        // Admin and Bob join; Admin has the rights used for every /subworld and world-menu action
        // here.
        s = TestServer.startWithAdmin("subworld", "Admin", "Bob");
        ui = new Screens(s);
        // Islands is created with void generation and false for local worlds, so everyone plays in
        // one world there.
        String made = ui.createSubworld("Admin", "Islands", "void", false);
        assertTrue(made, made.contains("[Admin] [DraraRia] Подмир Islands создан (/world islands)."));
        // Sky: a local world per team, barrier radius 50 at the start.
        ui.run("Admin /world menu");
        ui.tab("Admin", "Создать подмир");
        ui.clickText("Admin", "Название", "Sky");
        // The value 1 switches on a local world for each team.
        ui.clickText("Admin", "Свой мир у каждой команды", "1");
        ui.clickText("Admin", "Барьер: начальный радиус", "50");
        ui.clickText("Admin", "Создать подмир");
        // Tower: a local world per team, for a publish after everyone has left.
        ui.createSubworld("Admin", "Tower", "void", true);
        // Tower is enabled at once so that Bob can enter it in the publish test.
        s.run("/subworld enable tower");
        // Mine: open to those with a Minecraft advancement.
        ui.run("Admin /world menu");
        ui.tab("Admin", "Создать подмир");
        ui.clickText("Admin", "Название", "Mine");
        ui.clickText("Admin", "Как попасть", "advancement");
        ui.clickText("Admin", "Достижение", "minecraft:story/mine_stone");
        ui.clickText("Admin", "Создать подмир");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void listInfoEnableAndEnter() {
        // Four subworlds are listed; Sky shows zero local worlds because nobody has entered it
        // yet.
        String list = s.run("/subworld list");
        assertTrue(list, list.contains("[server] [DraraRia] === Подмиры (4) ===\n"
                + "[server]  islands Islands — пустота, доступ всегда\n"
                + "[server]  sky Sky — обычный, доступ всегда, локальных миров: 0\n"));
        // A subworld with local worlds starts switched off.
        String closed = s.run("Bob /world sky");
        assertTrue(closed, closed.contains("[Bob] [DraraRia] Подмир «Sky» закрыт."));
        String on = s.run("/subworld enable sky");
        assertTrue(on, on.contains("[server] [DraraRia] Подмир sky включён."));
        String enter = s.run("Bob /world sky");
        // Entering gives Bob his local world, named Мир 1, and shows the subworld title.
        assertTrue(enter, enter.contains("[Bob] Мир 1\n[Bob] Sky\n"));
        String info = s.run("/subworld info sky");
        assertTrue(info, info.contains("[server] [DraraRia] Sky (sky) включён\n[server]  Тип: обычный доступ: всегда\n"));
        // The dimension number varies, so it is matched by pattern; the barrier is still the start
        // radius of 50.
        assertTrue(info, info.matches("(?s).*\\[server\\]  измерение \\d+ instance Bob — Мир 1 барьер 50\n.*"));
        // Expanding Bob's barrier by 32 gives 50 + 32 = 82.
        String expand = s.run("/subworld expand sky Bob 32");
        assertTrue(expand, expand.contains("[server] [DraraRia] Барьер: 82"));
        // Admin has never entered Sky, so there is no local world to expand.
        String noWorld = s.run("/subworld expand sky Admin");
        assertTrue(noWorld, noWorld.contains("[server] [DraraRia] У игрока нет локального мира в этом подмире."));
        String off = s.run("/subworld disable islands");
        assertTrue(off, off.contains("[server] [DraraRia] Подмир islands выключен."));
        String shut = s.run("Bob /world islands");
        assertTrue(shut, shut.contains("[Bob] [DraraRia] Подмир «Islands» закрыт."));
        // Islands is enabled again for the other tests.
        s.run("/subworld enable islands");
        String unknown = s.run("/subworld info mars");
        assertTrue(unknown, unknown.contains("[server] [DraraRia] Подмир mars не найден."));
        // From a player the command opens a UI instead: one subworld's menu, or the list as the
        // Миры window.
        String menu = s.run("Admin /subworld menu sky");
        assertTrue(menu, menu.contains("[Admin] <- PacketUi {close=false") && menu.contains("title:\"Sky\""));
        String player = s.run("Bob /subworld list");
        assertTrue(player, player.contains("[Bob] <- PacketUi {close=false") && player.contains("title:\"Миры\""));
    }

    /** A subworld opened by an advancement lets a player in once /advancement has granted it. */
    @Test
    public void advancementOpensASubworld() {
        // Before the grant, the reply names the advancement by its translation key.
        String shut = s.run("Bob /world mine");
        assertTrue(shut, shut.contains("[Bob] [DraraRia] Нужно достижение: advancements.story.mine_stone.title"));
        String grant = s.run("/advancement grant Bob only minecraft:story/mine_stone");
        assertTrue(grant, grant.contains("[server] Granted the advancement minecraft:story/mine_stone to Bob"));
        String enter = s.run("Bob /world mine");
        assertTrue(enter, enter.contains("[Bob] Mine\n"));
    }

    /**
     * A publish too big to copy at once waits until everyone has left the template and it has unloaded; a player's
     * item frame in their own world, unloaded meanwhile, is still there when they come back.
     */
    @Test
    public void bigPublishAfterTheTemplateUnloadedKeepsAPlayersItemFrame() {
        // A sync size of 0 makes every publish count as too big to copy at once; finally restores
        // the old value because the config is shared.
        int sync = EcoConfig.subworldsPublishSyncMb;
        EcoConfig.subworldsPublishSyncMb = 0;
        try {
            s.run("Bob /world tower");
            // Bob's own Tower world is where the item frame is summoned.
            int own = PlayerUtil.online("Bob").field_71093_bK;
            assertTrue(s.run("/summon minecraft:item_frame 5 70 5 " + own).contains("[server] Object successfully summoned"));
            // Admin stands in the template and one block is changed, so there is something to
            // publish and the template is occupied.
            s.run("Admin /subworld tp tower", "/setblock 70 70 3 minecraft:stone " + SubworldRegistry.find("tower", "template").dim);
            String busy = s.run("/subworld publish tower");
            // While anyone is in the template, the publish is refused and asks everyone to leave.
            assertTrue(busy, busy.contains("Выйдите из шаблона все и нажмите ещё раз через минуту."));
            // Both players leave for the overworld, and the wait exceeds the Forge unload delay,
            // so the worlds unload.
            s.run("Admin /world overworld", "Bob /world overworld", "wait " + (DimensionManager.UNLOAD_DELAY + 20));
            // Bob's world must be unloaded, which is the case where his item frame could be lost.
            assertTrue(DimensionManager.getWorld(own) == null);
            String done = s.run("/subworld publish tower");
            // Up to 20 further waits of 5, adding each reply to done until the finished message
            // appears.
            for (int i = 0; i < 20 && !done.contains("опубликована"); i++) done += s.run("wait 5");
            assertTrue(done, done.contains("[server] [DraraRia] Подмир tower: опубликована версия 1 ("));
            s.run("Bob /world tower");
            boolean frame = false;
            // Item frames are EntityHanging, so any hanging entity in Bob's reloaded world proves
            // the frame came back.
            for (Entity e : DimensionManager.getWorld(own).field_72996_f) frame |= e instanceof EntityHanging;
            assertTrue(frame);
        } finally {
            EcoConfig.subworldsPublishSyncMb = sync;
        }
    }

    /** Publishing copies only region files changed since the last publish. */
    @Test
    public void publishOnlyChanges() {
        // Islands has no local worlds, so publishing has nothing to do.
        String shared = s.run("/subworld publish islands");
        assertTrue(shared, shared.contains("[server] [DraraRia] У подмира нет локальных миров — все и так играют в одном мире, публиковать нечего."));
        String tp = s.run("Admin /subworld tp sky");
        assertTrue(tp, tp.contains("[Admin] шаблон (правка админов)\n[Admin] Sky\n"));
        int tpl = SubworldRegistry.find("sky", "template").dim;
        s.run("/setblock 3 70 3 minecraft:stone " + tpl);
        String first = s.run("/subworld publish sky");
        // Only one region file changed: the one holding 3 70 3.
        assertTrue(first, first.contains("[server] [DraraRia] Опубликована версия 1 (1 файлов регионов, "));
        String same = s.run("/subworld publish sky");
        // With no changes, a second publish makes no new version.
        assertTrue(same, same.contains("[server] [DraraRia] В шаблоне нет изменений с прошлой публикации."));
        // x 40 lies in the same 512-block region as x 3, so again only one file is counted.
        s.run("/setblock 40 70 3 minecraft:stone " + tpl);
        String second = s.run("/subworld publish sky");
        assertTrue(second, second.contains("[server] [DraraRia] Опубликована версия 2 (1 файлов регионов, "));
        // New template chunks are populated: chunk 5,5 goes to base/ once it and its west, north and north-west ones are.
        s.run("/setblock 70 70 70 minecraft:stone " + tpl, "/setblock 86 70 70 minecraft:stone " + tpl,
                "/setblock 70 70 86 minecraft:stone " + tpl, "/setblock 86 70 86 minecraft:stone " + tpl, "wait 2");
        // Blocks at 70 and 86 fall in chunks 4 and 5 on each axis (16 blocks per chunk), so chunk
        // 5,5 and its west, north and north-west neighbours all exist before base/ is checked.
        assertTrue(LayerRegions.exists(TemplateBase.dir("sky"), 5, 5));
    }

    @Test
    public void unlockLockAndGlitch() {
        // Unlock grants Bob access to islands; a second lock then finds no grant, and an unknown
        // player or a missing argument gets an error.
        String unlock = s.run("/subworld unlock islands Bob");
        assertTrue(unlock, unlock.contains("[server] [DraraRia] Доступ в islands открыт игроку Bob"));
        String lock = s.run("/subworld lock islands Bob");
        assertTrue(lock, lock.contains("[server] [DraraRia] Доступ закрыт."));
        String again = s.run("/subworld lock islands Bob");
        assertTrue(again, again.contains("[server] [DraraRia] У игрока не было открытого доступа."));
        String nobody = s.run("/subworld unlock islands Zed");
        assertTrue(nobody, nobody.contains("[server] [DraraRia] Игрок Zed не найден."));
        String usage = s.run("/subworld lock islands");
        assertTrue(usage, usage.contains("[server] [DraraRia] Использование: /subworld lock <подмир> <игрок>"));

        // Admin's hand is empty, so nothing is given; the stack of 3 diamonds given next counts as
        // 1 stored item.
        String empty = s.run("Admin /subworld glitch give Bob");
        assertTrue(empty, empty.contains("[Admin] [DraraRia] Возьми предмет в руку."));
        s.run("/give Admin minecraft:diamond 3");
        String give = s.run("Admin /subworld glitch give Bob");
        assertTrue(give, give.contains("[Admin] [DraraRia] Предмет положен в хранилище ГЛИТЧ игрока Bob"));
        String count = s.run("/subworld glitch list Bob");
        assertTrue(count, count.contains("[server] [DraraRia] В хранилище ГЛИТЧ игрока Bob: 1 предметов."));
    }

    @Test
    public void uploadsAndDelete() {
        String up = s.run("/subworld uploads");
        // The uploads folder path varies between runs; the count is 0 because nothing was
        // uploaded.
        assertTrue(up, up.matches("(?s).*\\[server\\] \\[DraraRia\\] Свои миры в .*drararia_uploads \\(0\\)\n.*"));
        ui.createSubworld("Admin", "Gone", "flat", false);
        // A delete without confirm only asks; with confirm the subworld is removed.
        String ask = s.run("/subworld delete gone");
        assertTrue(ask, ask.contains("[server] [DraraRia] Это сотрёт все миры подмира. Подтверди: /subworld delete gone confirm"));
        String del = s.run("/subworld delete gone confirm");
        assertTrue(del, del.contains("[server] [DraraRia] Подмир gone удалён."));
        String after = s.run("/subworld info gone");
        assertTrue(after, after.contains("[server] [DraraRia] Подмир gone не найден."));
        // Its folder is wiped at once, so the name is free again.
        String reuse = ui.createSubworld("Admin", "Gone", "flat", false);
        // Creating Gone again succeeds under the same name.
        assertTrue(reuse, reuse.contains("[Admin] [DraraRia] Подмир Gone создан (/world gone)."));
        // An unknown subcommand gets the usage line that lists every subcommand.
        String bad = s.run("/subworld frob");
        assertTrue(bad, bad.contains("[server] [DraraRia] Использование: /subworld [list|info|menu|tp|publish|enable|disable|unlock|lock|expand|glitch|uploads|delete]"));
    }
}
