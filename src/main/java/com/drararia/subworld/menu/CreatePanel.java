/*
 * Builds the screen for creating a new subworld from a per-player draft `Subworld`. The draft is
 * kept in a static map, so edits persist across rebuilds until the player resets it or the
 * subworld is created. `build` lays out rows, fields, toggles and footer buttons whose callbacks
 * write straight into the draft. `problem` decides whether the draft is ready: `build` uses it to
 * gate the create button, and `create` checks it again when the button is pressed. `idFrom`
 * derives the command id from the name whenever no id is typed, both for the preview and at
 * creation. `create` checks admin rights, fixes the id, hands the draft to
 * `SubworldManager.create`, drops the draft on success and opens the new subworld's screen.
 */
package com.drararia.subworld.menu;

import com.drararia.config.EcoConfig;
import com.drararia.dates.AgeFilter;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketSubworldClient;
import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldUploads;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldType;

/**
 * Конструктор нового подмира по черновику: название, тип мира, доступ, возраст, локальные миры,
 * барьер и пометки GLITCH/мини-игры.
 */
final class CreatePanel {

    /** Черновики по UUID игрока; сбрасываются кнопкой «Сбросить» или после создания подмира. */
    private static final Map<UUID, Subworld> DRAFTS = new HashMap<>();

    private CreatePanel() {
    }

    /** Имена типов мира (ванили и модов), доступные как генерация обычного подмира. */
    static List<String> worldTypes() {
        List<String> out = new ArrayList<>();
        // Walks the global `WorldType` array, which may contain null slots; those are filtered out
        // below.
        for (WorldType t : WorldType.field_77139_a) {
            // Skips null slots and three fixed types; every other type's name becomes a generation
            // option.
            if (t == null || t == WorldType.field_77138_c || t == WorldType.field_180272_g
                    || t == WorldType.field_77136_e) {
                continue;
            }
            // The string added here is exactly what the generation select later stores into
            // `worldType`.
            out.add(t.func_77127_a());
        }
        // Falls back to "default" so the generation select never ends up with zero options.
        if (out.isEmpty()) {
            out.add("default");
        }
        return out;
    }

    /** Черновик игрока; создаётся пустым (дефолтные поля Subworld) при первом открытии. */
    static Subworld draft(EntityPlayerMP player) {
        // Drafts are keyed by the player's UUID and live only in the static map, so closing and
        // reopening the menu returns the same draft.
        Subworld d = DRAFTS.get(player.func_110124_au());
        if (d == null) {
            d = new Subworld();
            // The name starts empty, so `problem` reports "enter a name" and the header shows
            // "untitled".
            d.name = "";
            DRAFTS.put(player.func_110124_au(), d);
        }
        return d;
    }

    /** id, производный от названия: буквы, цифры и подчёркивание, пробелы и дефисы — в '_', не длиннее 32 символов. */
    static String idFrom(String name) {
        // Worked example: "My World-2!" becomes "my world-2!", the space and hyphen map to '_',
        // and '!' is dropped, giving "my_world_2". `isLetterOrDigit` also keeps Cyrillic letters,
        // and a name made only of symbols yields an empty id.
        StringBuilder sb = new StringBuilder();
        for (char c : UiUtil.plain(name).trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_') {
                sb.append(c);
            } else if (c == ' ' || c == '-') {
                sb.append('_');
            }
        }
        String s = sb.toString();
        // The cap applies after filtering, so a 40-character result keeps its first 32 characters.
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    /** Почему кнопку 'создать' пока нажимать нельзя — null, если всё готово. */
    @Nullable
    static String problem(Subworld d) {
        // The checks run in a fixed order and the first failure is returned, so the name is
        // reported before the id, the template, the advancement or the roles.
        if (d.name.trim().isEmpty()) {
            return "Введи название";
        }
        // An explicitly typed id takes precedence over the derived one; `create` applies the same
        // rule before saving.
        String id = d.id.isEmpty() ? idFrom(d.name) : d.id;
        // Even an empty id derived from a name of symbols reaches this registry check, which
        // decides what counts as taken or invalid.
        if (!SubworldRegistry.idAvailable(id)) {
            return "Имя для команд «" + id + "» занято или некорректно";
        }
        // The "custom" type needs a template, which is set only by a "Select" button in `uploads`.
        if ("custom".equals(d.type) && d.template.isEmpty()) {
            return "Выбери загруженный мир";
        }
        if ("advancement".equals(d.access) && d.advancement.isEmpty()) {
            return "Укажи достижение";
        }
        if ("role".equals(d.access) && d.roles.isEmpty()) {
            return "Выбери хотя бы одну роль";
        }
        return null;
    }

    /** Предмет-значок типа генерации для кнопки-выбора в select. */
    static ItemStack typeIcon(String type) {
        // Any unlisted type, including "normal", falls through to the default block icon.
        switch (type) {
            case "nether":
                return new ItemStack(Blocks.field_150424_aL);
            case "flat":
                return new ItemStack(Blocks.field_185774_da);
            case "end":
                return new ItemStack(Blocks.field_150377_bs);
            case "void":
                return new ItemStack(Blocks.field_150359_w);
            case "custom":
                return new ItemStack(Items.field_151098_aY); // загруженная карта
            default:
                return new ItemStack(Blocks.field_150349_c);
        }
    }

    static void typeSelect(Ui ui, String value, Ui.Text action) {
        // The option keys are the exact strings stored in `type` and compared in `build` and
        // `problem`.
        ui.select("Тип мира", "Какой мир сгенерируется", value, action)
                .option("normal", "Обычный", "как основной мир, любые типы генерации", typeIcon("normal"))
                .option("nether", "Ад", "генерация ада", typeIcon("nether"))
                .option("end", "Край", "острова края без дракона", typeIcon("end"))
                .option("flat", "Плоский", "по строке пресета", typeIcon("flat"))
                .option("void", "Пустота", "пустой мир, у входа появится площадка", typeIcon("void"))
                .option("custom", "Свой загруженный", "мир из папки загрузок или из игры", typeIcon("custom"));
    }

    static void accessSelect(Ui ui, String value, Ui.Text action) {
        // The keys must match the strings tested in `problem` and `accessValue`; "always" needs no
        // extra parameter.
        ui.select("Как попасть", "Кто может войти в подмир", value, action)
                .option("always", "Всем", "доступен сразу", new ItemStack(Items.field_151166_bC))
                .option("price", "За деньги", "разовая покупка у каждого игрока", new ItemStack(Items.field_151043_k))
                .option("advancement", "За достижение", "нужно достижение Minecraft", new ItemStack(Items.field_151062_by))
                .option("quest", "Наградой квеста", "награда FTB Quests «Доступ к подмиру»", new ItemStack(Items.field_151099_bA))
                .option("role", "По роли", "только игроки с выбранными ролями", new ItemStack(Items.field_151057_cb));
    }

    /** Параметр выбранного способа доступа. */
    static void accessValue(Ui ui, Subworld d, Runnable changed) {
        // Only "price", "advancement", "quest" and "role" add controls; "always" and any unknown
        // value add nothing.
        switch (d.access) {
            case "price":
                ui.money("Цена доступа", "Разово для каждого игрока; понимает 1.5k, 2m",
                        d.price, v -> {
                            d.price = v;
                            changed.run();
                        });
                break;
            case "advancement":
                ui.field("Достижение", "id, например minecraft:story/enter_the_nether",
                        d.advancement, v -> {
                            // Trimming here means whitespace-only input counts as empty in the
                            // `problem` check.
                            d.advancement = v.trim();
                            changed.run();
                        }).placeholder("minecraft:story/enter_the_nether");
                break;
            case "quest":
                ui.note(1, "В FTB Quests добавь квесту награду «Доступ к подмиру» и выбери этот подмир. "
                        + "Выдать вручную: &f/subworld unlock <подмир> <ник>");
                break;
            case "role":
                List<Role> roles = RoleManager.all();
                // With no roles the warning is shown and the loop below adds no toggles, so a
                // "role" draft cannot pass `problem`.
                if (roles.isEmpty()) {
                    ui.note(4, "Ролей пока нет — создай их в окне «Роли и теги».");
                }
                for (Role role : roles) {
                    ui.toggle("Роль " + role.title(), role.description.isEmpty()
                                    ? "&8id: " + role.id : role.description,
                            d.roles.contains(role.id), on -> {
                                // Removing first and adding only when on keeps each role id in the
                                // list at most once, even if "on" arrives twice.
                                d.roles.remove(role.id);
                                if (on) {
                                    d.roles.add(role.id);
                                }
                                changed.run();
                            });
                }
                break;
            default:
                break;
        }
    }

    // === фильтр возраста (AgeFilter) ===

    /** Фильтр возраста по /birthday: пусто — без проверки; неверный формат отклоняется сразу при вводе. */
    static void ageField(Ui ui, Subworld d, Runnable changed) {
        // `parse` gives null for both empty and invalid text; the current description is appended
        // to the hint only when it parses.
        AgeFilter age = AgeFilter.parse(d.age);
        ui.field("Проверка возраста", "Пусто — без проверки. 18 — ровно, >=16, <=12, 14-17 (по /birthday)"
                        + (age != null ? ". Сейчас: &f" + age.describe() : ""),
                d.age, v -> {
                    String t = v.trim();
                    // Empty text is allowed and means no check; invalid text throws `UiError`
                    // before assignment, so `age` keeps its old value.
                    if (!t.isEmpty() && AgeFilter.parse(t) == null) {
                        throw new UiError("Не понял фильтр возраста: " + t + ". Примеры: 18, >=16, <=12, 14-17");
                    }
                    d.age = t;
                    changed.run();
                }).placeholder("без проверки").clearable();
    }

    // === конструктор ===

    static void build(Ui ui, WorldsScreen s) {
        EntityPlayerMP player = s.player();
        // The draft is fetched anew on every build, and `problem` and the auto id are computed
        // once and shared by the header, the note and the create button.
        Subworld d = draft(player);
        Runnable none = () -> {
        };
        String problem = problem(d);
        // Same derivation as in `problem`, used for the "/world" preview and as the id field's
        // placeholder.
        String autoId = d.id.isEmpty() ? idFrom(d.name) : d.id;

        ui.row(UiUtil.icon(d.icon), "&6Новый подмир: &f" + (d.name.isEmpty() ? "без названия" : d.name))
                .line("&7" + d.typeTitle() + " · доступ: " + UiUtil.plain(d.accessTitle()))
                .line("&8вход: /world " + (autoId.isEmpty() ? "<id>" : autoId))
                .chip(problem == null ? "готов" : "не готов", problem == null ? 2 : 4)
                .highlight(true);
        if (problem != null) {
            ui.note(4, problem + ".");
        }

        ui.header("Название");
        ui.field("Название", "Как подмир видят игроки; цвета — коды через & (как в чате)",
                        d.name, v -> d.name = v.trim())
                .placeholder("например &6Острова").max(48);
        ui.field("Имя для команд (id)", "Латиница/кириллица, цифры, _ — для /world, запретов и инвентарей. Пусто — из названия.",
                        d.id, v -> d.id = idFrom(v))
                .placeholder(autoId.isEmpty() ? "из названия" : autoId).clearable().max(32);
        ui.field("Иконка", "Предмет в меню: кнопка … — выбрать из всех предметов",
                        d.icon, v -> {
                            String id = UiUtil.parseItemId(v);
                            // An unrecognised item id throws and leaves `icon` unchanged.
                            if (id == null) {
                                throw new UiError("Такого предмета нет: " + v);
                            }
                            d.icon = id;
                        })
                .picker("item");

        ui.header("Мир");
        typeSelect(ui, d.type, v -> d.type = v);
        // These branches read `type` as it was when this build ran, so the type-specific fields
        // follow the stored value.
        if ("normal".equals(d.type)) {
            Ui.Select gen = ui.select("Генерация", "Типы миров ванили и модов", d.worldType,
                    v -> d.worldType = v);
            for (String t : worldTypes()) {
                gen.option(t, t);
            }
        } else if ("flat".equals(d.type)) {
            ui.field("Пресет плоского мира", "Строка как в настройках плоского мира. Пусто — трава.",
                            d.generatorOptions, v -> d.generatorOptions = v.trim())
                    .placeholder("3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;village").clearable()
                    .max(512);
        } else if ("void".equals(d.type)) {
            ui.note(1, "Пустой мир: всё строят админы в шаблоне. "
                    + "У точки входа появится площадка.");
        } else if ("custom".equals(d.type)) {
            uploads(ui, s, d);
        }
        // Uploaded worlds come with their own terrain, so seed and structures are offered only for
        // generated types.
        if (!"custom".equals(d.type)) {
            ui.field("Зерно мира", "Число или любой текст. Пусто — случайное.",
                            d.seed == 0L ? "" : Long.toString(d.seed), v -> {
                                String t1 = v.trim();
                                if (t1.isEmpty()) {
                                    d.seed = 0L;
                                    return;
                                }
                                try {
                                    // Numeric text is used as is; other text uses
                                    // `String.hashCode`, e.g. "abc" gives 96354.
                                    d.seed = Long.parseLong(t1);
                                } catch (NumberFormatException e) {
                                    d.seed = t1.hashCode();
                                }
                            })
                    .placeholder("случайное").clearable();
            ui.toggle("Постройки", "Деревни, крепости, храмы", d.structures, on -> d.structures = on);
        }

        ui.header("Доступ");
        accessSelect(ui, d.access, v -> d.access = v);
        accessValue(ui, d, none);
        ageField(ui, d, none);

        ui.header("Локальные миры");
        ui.toggle("Свой мир у каждой команды", "Как skyblock: у каждой команды своя копия мира. "
                        + "Админы правят шаблон и публикуют изменения во все копии.",
                d.localWorlds || d.glitch, d.glitch, on -> {
                    d.localWorlds = on;
                    // Turning local worlds off also clears `glitch`; otherwise the toggle would
                    // keep showing as on through `glitch`.
                    if (!on) {
                        d.glitch = false;
                    }
                });
        if (d.localWorlds || d.glitch) {
            // Saves are limited to 1–64, and the field is locked under GLITCH because that mark
            // pins the value to 1.
            ui.number("Сохранений у команды", "Сколько своих миров может завести одна команда (1–64)",
                    d.maxSaves, 1L, 64L, v -> d.maxSaves = (int) v)
                    .disabled(d.glitch);
            ui.money("Цена сохранения", "Первый мир бесплатный, каждый следующий — по этой цене",
                    d.savePrice, v -> d.savePrice = v);
            // The border settings appear only together with per-team worlds.
            borderFields(ui, d, none);
        }
        ui.toggle("Пометка GLITCH", "Мир у каждого ИГРОКА свой, одно сохранение; в нём ставят ГЛИТЧ-сундуки",
                d.glitch, on -> {
                    d.glitch = on;
                    // GLITCH implies local worlds with a single save; switching it off leaves
                    // those values as they are.
                    if (on) {
                        d.localWorlds = true;
                        d.maxSaves = 1;
                    }
                });
        ui.toggle("Пометка МИНИ-ИГРА", "Арена «Квестовой гонки» (/race): на каждую игру — своя копия шаблона, "
                        + "у игроков там всегда свой пустой инвентарь. Обычным входом туда не попасть",
                d.minigame, on -> {
                    d.minigame = on;
                    // MINI-GAME also forces local worlds and one save, and it clears GLITCH, so
                    // the two marks never stay on together.
                    if (on) {
                        d.localWorlds = true;
                        d.glitch = false;
                        d.maxSaves = 1;
                    }
                });
        ui.toggle("Свои квесты и магазин", "В подмире видны только его главы FTB Quests, "
                        + "свой прайс магазина и продажи",
                d.ownQuests, on -> d.ownQuests = on);
        ui.toggle("Запретить вход через меню", "Кнопки «Войти» в меню миров не будет "
                        + "(порталы и команды админов работают)", d.noMenuTeleport, on -> d.noMenuTeleport = on);

        ui.footer("Сбросить", 0, () -> {
            // Only the map entry is removed; the next build's call to `draft` creates a new empty
            // one.
            DRAFTS.remove(player.func_110124_au());
            s.setToast("Черновик очищен.");
        }).confirm("Очистить все поля нового подмира?");
        // The button is disabled while a problem exists, but `create` still checks again, since
        // the draft can change between drawing and clicking.
        Ui.Button create = ui.footer("Создать подмир", 2, () -> create(s, player, d))
                .disabled(problem != null);
        if (problem != null) {
            create.tip("&e" + problem);
        } else if (d.perOwner()) {
            create.tip("&7Подмир с локальными мирами создаётся выключенным:",
                    "&7зайди в шаблон, построй, опубликуй и включи.");
        }
    }

    /** Поля барьера мира; показываются для подмиров с локальными мирами. */
    static void borderFields(Ui ui, Subworld d, Runnable changed) {
        // The radius ranges from 0 to 1,000,000 and 0 means no border; step and maximum are shown
        // only when the radius is above 0.
        ui.number("Барьер: начальный радиус", "0 — без барьера. Радиус в блоках от точки появления",
                d.borderStart, 0L, 1_000_000L, v -> {
                    d.borderStart = (int) v;
                    changed.run();
                });
        if (d.borderStart > 0) {
            ui.number("Барьер: шаг расширения", "На сколько растёт за награду квеста «Расширение мира»",
                    d.borderStep, 1L, 100_000L, v -> {
                        d.borderStep = (int) v;
                        changed.run();
                    });
            ui.number("Барьер: предел", "Больше не растёт; 0 — без предела",
                    d.borderMax, 0L, 1_000_000L, v -> {
                        d.borderMax = (int) v;
                        changed.run();
                    });
        }
    }

    /** Список загруженных миров для типа «custom» с выбором шаблона и кнопками обновления и загрузки. */
    private static void uploads(Ui ui, WorldsScreen s, Subworld d) {
        // The uploads list is read anew on each build, so the refresh button below only needs to
        // show a toast.
        List<SubworldUploads.Upload> list = SubworldUploads.list();
        ui.text("&7Положи папку мира (или .zip) в &f" + EcoConfig.subworldsUploadsFolder
                + "&7 рядом с миром сервера или загрузи прямо из игры. "
                + "Мир 1.12.2 или старше, до " + EcoConfig.subworldsMaxUploadMb + " МБ.");
        if (list.isEmpty()) {
            ui.note(4, "Загруженных миров пока нет.");
        }
        for (SubworldUploads.Upload u : list) {
            // The selection is matched by upload name against `template`.
            boolean sel = u.name.equals(d.template);
            Ui.Row row = ui.row(new ItemStack(u.error == null ? Items.field_151098_aY : Items.field_151148_bJ),
                    (sel ? "&a" : u.error == null ? "&e" : "&7") + u.name)
                    .line("&7" + (u.zip ? "архив .zip" : "папка") + ", " + Fmt.bytes(u.size)
                            + ", регионов: " + u.regions
                            + (u.levelName.isEmpty() ? "" : " · «" + u.levelName + "»"))
                    .line(u.error == null
                            ? u.modded ? "&8мир с модами — блоки пересчитаются" : "&8ванильный мир"
                            : "&cне подходит: " + u.error)
                    .highlight(sel);
            if (sel) {
                row.chip("выбран", 2);
            }
            // Uploads with an error get no select button, so this screen can only pick an
            // error-free template.
            if (u.error == null) {
                row.button(sel ? "Выбран" : "Выбрать", sel ? 0 : 1, () -> d.template = u.name)
                        .disabled(sel);
            }
        }
        Ui.Buttons b = ui.buttons();
        b.add("Обновить список", 0, () -> s.setToast("Список обновлён."));
        // загрузка из игры: меню закрывается, клиенту уходит предельный размер загрузки
        if (EcoConfig.subworldsClientUpload) {
            b.add("Загрузить из игры", 1, () -> {
                // The menu closes first; the client then receives packet kind 0 with the maximum
                // upload size stored under "max".
                s.close();
                NBTTagCompound tag = new NBTTagCompound();
                tag.func_74772_a("max", SubworldUploads.maxBytes());
                PacketHandler.sendTo(new PacketSubworldClient(0, tag), s.player());
            });
        }
    }

    private static void create(WorldsScreen s, EntityPlayerMP player, Subworld d) {
        // Admin rights are checked only inside the click handler, at the moment of creation.
        if (!Perms.isAdmin(player)) {
            throw new UiError("Только для админов.");
        }
        String problem = problem(d);
        if (problem != null) {
            throw new UiError(problem + ".");
        }
        // The id is fixed before the manager call, so the registry lookup below uses the same id
        // that was saved.
        if (d.id.isEmpty()) {
            d.id = idFrom(d.name);
        }
        String error = SubworldManager.create(d, player);
        // A non-null result is an error message; the draft is kept so the player can fix it and
        // retry.
        if (error != null) {
            throw new UiError(UiUtil.plain(error));
        }
        // The draft is dropped only after a successful creation.
        DRAFTS.remove(player.func_110124_au());
        Subworld created = SubworldRegistry.get(d.id);
        ChatUtil.send(player, "&aПодмир &f" + d.name + " &aсоздан (&f/world " + d.id + "&a).");
        // The chat confirmation is sent even if the registry lookup returns null; in that case the
        // subworld screen is not opened.
        if (created != null) {
            new SubworldScreen(player, created.id)
                    .withToast(created.perOwner()
                            ? "Подмир создан выключенным: зайди в шаблон, построй, нажми «Опубликовать» и включи."
                            : "Подмир создан! Вход: /world " + created.id)
                    .open();
        }
    }
}
