/*
 * Cutscene editor screen for admins only, as Perms.isAdmin decides. It shows one of four views,
 * chosen by the fields cut, point and end: the list of all cutscenes, one scene's point list with
 * its settings, the editor for a single point, or the editor for the actions run at the end.
 * Button callbacks only change those fields or the Cutscene data, and the next build draws
 * whatever view the fields now select. Every change to a Cutscene is followed by
 * CutsceneManager.save. One StepsEditor.State is shared by both action editors and by the modal
 * check.
 */
package com.drararia.cutscene;

import com.drararia.dev.StepsEditor;
import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Редактор катсцены: точки камеры, настройки и действия. */
public class CutsceneScreen extends UiScreen {

    /**
     * Each pair is a tick count, kept as a string to serve as the select option key, and its
     * label. At 20 ticks per second, "100" is 5 seconds.
     */
    private static final String[][] TIMES = {{"20","1 сек"},{"40","2 сек"},{"60","3 сек"},{"100","5 сек"},
        {"160","8 сек"},{"240","12 сек"},{"400","20 сек"}};
    private static final String[][] HOLDS = {{"0","не стоять"},{"20","1 сек"},{"40","2 сек"},
        {"60","3 сек"},{"100","5 сек"}};

    @Nullable private String cut;       // редактируемая сцена (null — список)
    private int point = -1;             // -1 — список точек, иначе экран точки
    private boolean end;                // экран действий в конце
    /**
     * This state is shared by the end-action editor, each point's action editor and
     * StepsEditor.modal, so at most one of these uses it at a time.
     */
    private final StepsEditor.State steps = new StepsEditor.State();

    public CutsceneScreen(EntityPlayerMP player, @Nullable String cut) {
        super(player);
        this.cut = cut;
    }

    @Override
    protected boolean canView() { return Perms.isAdmin(player); }

    /**
     * Converts ticks to seconds at 20 per second, with one decimal. Locale.ROOT keeps the decimal
     * point a dot, so 30 ticks gives "1.5 с".
     */
    private static String sec(int ticks) {
        return String.format(Locale.ROOT, "%.1f с", ticks / 20.0);
    }

    @Override
    protected void build(Ui ui) {
        // When StepsEditor.modal reports that it drew something, the rest of the screen is skipped
        // for this build.
        if (StepsEditor.modal(ui, player, steps)) return;
        Cutscene c = cut == null ? null : CutsceneManager.get(cut);
        // A scene that no longer resolves, for example after it was deleted, clears cut so that
        // later builds also land on the list.
        if (c == null) {
            cut = null;
            list(ui);
            return;
        }

        // Back climbs one level: from the point or end-action view it goes to the point list, and
        // from the point list it goes to the cutscene list.
        ui.back(() -> {
            if (point >= 0 || end) {
                point = -1;
                end = false;
            } else cut = null;
        });
        ui.title("Катсцена " + c.id)
            .subtitle("&7" + c.points.size() + " точек · " + sec(c.length()))
            .icon(new ItemStack(Items.field_151061_bv));
        ui.sideButton("Проиграть", new ItemStack(Items.field_151061_bv), 2, () -> {
            // The screen is closed before the scene starts to play.
            close();
            CutsceneManager.play(player, c, null);
        });

        if (end) {
            StepsEditor.build(ui, steps, "Действия в конце", c.endSteps, CutsceneManager::save);
            return;
        }
        // An index beyond the current point count falls back to the list instead of letting get
        // throw.
        if (point < 0 || point >= c.points.size()) {
            pointsList(ui, c);
        } else {
            pointEditor(ui, c, c.points.get(point));
        }
    }

    private void list(Ui ui) {
        ui.title("Катсцены").icon(new ItemStack(Items.field_151061_bv));
        ui.text("&7Полёт камеры по точкам с текстом на экране и действиями: заставка при входе, "
            + "показ новой локации, финал квеста.");
        for (Cutscene c : CutsceneManager.all()) {
            ui.row(new ItemStack(Items.field_151061_bv), "&f" + c.id)
                .line("&7" + c.points.size() + " точек · " + sec(c.length()))
                .onClick(() -> cut = c.id)
                .button("✎", 1, () -> cut = c.id)
                .button("▶", 2, () -> {
                    close();
                    CutsceneManager.play(player, c, null);
                });
        }
        // The id typed here is limited to 32 characters. The cut field takes the id of the scene
        // that create returns.
        ui.field("Новая катсцена", "id — Enter", "", v -> {
            Cutscene c = CutsceneManager.create(player, v);
            cut = c.id;
        }).placeholder("intro").max(32);
    }

    private void pointsList(Ui ui, Cutscene c) {
        ui.text(c.skippable
            ? "&7Встань туда, где должна быть камера, посмотри куда нужно и нажми «+ точка здесь». "
                + "Камера пролетит по точкам по порядку. Игрок во время катсцены не двигается, "
                + "Shift — пропустить."
            : "&7Встань туда, где должна быть камера, посмотри куда нужно и нажми «+ точка здесь». "
                + "Камера пролетит по точкам по порядку. Игрок во время катсцены не двигается.");

        ui.header("Точки камеры", c.points.size() + "");
        for (int i = 0; i < c.points.size(); i++) {
            final int idx = i;
            Cutscene.Point p = c.points.get(i);
            // The first point is labelled "старт" and its ticks are not shown, which matches
            // pointEditor offering no flight time for index 0. The split with limit -1 keeps only
            // the title part: "Вход|Глава 1" shows as "Вход".
            ui.row(new ItemStack(i == 0 ? Items.field_151061_bv : Items.field_151079_bi),
                    "&f" + (i + 1) + ". " + (p.text.isEmpty() ? "&7без текста"
                        : p.text.split("\\|", -1)[0]))
                .line("&7" + (i == 0 ? "старт" : "полёт " + sec(p.ticks))
                    + (p.hold > 0 ? ", стоит " + sec(p.hold) : "")
                    + (p.steps.isEmpty() ? "" : " · действий: " + p.steps.size()))
                .line("&8" + String.format(Locale.ROOT, "%.1f %.1f %.1f · %.0f° %.0f°",
                    p.x, p.y, p.z, p.yaw, p.pitch))
                .onClick(() -> point = idx)
                .button("✎", 1, () -> point = idx)
                .button("⌖", 0, () -> player.field_71135_a.func_147364_a(
                    p.x, p.y - 1.62, p.z, p.yaw, p.pitch))
                .tip("Встать в точку")
                .button("✕", 3, () -> {
                    // The index was captured when this row was built, so it removes the point that
                    // this row showed.
                    c.points.remove(idx);
                    CutsceneManager.save();
                });
        }
        ui.buttons()
            .add("+ точка здесь", 2, () -> {
                Cutscene.Point p = CutsceneManager.here(player);
                // Only the first point added to an empty scene sets the dimension; later points
                // leave it unchanged.
                if (c.points.isEmpty()) c.dim = player.field_71093_bK; // первая точка задаёт измерение
                c.points.add(p);
                CutsceneManager.save();
                toast("Точка " + c.points.size() + " добавлена.");
            })
            .add("Действия в конце", 1, () -> end = true);

        ui.header("Настройки");
        ui.toggle("Плавная кривая", "Камера летит дугой через точки (иначе — прямыми)",
            c.smooth, on -> {
                c.smooth = on;
                CutsceneManager.save();
            });
        ui.toggle("Разгон и торможение", "Плавно трогается и останавливается на каждой точке",
            c.ease, on -> {
                c.ease = on;
                CutsceneManager.save();
            });
        ui.toggle("Скрыть интерфейс", "Без хотбара и прицела", c.hideHud, on -> {
            c.hideHud = on;
            CutsceneManager.save();
        });
        ui.toggle("Кинополосы", "Чёрные полосы сверху и снизу", c.bars, on -> {
            c.bars = on;
            CutsceneManager.save();
        });
        ui.toggle("Можно пропустить", "Shift — пропустить", c.skippable, on -> {
            c.skippable = on;
            CutsceneManager.save();
        });
        ui.toggle("Переносить игрока за камерой", "Если точки дальше прорисовки — игрок невидимо летит рядом и потом возвращается",
            c.movePlayer, on -> {
                c.movePlayer = on;
                CutsceneManager.save();
            });
        ui.note(1, "Запуск: шаг сценария «Катсцена», команда &f/cutscene " + c.id
            + "&9, событие &fcutscene_end&9 в конце.");

        // A confirmation is required first, and clearing cut afterwards returns the screen to the
        // cutscene list.
        ui.buttons().add("Удалить катсцену", 3, () -> {
            CutsceneManager.delete(c);
            cut = null;
        }).confirm("Удалить катсцену «" + c.id + "»?");
    }

    private void pointEditor(Ui ui, Cutscene c, Cutscene.Point p) {
        ui.header("Точка " + (point + 1));

        // The flight-time select appears only for points after the first.
        if (point > 0) {
            Ui.Select t = ui.select("Полёт до неё", "",
                Integer.toString(p.ticks), v -> {
                    p.ticks = Integer.parseInt(v);
                    CutsceneManager.save();
                });
            // When the stored value is not one of the presets, it is added as an extra option so
            // the select can still show it. For example, 30 ticks adds the option "30" labelled
            // "1.5 с".
            boolean has = false;
            for (String[] x : TIMES) {
                t.option(x[0], x[1]);
                has |= x[0].equals(Integer.toString(p.ticks));
            }
            if (!has) t.option(Integer.toString(p.ticks), sec(p.ticks));
        }

        Ui.Select h = ui.select("Постоять на точке", "", Integer.toString(p.hold), v -> {
            p.hold = Integer.parseInt(v);
            CutsceneManager.save();
        });
        boolean has = false;
        for (String[] x : HOLDS) {
            h.option(x[0], x[1]);
            has |= x[0].equals(Integer.toString(p.hold));
        }
        if (!has) h.option(Integer.toString(p.hold), sec(p.hold));

        ui.field("Текст на экране", "Заголовок|подзаголовок; пусто — без текста", p.text, v -> {
            // The text is trimmed before saving. A "|" splits it into a title and a subtitle, and
            // the point list shows only the part before it.
            p.text = v.trim();
            CutsceneManager.save();
        }).clearable().max(120);

        ui.buttons()
            .add("Переставить сюда", 1, () -> {
                // Only the position and the two angles are copied; ticks, hold, text and actions
                // stay as they were.
                Cutscene.Point here = CutsceneManager.here(player);
                p.x = here.x;
                p.y = here.y;
                p.z = here.z;
                p.yaw = here.yaw;
                p.pitch = here.pitch;
                CutsceneManager.save();
                toast("Точка переставлена.");
            })
            .add("Встать в точку", 0, () -> player.field_71135_a.func_147364_a(
                p.x, p.y - 1.62, p.z, p.yaw, p.pitch))
            .add("Вставить после", 2, () -> {
                // The new point is inserted right after the current one, and point++ then moves
                // the editor onto it.
                c.points.add(point + 1, CutsceneManager.here(player));
                CutsceneManager.save();
                point++;
            });

        // These actions belong to this point only, but they use the same editor state as the end
        // actions.
        StepsEditor.build(ui, steps, "Действия при прилёте", p.steps, CutsceneManager::save);
    }
}
