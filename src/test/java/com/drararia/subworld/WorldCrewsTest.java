/*
 * Exercises the team and guest commands of /world against Sky, a subworld where Bob gets a local
 * world named "Мир 1" as soon as he enters it during setup. One test builds a team around Bob,
 * checks that the team survives a server restart, then has Carol leave and runs the refusals for
 * kick, disband, deny, accept and an unknown player. The other invites Carol as a guest, checks
 * that she may enter but not build, and puts her out again. Each test ends with Carol neither on
 * Bob's team nor his guest, so they do not depend on each other's order.
 */
package com.drararia.subworld;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drararia.Screens;
import com.drararia.TestServer;

/** /world add|accept|deny|kick|leaveteam|disband|team and guests: invite|uninvite|guests|visit. */
public class WorldCrewsTest {

    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        s = TestServer.startWithAdmin("crews", "Admin", "Bob", "Carol");
        // Sky is created through the menu screens and enabled before anyone enters; Bob's entry
        // creates the local world both tests use.
        new Screens(s).createSubworld("Admin", "Sky", "normal", true);
        s.run("/subworld enable sky");
        s.run("Bob /world sky");
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    /** A team shares its local worlds, is kept over a restart, and a member who leaves is put out. */
    @Test
    public void teamSharesWorlds() throws Exception {
        String add = s.run("Bob /world add Carol");
        assertTrue(add, add.contains("[Carol] [DraraRia] Bob зовёт тебя в свою команду: общие локальные миры подмиров.")
                && add.contains("[Bob] [DraraRia] Приглашение отправлено: Carol."));
        String accept = s.run("Carol /world accept");
        assertTrue(accept, accept.contains("[Bob] [DraraRia] Carol теперь в твоей команде.")
                && accept.contains("[Carol] [DraraRia] Ты в команде! Её локальные миры — меню миров → «Команда»."));
        String enter = s.run("Carol /world sky");
        // The title and subtitle are shown in reverse order, and the title is the team's local
        // world "Мир 1", which shows that Carol entered Bob's world rather than one of her own.
        assertTrue(enter, enter.contains("[Carol] Мир 1\n[Carol] Sky\n"));

        // The team must come back from disk: only Bob and Carol rejoin after the restart, and
        // Admin is not needed afterwards.
        s.stop();
        s.restart();
        s.run("join Bob", "join Carol");
        String team = s.run("Bob /world team");
        assertTrue(team, team.contains("[Bob] [DraraRia] Твоя команда: Bob\n[Bob]  Участники: Bob, Carol\n"));

        // Carol is still standing in the team world she entered above, so leaving the team also
        // puts her out of it.
        String leave = s.run("Carol /world leaveteam");
        assertTrue(leave, leave.contains("[Bob] [DraraRia] Carol ушёл из твоей команды.")
                && leave.contains("[Carol] [DraraRia] Ты больше не участник этого локального мира.")
                && leave.contains("[Carol] [DraraRia] Ты вышел из команды."));
        // With Carol gone Bob is left alone, so kick finds no such member and disband reports that
        // he has no team.
        String kick = s.run("Bob /world kick Carol");
        assertTrue(kick, kick.contains("[Bob] [DraraRia] Carol не в твоей команде."));
        String disband = s.run("Bob /world disband");
        assertTrue(disband, disband.contains("[Bob] [DraraRia] Ты не собирал команду."));
        // A deny must clear the pending invite, which the second accept below proves by finding
        // none.
        s.run("Bob /world add Carol");
        String deny = s.run("Carol /world deny");
        assertTrue(deny, deny.contains("[Bob] [DraraRia] Carol отказался вступать в команду.")
                && deny.contains("[Carol] [DraraRia] Приглашение отклонено."));
        String none = s.run("Carol /world accept");
        assertTrue(none, none.contains("[Carol] [DraraRia] Приглашений нет."));
        // Zed never joined this server, and players are looked up among those who have joined at
        // least once.
        String stranger = s.run("Bob /world add Zed");
        assertTrue(stranger, stranger.contains("[Bob] [DraraRia] Игрок Zed не найден (он должен хотя бы раз зайти на сервер)."));
    }

    /** A guest enters one world by invitation, may not build there, and is put out when uninvited. */
    @Test
    public void guestsVisitOneWorld() {
        // Invite and guests act on the local world the caller stands in, which is why Bob enters
        // it first and Carol, standing outside hers, is told to enter her own.
        s.run("Bob /world sky");
        String invite = s.run("Bob /world invite Carol");
        assertTrue(invite, invite.contains("[Carol] [DraraRia] Bob зовёт тебя в гости в мир «Мир 1» (Sky).")
                && invite.contains("[Bob] [DraraRia] Гость приглашён: Carol (только смотреть). Он войдёт так: /world visit Bob"));
        String guests = s.run("Bob /world guests");
        assertTrue(guests, guests.contains("[Bob] [DraraRia] Гости мира «Мир 1»:\n[Bob]  Carol — только смотрит\n"));
        String unknown = s.run("Carol /world visit Zed");
        assertTrue(unknown, unknown.contains("[Carol] [DraraRia] Игрок Zed не звал тебя в гости."));
        String visit = s.run("Carol /world visit Bob");
        assertTrue(visit, visit.contains("[Carol] Мир 1\n[Carol] Sky\n"));
        String build = s.run("Carol break 0 64 0");
        assertTrue(build, build.contains("[Carol] Ты в гостях: строить здесь нельзя."));
        // Emptying a bucket is checked apart from breaking blocks, and it too must be refused to a
        // guest.
        String bucket = s.run("/give Carol minecraft:water_bucket", "wait 61", "Carol bucket 0 64 0");
        assertTrue(bucket, bucket.contains("[Carol] Ты в гостях: строить здесь нельзя."));
        // Carol is in Bob's world only as a guest, not as a member of its team, so she may not
        // invite.
        String notHere = s.run("Carol /world invite Bob");
        assertTrue(notHere, notHere.contains("[Carol] [DraraRia] Это не твой мир — звать гостей могут только участники его команды."));
        String out = s.run("Bob /world uninvite Carol");
        assertTrue(out, out.contains("[Carol] [DraraRia] Тебя больше не ждут в этом мире.")
                && out.contains("[Bob] [DraraRia] Carol больше не гость этого мира."));
        String again = s.run("Carol /world visit Bob");
        assertTrue(again, again.contains("[Carol] [DraraRia] Игрок Bob не звал тебя в гости."));
        String away = s.run("Carol /world guests");
        assertTrue(away, away.contains("[Carol] [DraraRia] Встань в свой локальный мир"));
    }
}
