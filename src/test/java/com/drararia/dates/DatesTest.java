/*
 * Tests admin-defined special dates and player birthdays on one server with admin Alice and
 * players Bob and Carl. The first test adds a date for today through the dates screen, so Bob's
 * rejoin triggers its gift. The second sets Carl's birth date to today 20 years ago, so saving it
 * gives the birthday gift at once. Both rely on TODAY being the server's current date.
 */
package com.drararia.dates;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Special dates (/ecoadmin dates, the dates screen) with their gift on login, and /birthday. */
public class DatesTest {

    private static final LocalDate TODAY = LocalDate.now();
    private static TestServer s;

    @BeforeClass
    public static void up() throws Exception {
        s = TestServer.startWithAdmin("dates", "Alice", "Bob", "Carl");
    }

    @AfterClass
    public static void down() throws Exception {
        // Turns off again the birthday input that birthday() enables.
        s.run("/ecoadmin config set dates birthdays_enabled false");
        s.stop();
    }

    @Test
    public void specialDateGiftOncePerYear() {
        // Today's dd.MM, such as 09.05, is the form the screen's date field asks for.
        String dm = TODAY.format(DateTimeFormatter.ofPattern("dd.MM"));
        String out = s.run("Alice /ecoadmin dates");
        // Pulls the window number out of the last PacketUi sent to Alice. The greedy (?s).* skips
        // to the final match, and replaceAll leaves only the captured digits. The action below
        // must name that window.
        int win = Integer.parseInt(out.replaceAll("(?s).*\\[Alice\\] <- PacketUi \\{close=false, window=(\\d+).*", "$1"));
        has(out, "{t:\"fld\",label:\"Новая дата\",desc:\"«дд.мм Название», например «09.05 День Победы»\",val:\"\",kind:\"text\",max:64,id:\"4\",ph:\"31.12 Новый год\"}");
        // Field id 4 is the Новая дата text field. The date is listed afterwards as «День теста»,
        // so each \s reaches the field as a space.
        s.run("Alice send PacketUiAction window=" + win + " revision=1 id=4 value=" + dm + "\\sДень\\sтеста");
        // The new date gets id d1 and holds 0 coins until money is set.
        has(s.run("/ecoadmin dates"), "[server]  d1 " + dm + " «День теста» монет: 0\n");
        // 31.02 is refused because no such day exists.
        has(s.run("/ecoadmin dates add 31.02 Плохая"), "[server] [DraraRia] Не понял дату (дд.мм).\n");
        has(s.run("/ecoadmin dates money d1 250"), "[server] [DraraRia] Готово: d1 монет 250\n");
        has(s.run("/ecoadmin dates money d9 250"), "[server] [DraraRia] Нет такой даты.\n");

        // Bob's rejoin triggers the gift for today's date, and Alice is told of it.
        out = s.run("leave Bob", "join Bob");
        has(out, "[Bob] [DraraRia] День теста! Подарок: $250\n");
        has(out, "[Alice] [DraraRia] Bob получает подарок: День теста\n");
        // A second rejoin on the same day gives nothing, because the gift comes once per year per
        // player.
        assertFalse(s.run("leave Bob", "join Bob").contains("Подарок"));
        has(s.run("Bob /eco balance"), "[Bob] [DraraRia] Твой баланс: $250\n");

        has(s.run("/ecoadmin dates toggle d1"), "[server] [DraraRia] Готово: d1 монет 250 (выкл)\n");
        // With d1 switched off, Carl, who has not had the gift, still gets none.
        assertFalse(s.run("leave Carl", "join Carl").contains("Подарок"));
        has(s.run("/ecoadmin dates remove d1"), "[server] [DraraRia] Удалено.\n");
        has(s.run("/ecoadmin dates remove d1"), "[server] [DraraRia] Нет такой даты.\n");
    }

    @Test
    public void birthday() {
        // Exactly 20 years before today, so today is the birthday and the age shown is 20.
        String born = TODAY.minusYears(20).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        has(s.run("Carl /birthday"), "[Carl] [DraraRia] Ввод дня рождения на сервере выключен.\n");
        s.run("/ecoadmin config set dates birthdays_enabled true");
        has(s.run("Carl /birthday"), "[Carl] [DraraRia] Укажи свой день рождения: /birthday дд.мм.гггг (например /birthday 15.03.2008).\n");
        has(s.run("Carl /birthday 99.99.2000"), "[Carl] [DraraRia] Не понял дату 99.99.2000. Формат: дд.мм.гггг, например 15.03.2008.\n");
        // A birth date in next year is refused the same way as an unreadable one.
        has(s.run("Carl /birthday 01.01." + (TODAY.getYear() + 1)), "[Carl] [DraraRia] Не понял дату 01.01." + (TODAY.getYear() + 1));

        // Confirmed in its screen; today is the day, so the gift comes at once.
        String out = s.run("Carl /birthday " + born);
        // Same window extraction as in the dates test, here for Carl's confirm screen.
        int win = Integer.parseInt(out.replaceAll("(?s).*\\[Carl\\] <- PacketUi \\{close=false, window=(\\d+).*", "$1"));
        has(out, "foot:[{label:\"Отмена\",color:0,id:\"0\"},{label:\"Сохранить\",color:2,id:\"1\"}]");
        // id 1 is the Сохранить button from the footer checked above.
        out = s.run("Carl send PacketUiAction window=" + win + " revision=1 id=1");
        has(out, "[Carl] [DraraRia] 🎂 С днём рождения, Carl! Подарок: $1 000\n");
        has(out, "[Alice] [DraraRia] Сегодня день рождения у Carl!\n");
        has(s.run("Carl /birthday"), "(полных лет: 20)\n");
        // Once saved, the player can no longer change the date. Only the admin set and clear
        // commands can.
        has(s.run("Carl /birthday 01.01.2000"), "Изменить может только админ.\n");
        assertFalse(s.run("leave Carl", "join Carl").contains("С днём рождения"));

        has(s.run("/birthday info Carl"), "(полных лет: 20)\n");
        // Age 20 passes the >=18 filter and fails the <=12 one below.
        has(s.run("/birthday check Carl >=18"), "[server] [DraraRia] Проверка возраста Carl: 20 лет, фильтр «от 18 лет» — проходит\n");
        has(s.run("/birthday check Carl <=12"), "[server] [DraraRia] Проверка возраста Carl: 20 лет, фильтр «до 12 лет включительно» — не проходит\n");
        has(s.run("/birthday check Carl abc"), "[server] [DraraRia] Не понял фильтр. Примеры: 18, >=16, <=12, 14-17\n");
        has(s.run("/birthday list"), "(сегодня)\n");
        has(s.run("/birthday clear Carl"), "[server] [DraraRia] День рождения Carl удалён — игрок может ввести заново.\n");
        // After clear, any age check fails because no birthday is stored.
        has(s.run("/birthday check Carl 18"), "[server] [DraraRia] Проверка возраста: у Carl день рождения не указан — не проходит.\n");
        has(s.run("/birthday set Carl 01.01.2000"), "[server] [DraraRia] День рождения Carl: 1 января 2000\n");
        has(s.run("/birthday set Nobody 01.01.2000"), "[server] [DraraRia] Игрок не найден.\n");
    }
}
