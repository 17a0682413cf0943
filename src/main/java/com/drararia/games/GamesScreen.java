/*
 * Builds the minigame menu for one player from GameManager state on every rebuild: a games tab
 * with presets and open lobbies, a lobby tab for the player's own session, and, for admins, a
 * settings tab plus a per-preset editor. Between rebuilds the screen keeps only three things: the
 * active tab, the id of the preset being edited and the kind chosen for a new game. Button
 * callbacks change these fields or call GameManager, and the next build shows the result. Error
 * strings returned by GameManager are rethrown as UiError. Editor changes are written straight
 * into the shared preset object, followed by GameManager.save().
 */
package com.drararia.games;

import com.drararia.extra.ExtraConfig;
import com.drararia.minigame.RaceScreen;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Меню мини-игр: список пресетов, открытые лобби, своё лобби и (для админа)
 * настройка всех игр на сервере, включая «создание своей игры».
 *
 * Игроки видят только доступные игры; админу недоступные показываются со значком.
 */
public class GamesScreen extends UiScreen {

    private enum Tab {GAMES, LOBBY, ADMIN}

    private Tab tab = Tab.GAMES;
    /**
     * Id of the preset open in the editor, or null. It is looked up again through
     * GameManager.preset on every build, so a preset that no longer exists simply drops the
     * editor.
     */
    private String editing;
    /**
     * Kind id used when an admin names a new game. It is kept across rebuilds so the select keeps
     * its choice.
     */
    private String newKind = "deathrun";

    public GamesScreen(EntityPlayerMP player) {
        super(player);
    }

    /**
     * A player who already belongs to a session lands on the lobby tab. Everyone else starts on
     * the games list.
     */
    public static void open(EntityPlayerMP player) {
        GamesScreen s = new GamesScreen(player);
        if (GameManager.sessionOf(player.func_110124_au()) != null) {
            s.tab = Tab.LOBBY;
        }
        s.open();
    }

    @Override
    protected int refreshSeconds() {
        // В лобби идёт отсчёт до старта — обновляем каждую секунду.
        return tab == Tab.LOBBY ? 1 : 3;
    }

    @Override
    protected void build(Ui ui) {
        // Admin rights are checked on every build, so a player who loses them while on the admin
        // tab falls back to the games tab.
        boolean admin = Perms.isAdmin(player);
        if (tab == Tab.ADMIN && !admin) tab = Tab.GAMES;

        // The editor takes over the whole screen only for an admin and an existing preset. In
        // every other case the id is cleared, so a stale id cannot reopen the editor later.
        GamePreset edit = editing == null ? null : GameManager.preset(editing);
        if (edit != null && admin) {
            buildEdit(ui, edit);
            return;
        }
        editing = null;

        GameManager.Session mine = GameManager.sessionOf(player.func_110124_au());

        ui.title("Мини-игры").icon(UiIcons.race());
        ui.tab("Игры", UiIcons.race(), tab == Tab.GAMES, () -> tab = Tab.GAMES);
        ui.tab(mine == null ? "Лобби" : "Моё лобби &a●", UiIcons.team(),
                tab == Tab.LOBBY, () -> tab = Tab.LOBBY);
        if (admin) {
            ui.tab("Настроить игры", UiIcons.admin(),
                    tab == Tab.ADMIN, () -> tab = Tab.ADMIN);
        }

        ui.sideLabel("&8Ещё");
        ui.sideButton("Квестовая гонка", UiIcons.race(), 4, () -> RaceScreen.open(player));
        ui.sideButton("Меню миров", UiIcons.planet(), 0, () -> WorldsScreen.open(player));
        if (!ExtraConfig.gamesEnabled) {
            ui.note(4, "Мини-игры выключены в настройках мода"
                    + (admin ? " (видишь, потому что админ)." : "."));
        }

        // GAMES and any other value go to the default branch.
        switch (tab) {
            case LOBBY: buildLobby(ui, mine); break;
            case ADMIN: buildAdmin(ui); break;
            default: buildGames(ui, mine); break;
        }
    }

    private void buildGames(Ui ui, GameManager.Session mine) {
        ui.search("поиск игры");
        ui.header("Во что поиграть");
        boolean admin = Perms.isAdmin(player);

        for (GamePreset p : GameManager.presets()) {
            boolean playable = GameManager.playable(p);
            // Unplayable presets are hidden from players. Admins still see them, marked with the
            // "выключена" chip.
            if (!playable && !admin) continue;

            GameKind k = GameManager.KINDS.get(p.kind);
            Ui.Row row = ui.row(UiUtil.icon(p.icon), "&f" + p.title);
            if (!p.description.isEmpty()) row.line("&7" + p.description);
            StringBuilder info = new StringBuilder("&8");
            // An unknown kind falls back to its raw id. The player count is collapsed when the
            // limits match: min 2, max 8 gives "2–8 игр.", while min 4, max 4 gives "4 игр.".
            info.append(k == null ? p.kind : UiUtil.plain(k.title))
                    .append(" · ")
                    .append(p.minPlayers == p.maxPlayers
                            ? p.minPlayers + " игр."
                            : p.minPlayers + "–" + p.maxPlayers + " игр.")
                    .append(" · сыграно ").append(p.played);
            row.line(info.toString());

            if (p.stake > 0) row.chip("ставка " + Fmt.money(p.stake), 4);
            if (p.reward > 0) row.chip("приз " + Fmt.money(p.reward), 2);
            if (!playable) row.chip("выключена", 0);

            // "Создать лобби" is offered only while the player is in no session, which matches the
            // single session looked up per player.
            if (mine == null) {
                row.button("Создать лобби", 2, () -> {
                    String err = GameManager.create(player, p);
                    // A failed create throws before the tab switch, so the player stays on the
                    // list and sees the error.
                    if (err != null) throw new UiError(UiUtil.plain(err));
                    tab = Tab.LOBBY;
                });
            }
        }

        List<GameManager.Session> open = GameManager.sessions();
        ui.header("Открытые лобби", Integer.toString(open.size()));
        if (open.isEmpty()) {
            ui.text("&8Пока никто не играет — создай своё лобби.");
        }
        // The status line has three cases: a running session with a game object shows that game's
        // own status, a countdown shows "запускается…", and anything else counts as still waiting
        // for players.
        for (final GameManager.Session s : open) {
            Ui.Row row = ui.row(UiUtil.icon(s.preset.icon),
                    "&e" + s.preset.title + " &7#" + s.id)
                    .line("&7Хозяин: &f" + PlayerUtil.nameOf(s.host)
                            + " &7· игроков " + s.players.size()
                            + "/" + s.preset.maxPlayers)
                    .line("&8" + (s.state == GameManager.State.RUNNING && s.game != null
                            ? s.game.status()
                            : s.state == GameManager.State.COUNTDOWN ? "запускается…"
                            : "ждёт игроков"));
            // Joining is offered only while the session is still in LOBBY state and the viewer is
            // not already in a session.
            if (s.state == GameManager.State.LOBBY && mine == null) {
                Ui.Button join = row.button("Войти", 2, () -> {
                    String err = GameManager.join(player, s);
                    if (err != null) throw new UiError(UiUtil.plain(err));
                    tab = Tab.LOBBY;
                });
                // The confirmation is added only when there is a stake to pay. A free game joins
                // on one click.
                if (s.preset.stake > 0) {
                    join.confirm("Войти в лобби? Ставка " + Fmt.money(s.preset.stake)
                            + " спишется сразу.");
                }
            }
        }
    }

    private void buildLobby(Ui ui, GameManager.Session s) {
        if (s == null) {
            ui.note(1, "Ты не в лобби. Выбери игру во вкладке «Игры» и нажми "
                    + "«Создать лобби» или войди в чужое.");
            return;
        }
        // Host rights, meaning the Start button, come from comparing the session host with this
        // player's UUID.
        boolean host = s.host.equals(player.func_110124_au());

        ui.subtitle(s.preset.title + " #" + s.id);
        ui.row(UiUtil.icon(s.preset.icon), "&f" + s.preset.title)
                .line("&7" + s.preset.description)
                .highlight(true);

        if (s.state == GameManager.State.RUNNING && s.game != null) {
            ui.note(2, "Идёт игра: " + s.game.status());
            // A running game may supply its own control panel. When it returns null, no button is
            // shown.
            UiScreen panel = s.game.screen(player);
            if (panel != null) ui.buttons().add("Открыть пульт", 1, panel::open);
        } else if (s.state == GameManager.State.COUNTDOWN) {
            // The remaining milliseconds are rounded up to whole seconds and never go below zero.
            // For example, 1500 ms gives (1500+999)/1000 = 2, and −500 ms gives 499/1000 = 0.
            long left = Math.max(0, (s.startAt - System.currentTimeMillis() + 999) / 1000);
            ui.note(4, "Запуск через " + left + " с…");
        }

        // The 60/30/10 split is only display text here. The bank is shown only once it is above
        // zero.
        if (s.pot > 0) {
            ui.text("&7Банк: &6" + Fmt.money(s.pot)
                    + " &8(1 место — 60%, 2 — 30%, 3 — 10%)");
        }

        ui.header("Игроки", s.players.size() + "/" + s.preset.maxPlayers);
        for (UUID id : s.players) {
            ui.row(new ItemStack(Items.field_151144_bL, 1, 3),
                    "&f" + PlayerUtil.nameOf(id) + (id.equals(s.host) ? " &6★" : ""));
        }

        Ui.Buttons b = ui.buttons();
        // Only the host can start, and only in LOBBY state. The button stays disabled while the
        // player count is below minPlayers.
        if (s.state == GameManager.State.LOBBY && host) {
            b.add("Начать", 2, () -> {
                String err = GameManager.start(player, s);
                if (err != null) throw new UiError(UiUtil.plain(err));
            }).disabled(s.players.size() < s.preset.minPlayers);
        }
        // Leaving is possible in every state. A confirmation is added only while the game is
        // running.
        Ui.Button quit = b.add("Выйти", 3, () -> {
            GameManager.leave(player);
            tab = Tab.GAMES;
        });
        if (s.state == GameManager.State.RUNNING) {
            quit.confirm("Выйти из идущей игры?");
        }
        if (s.players.size() < s.preset.minPlayers) {
            ui.note(4, "Нужно игроков: " + s.preset.minPlayers);
        }
    }

    private void buildAdmin(Ui ui) {
        ui.note(1, "Выключенные игры не видны игрокам. Свою игру можно сделать "
                + "на основе любого вида: название, иконка, сложность, ставка и приз. "
                + "Для игр с ареной мир «drararia_games» создаётся сам.");

        ui.header("Игры", Integer.toString(GameManager.presets().size()));
        for (final GamePreset p : GameManager.presets()) {
            Ui.Row row = ui.row(UiUtil.icon(p.icon), "&f" + p.title)
                    .line("&8" + p.id + (p.builtin ? " · встроенная" : " · своя, " + p.creator));
            row.chip(p.enabled ? "вкл" : "выкл", p.enabled ? 2 : 0);
            // The preset object is shared with GameManager, so flipping enabled takes effect at
            // once and is saved immediately.
            row.button(p.enabled ? "Выключить" : "Включить",
                    p.enabled ? 0 : 2, () -> {
                        p.enabled = !p.enabled;
                        GameManager.save();
                    });
            // Setting editing here is enough: the next build sees the id and opens buildEdit.
            row.button("⚙", 1, () -> editing = p.id).tip("Настроить");
        }

        ui.header("Создать свою игру");
        Ui.Select kind = ui.select("На основе", "", newKind, v -> newKind = v);
        for (GameKind k : GameManager.KINDS.values()) {
            kind.option(k.id, UiUtil.plain(k.title),
                    UiUtil.cut(UiUtil.plain(k.description), 60), UiUtil.icon(k.icon));
        }
        // A blank name is rejected. Otherwise a preset of the selected kind is created with the
        // trimmed name, and its editor opens on the next build.
        ui.field("Название новой игры", "& — цвета", "", v -> {
            if (v.trim().isEmpty()) throw new UiError("Назови игру.");
            GamePreset p = GameManager.newPreset(newKind, v.trim(), player);
            editing = p.id;
        }).placeholder("&cЛавовый ад").max(48);
    }

    private void buildEdit(Ui ui, GamePreset p) {
        ui.back(() -> editing = null);
        ui.title("Игра " + p.title).subtitle(p.builtin ? "встроенная" : "своя")
                .icon(UiUtil.icon(p.icon));

        ui.sideLabel("&8Действия");
        // Custom presets can be deleted, and built-in ones can be reset; neither action is offered
        // for the other type.
        if (!p.builtin) {
            ui.sideButton("Удалить", new ItemStack(Blocks.field_150335_W), 3, () -> {
                        GameManager.removePreset(p);
                        editing = null;
                    }).confirm("Удалить игру «" + p.title + "»?");
        } else {
            ui.sideButton("Сбросить", new ItemStack(Blocks.field_150335_W), 4, () -> {
                        // Reset copies only params, title, description and icon from the kind
                        // defaults. Enabled, stake, reward and the player limits keep their
                        // current values.
                        GamePreset d = GameManager.KINDS.get(p.kind).defaults();
                        p.params.clear();
                        p.params.putAll(d.params);
                        p.title = d.title;
                        p.description = d.description;
                        p.icon = d.icon;
                        GameManager.save();
                    }).confirm("Вернуть настройки по умолчанию?");
        }

        ui.toggle("Включена", "", p.enabled, on -> {
            p.enabled = on;
            GameManager.save();
        });
        ui.field("Название", "& — цвета", p.title, v -> {
            // A blank title keeps the previous one.
            p.title = v.trim().isEmpty() ? p.title : v.trim();
            GameManager.save();
        }).max(48);
        ui.field("Описание", "", p.description, v -> {
            p.description = v.trim();
            GameManager.save();
        }).clearable().max(200);
        ui.field("Иконка", "Предмет: кнопка … — выбрать", p.icon, v -> {
            String id = UiUtil.parseItemId(v);
            if (id == null) throw new UiError("Не нашёл такой предмет.");
            p.icon = id;
            GameManager.save();
        }).picker("item").max(96);

        // normalize() keeps max at least min after either number changes. Raising min to 6 while
        // max is 4 pushes max to 6, and lowering max to 3 while min is 5 sets it back to 5.
        ui.number("Игроков минимум", "", p.minPlayers, 1, 100, v -> {
            p.minPlayers = (int) v;
            p.normalize();
            GameManager.save();
        });
        ui.number("Игроков максимум", "", p.maxPlayers, 1, 100, v -> {
            p.maxPlayers = (int) v;
            p.normalize();
            GameManager.save();
        });

        ui.money("Ставка за вход", "Банк делят 1–3 места (0 — без ставки)", p.stake, v -> {
            p.stake = v;
            GameManager.save();
        });
        ui.money("Приз победителю от сервера", "0 — без приза", p.reward, v -> {
            p.reward = v;
            GameManager.save();
        });

        GameKind k = GameManager.KINDS.get(p.kind);
        if (k != null) {
            ui.header("Настройки: " + UiUtil.plain(k.title));
            // Each field shows the stored value or the kind's default for that parameter. Flags
            // are stored as 1 or 0, and numbers are limited by the parameter's min and max in the
            // number control.
            for (final GameKind.Param prm : k.params) {
                int value = p.param(prm.key, prm.def);
                if (prm.bool) {
                    ui.toggle(prm.title, prm.desc, value != 0, on -> {
                        p.params.put(prm.key, on ? 1 : 0);
                        GameManager.save();
                    });
                } else {
                    ui.number(prm.title, prm.desc, value, prm.min, prm.max, v -> {
                        p.params.put(prm.key, (int) v);
                        GameManager.save();
                    });
                }
            }
            // The kind adds its own controls after the generic parameter fields.
            k.editor(ui, p, player);
        }
    }
}
