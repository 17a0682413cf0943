/*
 * Builds an admin-only editor for the logic block at a fixed position, with one tab for each part
 * of its program: trigger, conditions, steps, targets, output and log. Each build looks up the
 * block again and stops with a notice if it is gone. Every control writes straight into the
 * block's fields and then calls changed(). The chosen tab, the steps editor state and the
 * half-filled new condition live on this screen object, so they survive rebuilds. Button lambdas
 * only change fields, and the next build renders the result.
 */
package com.drararia.dev;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;
import com.drararia.v2.ModRegistry2;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Block-programmer editor — tabs for each part of the program. */
public class LogicScreen extends UiScreen {

    /**
     * Only the position is kept, not the block itself, so each build can see whether the block has
     * been removed or replaced.
     */
    private final BlockPos pos;

    private enum Tab {
        OVERVIEW("Обзор", "minecraft:book"),
        WHEN("Когда", "minecraft:clock"),
        IF("Условия", "minecraft:comparator"),
        DO("Действия", "minecraft:writable_book"),
        WHO("Для кого", "minecraft:skull@3"),
        OUT("Выход и пауза", "minecraft:redstone_torch"),
        LOG("Журнал", "minecraft:paper");

        final String title, icon;
        Tab(String title, String icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    /**
     * Changed by tab, row and button lambdas and read by the next build() to pick which section to
     * draw.
     */
    private Tab tab = Tab.OVERVIEW;
    /**
     * Holds the steps editor's state across rebuilds, including any modal it has open, which
     * build() checks before drawing anything else.
     */
    private final StepsEditor.State steps = new StepsEditor.State();
    /**
     * ParamForm.condition fills this map, and the finished condition string is read from key "c".
     * It is cleared after a successful add so the form starts empty.
     */
    private final Map<String, String> newCond = new HashMap<>();

    public LogicScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    @Override
    protected boolean canView() {
        // Only players who pass Perms.isAdmin may open the editor.
        return Perms.isAdmin(player);
    }

    @Override
    protected int refreshSeconds() {
        // Only the log tab asks for a one-second refresh, so new entries from firing show up while
        // it is open. Every other tab returns 0.
        return tab == Tab.LOG ? 1 : 0;
    }

    @Override
    protected void build(Ui ui) {
        // The block can be broken while the screen is open, and the instanceof test also rejects
        // null, so the screen shows only a notice instead of failing.
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        if (!(te instanceof TileLogic)) {
            ui.title("Блок-программа").note(3, "Блока здесь больше нет.");
            return;
        }
        TileLogic t = (TileLogic) te;

        // While the steps editor shows a modal, that modal is the whole screen and the tabs are
        // not drawn.
        if (StepsEditor.modal(ui, player, steps)) return;

        ui.title("Блок-программа")
                .subtitle(t.name.isEmpty() ? "&8без имени" : "&f" + t.name)
                .icon(new ItemStack(ModRegistry2.LOGIC));

        for (Tab x : Tab.values()) {
            Tab tx = x;
            String badge = "";
            // The conditions badge appears only when there is at least one condition, while the
            // actions tab always shows its count. For example, three steps give "Действия &8(3)".
            if (x == Tab.IF && !t.conditions.isEmpty()) badge = " &8(" + t.conditions.size() + ")";
            else if (x == Tab.DO) badge = " &8(" + t.steps.size() + ")";
            ui.tab(x.title + badge, UiUtil.icon(x.icon), tab == x, () -> tab = tx);
        }

        ui.sideLabel("&8Проверка");
        // Runs the program as if triggered by this player, with the label "проверка", then
        // switches to the log tab so the outcome is visible right away.
        ui.sideButton("Запустить на себе", new ItemStack(Items.field_151061_bv), 2, () -> {
            t.fire(player, "проверка");
            tab = Tab.LOG;
        }).tip("&7Как будто сработал триггер — с проверкой условий");
        // The label, icon and number all follow the current enabled flag. Clicking flips the flag
        // and marks the block changed.
        ui.sideButton(t.enabled ? "Выключить" : "Включить",
                        new ItemStack(t.enabled ? Blocks.field_150429_aA : Blocks.field_150442_at),
                        t.enabled ? 4 : 2, () -> {
                            t.enabled = !t.enabled;
                            t.changed();
                        });

        // OVERVIEW has no case of its own and is drawn by the default branch.
        switch (tab) {
            case WHEN: when(ui, t); break;
            case IF: conditions(ui, t); break;
            // Step editing is handed to StepsEditor, which gets the block's step list and
            // t::changed to call after edits.
            case DO: StepsEditor.build(ui, steps, "Что делает", t.steps, t::changed); break;
            case WHO: who(ui, t); break;
            case OUT: output(ui, t); break;
            case LOG: {
                ui.header("Последние срабатывания");
                // When the log is empty only the hint is shown, because the loop below then adds
                // nothing.
                if (t.log.isEmpty()) ui.text("&8Пока не срабатывал. Нажми «Запустить на себе».");
                for (String l : t.log) ui.text(l);
                break;
            }
            default: overview(ui, t);
        }
    }

    // ---- Overview -----------------------------------------------------------

    private void overview(Ui ui, TileLogic t) {
        // The note level is 0 when disabled, 3 when enabled and global, and 1 when enabled and
        // local. A disabled block's summary is prefixed with "Выключен.".
        ui.note(t.enabled ? (t.global() ? 3 : 1) : 0,
                (t.enabled ? "" : "Выключен. ") + t.summary());

        ui.field("Имя блока", "Для событий logic:имя, квестов и поиска",
                        t.name, v -> {
                            // Input is trimmed and spaces become underscores, so " дверь замка "
                            // is stored as "дверь_замка" and works as an id in logic:имя events.
                            t.name = v.trim().replace(' ', '_');
                            t.changed();
                        })
                .placeholder("дверь_замка").max(48);

        ui.header("По шагам");
        // Five summary rows, one per program part. Each opens the matching tab.
        step(ui, "1. Когда сработать", describeTrigger(t), Tab.WHEN, "minecraft:clock");
        step(ui, "2. Условия", t.conditions.isEmpty() ? "без условий — всегда"
                : t.conditions.size() + " условие(й)", Tab.IF, "minecraft:comparator");
        step(ui, "3. Действия", t.steps.isEmpty() ? "&cничего не делает" : t.steps.size() + " действ.",
                Tab.DO, "minecraft:writable_book");
        // global() is checked first, so a global block always shows "для всех в мире". Otherwise
        // "near" shows nearby players and any other value shows the player who fired it.
        step(ui, "4. Для кого", t.global() ? "&cдля всех в мире"
                        : "near".equals(t.who) ? "&9для всех рядом" : "&9для того, кто запустил",
                Tab.WHO, "minecraft:skull@3");
        // For example, pulseTicks 10 and cooldown 20 read "сигнал 10 тиков, пауза 20 тиков", and
        // pulseTicks 0 reads "без сигнала".
        step(ui, "5. Выход и пауза", (t.pulseTicks > 0 ? "сигнал " + t.pulseTicks + " тиков" : "без сигнала")
                + ", пауза " + t.cooldown + " тиков", Tab.OUT, "minecraft:redstone_torch");

        ui.note(1, "Цвет в режиме разработчика: &cкрасный&f — глобальный"
                + " (для всех в мире), &9синий&f — локальный.");
    }

    /**
     * Clicking the row and pressing its button both switch to the target tab.
     */
    private void step(Ui ui, String title, String line, Tab to, String icon) {
        ui.row(UiUtil.icon(icon), "&f" + title).line("&7" + line)
                .onClick(() -> tab = to)
                .button("Настроить", 1, () -> tab = to);
    }

    /**
     * Any trigger not listed, including "click", is described as a right click on the block, with
     * " с ключом" added only when a key item is set.
     */
    private static String describeTrigger(TileLogic t) {
        switch (t.trigger) {
            case "redstone": return "сигнал редстоуна";
            case "near": return "игрок ближе " + t.radius + " бл.";
            case "chat": return "слово «" + t.chatWord + "» в чате рядом";
            case "timer": return "каждые " + t.interval + " тиков";
            case "event": return "событие «" + t.eventName + "»";
            default: return "ПКМ по блоку" + (t.keyItem.isEmpty() ? "" : " с ключом");
        }
    }

    // ---- When ----------------------------------------------------------------

    private void when(Ui ui, TileLogic t) {
        ui.header("Когда срабатывает — выбери карточку");

        // Each card holds the trigger id stored in t.trigger, a title, an icon id and a
        // description shown as the tooltip.
        String[][] cards = {
                {"click", "ПКМ по блоку", "minecraft:stone_button",
                        "Игрок нажимает на блок (можно — только с ключом в руке)"},
                {"redstone", "Сигнал редстоуна", "minecraft:redstone",
                        "Кнопка, рычаг, плита, датчик рядом с блоком"},
                {"near", "Игрок рядом", "minecraft:compass",
                        "Подошёл ближе радиуса (один раз или пока рядом)"},
                {"chat", "Слово в чате", "minecraft:writable_book",
                        "Игрок рядом написал слово-пароль"},
                {"timer", "Таймер", "minecraft:clock",
                        "Сам, через равные промежутки"},
                {"event", "Событие", "minecraft:observer",
                        "Вход игрока, квест, зона, своё событие…"}
        };
        Ui.Grid g = ui.grid();
        for (String[] c : cards) {
            net.minecraft.item.ItemStack icon = UiUtil.icon(c[2]).func_77946_l();
            // The selected card's name gets a check mark, and the same comparison marks its grid
            // cell as selected.
            icon.func_151001_c((c[0].equals(t.trigger) ? "§a✔ " : "§f") + c[1]);
            g.cell(icon, c[0].equals(t.trigger), e -> {
                t.trigger = c[0];
                t.changed();
            }, "§7" + c[3]);
        }

        ui.header("Настройки: " + describeTrigger(t));
        // Which settings appear depends on the trigger currently stored. "redstone" has no options
        // and falls into the default text.
        switch (t.trigger) {
            case "click":
                ui.field("Ключ в руке", "Пусто — не нужен. Кнопка … — выбрать предмет",
                                t.keyItem, v -> {
                                    // An input that parseItemId cannot resolve to an item id is
                                    // stored as empty, which means no key is required.
                                    String id = UiUtil.parseItemId(v);
                                    t.keyItem = id == null ? "" : id;
                                    t.changed();
                                })
                        .picker("item").clearable();
                // The take-key option only makes sense with a key, so it is hidden while keyItem
                // is empty.
                if (!t.keyItem.isEmpty()) {
                    ui.toggle("Забирать ключ", "Предмет исчезнет из руки (одноразовый ключ)",
                            t.takeKey, on -> {
                                t.takeKey = on;
                                t.changed();
                            });
                }
                break;
            case "near":
                radius(ui, t);
                ui.toggle("Пока рядом — повторять", "Иначе — только когда игрок подошёл",
                        t.repeatNear, on -> {
                            t.repeatNear = on;
                            t.changed();
                        });
                // The repeat interval is shown only when repeating is on. Otherwise the trigger
                // fires once when the player comes within range.
                if (t.repeatNear) interval(ui, t, "Повторять каждые");
                break;
            case "chat":
                ui.field("Слово", "Если сообщение содержит это слово (без учёта регистра)",
                                t.chatWord, v -> {
                                    t.chatWord = v.trim();
                                    t.changed();
                                })
                        .placeholder("сезам").max(48);
                // The chat trigger reuses the radius selector to decide who counts as nearby.
                radius(ui, t);
                break;
            case "timer":
                interval(ui, t, "Каждые");
                break;
            case "event": {
                // The list and the free-text field below both write eventName. The list offers
                // DevManager.BUILTIN keys as values, with their mapped strings as the third option
                // argument.
                Ui.Select s = ui.select("Событие", "Выбери из списка или впиши своё ниже",
                        t.eventName, v -> {
                            t.eventName = v;
                            t.changed();
                        });
                for (Map.Entry<String, String> e : DevManager.BUILTIN.entrySet())
                    s.option(e.getKey(), e.getKey(), e.getValue());
                ui.field("Своё / с уточнением", "Например zone_enter:арена, quest_done:iron, дверь_открыта",
                                t.eventName, v -> {
                                    t.eventName = v.trim();
                                    t.changed();
                                })
                        .max(64);
                break;
            }
            default:
                ui.text("&7Достаточно сигнала на любую сторону блока.");
        }
    }

    private static void radius(Ui ui, TileLogic t) {
        // Option values are the integer strings built below, so Integer.parseInt receives only
        // those values from this select.
        Ui.Select s = ui.select("Радиус", "блоков", Integer.toString(t.radius), v -> {
            t.radius = Integer.parseInt(v);
            t.changed();
        });
        for (int r : new int[] { 1, 2, 3, 4, 6, 8, 12, 16, 24, 32 })
            s.option(Integer.toString(r), r + " бл.");
    }

    private static void interval(Ui ui, TileLogic t, String label) {
        Ui.Select s = ui.select(label, "", Integer.toString(t.interval), v -> {
            t.interval = Integer.parseInt(v);
            t.changed();
        });
        // Each pair is {ticks, seconds}. Labels come from the seconds: 10 gives "0.5 сек", 100
        // gives "5 сек", 1200 (60 s) gives "1 мин", and 6000 gives "5 мин".
        int[][] opts = { {10, 0}, {20, 1}, {40, 2}, {100, 5}, {200, 10}, {600, 30}, {1200, 60}, {6000, 300} };
        for (int[] o : opts)
            s.option(Integer.toString(o[0]),
                    o[1] == 0 ? "0.5 сек" : o[1] < 60 ? o[1] + " сек" : (o[1] / 60) + " мин");
        // The number field also writes t.interval and accepts any value from 5 to 72000 ticks, so
        // intervals outside the preset list are possible.
        ui.number(label + " (тиков)", "20 тиков = 1 секунда",
                t.interval, 5L, 72000L, v -> {
                    t.interval = (int) v;
                    t.changed();
                });
    }

    // ---- Conditions ----------------------------------------------------------

    private void conditions(Ui ui, TileLogic t) {
        // Every listed condition has to pass, and an empty list means the block always runs.
        ui.header("Условия", t.conditions.isEmpty() ? "&8нет — всегда" : "все должны выполняться");

        for (int i = 0; i < t.conditions.size(); i++) {
            final int idx = i;
            String c = t.conditions.get(i);
            // The type is read from the parsed condition string. If the catalog has no definition
            // for it, a fixed fallback item is shown as the icon.
            ConditionCatalog.Def d = ConditionCatalog.get(ConditionCatalog.parse(c).get("type"));
            ui.row(d == null ? new net.minecraft.item.ItemStack(Items.field_151121_aF)
                            : UiUtil.icon(d.icon), "&f" + ConditionCatalog.describe(c))
                    .line("&8" + c)
                    .button("✕", 3, () -> {
                        // Removes the entry by the index captured when this row was built.
                        t.conditions.remove(idx);
                        t.changed();
                    });
        }

        ui.header("Добавить условие");
        ParamForm.condition(ui, player, "c", newCond);
        ui.buttons().add("+ Добавить это условие", 2, () -> {
            String c = newCond.get("c");
            // Per the error text, a missing, empty or "?"-containing string is treated as an
            // unfinished form and rejected with a UiError instead of being stored.
            if (c == null || c.isEmpty() || c.contains("?"))
                throw new UiError("Заполни поля условия.");
            t.conditions.add(c);
            newCond.clear();
            t.changed();
        });

        ui.header("Если не выполнено");
        ui.field("Текст игроку", "Над хотбаром, когда условие не выполнено. Пусто — молча",
                        t.denyText, v -> {
                            t.denyText = v.trim();
                            t.changed();
                        })
                .placeholder("&cДверь заперта").clearable().max(120);
        // The role list is shown comma-joined. On save it is cleared and refilled from the split
        // input, so an empty input allows everyone.
        ui.field("Только роли", "id через запятую (пусто — всем)",
                        UiUtil.join(t.roles), v -> {
                            t.roles.clear();
                            t.roles.addAll(UiUtil.splitList(v));
                            t.changed();
                        })
                .clearable().max(200);
    }

    // ---- Who -----------------------------------------------------------------

    private void who(Ui ui, TileLogic t) {
        ui.header("Для кого выполнять действия");
        // Each card holds the value stored in t.who, a title, an icon id and its tooltip text.
        String[][] cards = {
                {"self", "Тот, кто запустил", "minecraft:skull@3",
                        "§9Локальный§7: нажал — ему сообщение, телепорт, награда"},
                {"near", "Все рядом", "minecraft:skull@2",
                        "§9Локальный§7: все игроки в радиусе блока"},
                {"world", "Все в мире", "minecraft:nether_star",
                        "§cГлобальный§7: все в этом мире и его копиях (локальные миры команд)"}
        };
        Ui.Grid g = ui.grid();
        for (String[] c : cards) {
            net.minecraft.item.ItemStack icon = UiUtil.icon(c[2]).func_77946_l();
            icon.func_151001_c((c[0].equals(t.who) ? "§a✔ " : "§f") + c[1]);
            g.cell(icon, c[0].equals(t.who), e -> {
                t.who = c[0];
                t.changed();
            }, c[3]);
        }
        // A radius applies only when targeting nearby players.
        if ("near".equals(t.who)) radius(ui, t);
        ui.note(t.global() ? 3 : 1, t.global()
                ? "Глобальный — в режиме разработчика блок обведён красным."
                : "Локальный — в режиме разработчика блок обведён синим.");
    }

    // ---- Output ----------------------------------------------------------------

    private void output(Ui ui, TileLogic t) {
        ui.header("Сигнал редстоуна");
        Ui.Select s = ui.select("Длина сигнала", "Блок светится и даёт сигнал соседям",
                Integer.toString(t.pulseTicks), v -> {
                    t.pulseTicks = Integer.parseInt(v);
                    t.changed();
                });
        // "0" is listed first as the no-signal choice, matching the "без сигнала" case in the
        // overview.
        s.option("0", "Без сигнала");
        // Each pair is {ticks, seconds}. A seconds value of 0 shows ticks, so 2 gives "2 тиков",
        // while 20 gives "1 сек" and 200 gives "10 сек".
        for (int[] o : new int[][] { {2, 0}, {10, 0}, {20, 1}, {40, 2}, {100, 5}, {200, 10} })
            s.option(Integer.toString(o[0]),
                    o[1] == 0 ? o[0] + " тиков" : o[1] + " сек");

        ui.header("Пауза между срабатываниями");
        Ui.Select c = ui.select("Пауза", "Чтобы не срабатывал слишком часто",
                Integer.toString(t.cooldown), v -> {
                    t.cooldown = Integer.parseInt(v);
                    t.changed();
                });
        // Labels: 0 gives "без паузы", 10 gives "10 тиков", 60 gives "3 сек", 1200 and 6000 give
        // "1 мин" and "5 мин", and only 72000 (3600 s) reaches "1 час".
        for (int[] o : new int[][] { {0, 0}, {10, 0}, {20, 1}, {60, 3}, {100, 5}, {200, 10}, {600, 30},
                {1200, 60}, {6000, 300}, {72000, 3600} })
            c.option(Integer.toString(o[0]),
                    o[0] == 0 ? "без паузы"
                            : o[1] == 0 ? o[0] + " тиков"
                                    : o[1] < 60 ? o[1] + " сек"
                                            : o[1] < 3600 ? (o[1] / 60) + " мин" : "1 час");

        // Off means one shared cooldown, so after one player fires it everyone waits. On means
        // each player has their own cooldown.
        ui.toggle("Пауза у каждого игрока своя", "Иначе один сработал — остальные ждут",
                t.cooldownPerPlayer, on -> {
                    t.cooldownPerPlayer = on;
                    t.changed();
                });
        ui.toggle("Искры при срабатывании", "Красные частицы над блоком",
                t.particles, on -> {
                    t.particles = on;
                    t.changed();
                });
    }
}
