/*
 * Admin menu that edits one Subworld's abyss settings, looking the world up by id in
 * SubworldRegistry on every redraw and click. buildButtons clears the window and draws toggles,
 * numeric fields and up to 18 language entries, or only a back button when the id no longer
 * resolves. onButton flips booleans directly or opens a chat prompt through edit. The prompt's
 * callback finds the world again by id and re-checks admin rights before applying the reply. Every
 * change ends in save, which normalizes the world, writes the registry and syncs it through
 * SubworldDims.
 */
package com.drararia.subworld.menu;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldAbyss;
import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;

/**
 * Настройка глитч-бездны для мира.
 */
public class AbyssMenu extends SubMenu {

    /**
     * Only the id is kept, not the Subworld, so a world that is replaced or removed in the
     * registry is seen on the next lookup.
     */
    private final String id;

    public AbyssMenu(EntityPlayerMP player, String id) {
        super(player, "ГЛИТЧ-бездна: " + id, 6);
        this.id = id;
    }

    @Override
    protected ChestMenu reopen(EntityPlayerMP who) {
        // Builds a new menu for the same id, so the reopened view reads the registry afresh.
        return new AbyssMenu(who, id);
    }

    @Override
    protected void buildButtons() {
        // Every slot is cleared before drawing, so no button from an earlier state survives, such
        // as a language entry that was just deleted.
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(0, filler());
        fillRow(5, filler());

        Subworld sw = SubworldRegistry.get(id);
        // When the world is gone only the back button is drawn; onButton closes the menu on any
        // other slot in that case.
        if (sw == null) {
            setButton(45, Icons.back());
            return;
        }
        Subworld.Abyss a = sw.abyss;

        setButton(4, Icons.of(new ItemStack(Blocks.field_150378_br),
                "&5ГЛИТЧ-бездна",
                "&7Игрок, упавший ниже заданной высоты,",
                "&7возвращается на спавн мира; экран в глитч-",
                "&7текстурах, фильтр эндермена и окно ENGINE ERROR."));

        setButton(10, toggle(a.enabled, "Включена"));
        setButton(11, Icons.of(Items.field_151008_G,
                "&fВысота срабатывания: &e" + a.y,
                new String[]{"&7Ниже этой Y — срабатывает",
                "&8ЛКМ — ввести"}));
        setButton(12, toggle(a.waitForOk, "Исчезновение после галочки",
                "&7да — эффекты держатся до нажатия ОК",
                "&7и гаснут через N секунд после него;",
                "&7нет — гаснут сами, не дожидаясь окна"));
        setButton(13, Icons.of(Items.field_151113_aN,
                "&fПосле ОК исчезают через: &e" + a.fadeSeconds + " с",
                new String[]{"&8ЛКМ — ввести"}));
        setButton(14, Icons.of(Items.field_151113_aN,
                "&fБез ожидания длятся: &e" + a.effectSeconds + " с",
                new String[]{"&7Для режима «не ждать ОК»",
                "&8ЛКМ — ввести"}));

        setButton(15, toggle(a.shader, "Фильтр эндермена"));
        setButton(16, toggle(a.overlay, "Глитч-текстуры по краям экрана"));

        setButton(20, Icons.of(Items.field_151065_br, "&fПроверить на себе",
                new String[]{"&8ЛКМ — показать эффекты"}));

        setButton(24, Icons.of(Items.field_151099_bA, "&aДобавить язык",
                new String[]{"&7Код языка: ru_ru, en_us, uk_ua, de_de...",
                "&8ЛКМ — ввести"}));

        // Language entries fill slots 27–44, so at most 18 are shown and any further entries get
        // no button; the slot order matches the index arithmetic in onButton's default branch.
        int slot = 27;
        for (Subworld.LangText t : a.texts) {
            if (slot > 44) break;
            setButton(slot++, Icons.of(Items.field_151121_aF, "&e" + t.lang + "&7: &f" + t.title,
                    new String[]{"&7Текст: &f" + cutText(t.text),
                    "&7Кнопка: &f" + t.button,
                    "&8ЛКМ — заголовок, ПКМ — текст,",
                    "&8Shift+ЛКМ — кнопка, Shift+ПКМ — удалить"}));
        }

        setButton(45, Icons.back());
        setButton(53, Icons.close());
    }

    private static String cutText(String s) {
        // Strings longer than 40 characters become their first 39 plus an ellipsis, 40 in total; a
        // 50-character text shows as 39 characters and '…'.
        return s.length() > 40 ? s.substring(0, 39) + "…" : s;
    }

    private void save(Subworld sw) {
        // normalize runs before the registry write and the sync, so both see the normalized
        // values.
        sw.normalize();
        SubworldRegistry.save();
        SubworldDims.sync(sw);
    }

    private void edit(String question, Edit edit) {
        // мир ищется заново по id, когда приходит ответ игрока
        String sid = id;
        prompt(question, new Input() {
            @Override
            public void accept(EntityPlayerMP who, String text) {
                Subworld s = SubworldRegistry.get(sid);
                // Rights are checked on the player who answers, not on the one who clicked.
                if (s == null || !Perms.isAdmin(who)) return;
                edit.apply(s, text);
                // save runs after every reply that passes the checks, even when apply only
                // reported a parse error and changed nothing.
                save(s);
            }
        });
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        // A player without admin rights has the menu closed on any click.
        if (!Perms.isAdmin(player)) {
            player.func_71053_j();
            return;
        }
        Subworld sw = SubworldRegistry.get(id);
        // Back is handled before the null check, so it works even when the world no longer exists.
        if (slot == 45) {
            new SubworldEditMenu(player, id, SubworldEditMenu.Page.LOOK).open();
            return;
        }
        if (slot == 53 || sw == null) {
            player.func_71053_j();
            return;
        }
        // Shift-click arrives as QUICK_MOVE and right-click as dragType 1; language entries
        // combine the two into four actions.
        boolean shift = type == ClickType.QUICK_MOVE;
        boolean right = dragType == 1;
        Subworld.Abyss a = sw.abyss;

        switch (slot) {
            case 10 -> {
                a.enabled = !a.enabled;
                save(sw);
            }
            case 11 -> edit("&eВысота срабатывания (например -16 или 0):", (s, text) -> {
                try {
                    // Clamped to -512..255: '-600' stores -512 and '300' stores 255; a non-number
                    // leaves y unchanged and sends a message.
                    s.abyss.y = Math.max(-512, Math.min(255, Integer.parseInt(text.trim())));
                } catch (NumberFormatException ignored) {
                    ChatUtil.send(player, "&cНужно число.");
                }
            });
            case 12 -> {
                a.waitForOk = !a.waitForOk;
                save(sw);
            }
            case 13 -> edit("&eЧерез сколько секунд после ОК исчезают эффекты (0–600):", (s, text) -> {
                try {
                    // Stored as typed, with no clamp in this callback; only input that fails to
                    // parse is rejected.
                    s.abyss.fadeSeconds = Integer.parseInt(text.trim());
                } catch (NumberFormatException ignored) {
                    ChatUtil.send(player, "&cНужно число.");
                }
            });
            case 14 -> edit("&eСколько секунд длятся эффекты без ожидания ОК (1–600):", (s, text) -> {
                try {
                    s.abyss.effectSeconds = Integer.parseInt(text.trim());
                } catch (NumberFormatException ignored) {
                    ChatUtil.send(player, "&cНужно число.");
                }
            });
            case 15 -> {
                a.shader = !a.shader;
                save(sw);
            }
            case 16 -> {
                a.overlay = !a.overlay;
                save(sw);
            }
            case 20 -> {
                // The menu is closed first, then the effects are shown to the clicking admin.
                player.func_71053_j();
                SubworldAbyss.show(player, sw);
            }
            case 24 -> edit("&eКод языка (например en_us):", (s, text) -> {
                // Trimmed and lower-cased before matching, so ' EN_US' becomes 'en_us'; the
                // pattern needs 2–3 letters, an underscore, then 2–3 letters.
                String lang = text.trim().toLowerCase(Locale.ROOT);
                if (!lang.matches("[a-z]{2,3}_[a-z]{2,3}")) {
                    ChatUtil.send(player, "&cКод вида ru_ru.");
                    return;
                }
                // Duplicates are detected on the normalized code, so 'EN_US' is rejected when
                // 'en_us' exists.
                for (Subworld.LangText x : s.abyss.texts) {
                    if (x.lang.equals(lang)) {
                        ChatUtil.send(player, "&eЭтот язык уже есть.");
                        return;
                    }
                }
                // The new language starts with the first entry's title, text and button, or with a
                // default LangText when the list is empty.
                Subworld.LangText base = s.abyss.texts.isEmpty()
                        ? new Subworld.LangText()
                        : s.abyss.texts.get(0);
                s.abyss.texts.add(new Subworld.LangText(lang, base.title, base.text, base.button));
            });
            default -> {
                int index = slot - 27;
                // Maps slot 27 to index 0, as buildButtons draws them; a slot whose index lies
                // beyond the list does nothing.
                if (slot >= 27 && slot <= 44 && index < a.texts.size()) {
                    int i = index;
                    if (shift && right) {
                        // Deleting is refused when it would leave no language entry.
                        if (a.texts.size() > 1) {
                            a.texts.remove(i);
                            save(sw);
                        } else {
                            ChatUtil.send(player, "&eДолжен остаться хотя бы один язык.");
                        }
                    } else if (shift) {
                        edit("&eТекст кнопки:", (s, t) -> {
                            // The index captured at click time is checked again when the reply
                            // comes, because entries may have been removed in the meantime; a
                            // reply for an out-of-range index is dropped.
                            if (i < s.abyss.texts.size()) s.abyss.texts.get(i).button = t.trim();
                        });
                    } else if (right) {
                        edit("&eТекст ошибки (\\n — новая строка):", (s, t) -> {
                            // A typed backslash followed by n becomes a real line break, so one
                            // chat line can carry multi-line error text.
                            if (i < s.abyss.texts.size()) s.abyss.texts.get(i).text = t.trim().replace("\\n", "\n");
                        });
                    } else {
                        edit("&eЗаголовок окна:", (s, t) -> {
                            if (i < s.abyss.texts.size()) s.abyss.texts.get(i).title = t.trim();
                        });
                    }
                }
            }
        }
    }

    /**
     * Applies one reply to the freshly looked-up world; edit calls save afterwards, so an
     * implementation only changes fields.
     */
    private interface Edit {
        void apply(Subworld sw, String text);
    }
}
