/*
 * Admin-only chest GUI for building a new subworld definition and submitting it. Each admin edits
 * one Subworld draft, kept in a static map by UUID, so closing and reopening the menu keeps
 * earlier answers. The menu has two modes. In the draft form, clicks toggle fields, cycle options
 * or ask for chat input. In the upload picker, the admin picks a SubworldUploads entry, whose name
 * is written into the draft template before the form reopens. The create button runs the same
 * problem() check that colours it, fills a missing id from the name, hands the draft to
 * SubworldManager.create and, on success, drops the draft and opens the edit menu for the new
 * subworld.
 */
package com.drararia.subworld.menu;

import com.drararia.config.EcoConfig;
import com.drararia.dates.AgeFilter;
import com.drararia.menu.ChatPrompt;
import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketSubworldClient;
import com.drararia.role.RoleManager;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldUploads;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldType;

/**
 * GUI создания подмира. Черновик хранится по игроку и сохраняется между заходами в меню.
 */
public class SubworldCreateMenu extends SubMenu {

    /**
     * Drafts shared by all menu instances, keyed by player UUID. An entry appears on the first
     * draft() call and leaves only through a Shift-click reset on slot 47 or a successful create.
     * Chat answers compare against this entry by identity to detect either case.
     */
    private static final Map<UUID, Subworld> DRAFTS = new HashMap<>();

    /**
     * True for the upload picker, false for the draft form; it is fixed per instance, so switching
     * mode opens a new menu.
     */
    private final boolean uploads;
    /**
     * Zero-based page of the upload list, with 36 entries per page; buildUploads caps it at the
     * last page.
     */
    private int page;

    public SubworldCreateMenu(EntityPlayerMP player, boolean uploads, int page) {
        super(player, uploads ? "Свой мир: загрузки" : "Создать подмир", 6);
        this.uploads = uploads;
        this.page = page;
    }

    /**
     * Entry point: non-admins get nothing opened, and the form always starts on the draft view at
     * page 0.
     */
    public static void open(EntityPlayerMP player) {
        if (!Perms.isAdmin(player)) {
            return;
        }
        new SubworldCreateMenu(player, false, 0).open();
    }

    /**
     * Rebuilds the menu for the given player with the same mode and page.
     */
    @Override
    protected ChestMenu reopen(EntityPlayerMP who) {
        return new SubworldCreateMenu(who, uploads, page);
    }

    /**
     * Returns the player's draft, creating one with an empty name on first use so the form can
     * call isEmpty and trim on d.name right away.
     */
    private Subworld draft() {
        Subworld d = DRAFTS.get(player.func_110124_au());
        if (d == null) {
            d = new Subworld();
            d.name = "";
            DRAFTS.put(player.func_110124_au(), d);
        }
        return d;
    }

    /** Имена типов генерации для обычного мира. */
    static List<String> worldTypes() {
        // Walks the world-type registry in order, skipping null slots and three excluded types,
        // and returns each remaining type's name; this order is the cycle used by slot 13.
        List<String> out = new ArrayList<>();
        for (WorldType t : WorldType.field_77139_a) {
            if (t == null || t == WorldType.field_77138_c || t == WorldType.field_180272_g
                    || t == WorldType.field_77136_e) {
                continue; // плоский, настраиваемый и default_1_1 здесь не предлагаются
            }
            out.add(t.func_77127_a());
        }
        // Fallback so the list is never empty, because clickDraft takes a modulo by its size.
        if (out.isEmpty()) {
            out.add("default");
        }
        return out;
    }

    /**
     * Builds a command id from a display name. Colour codes are converted and stripped, then the
     * text is trimmed and lowercased. Letters, digits and underscores are kept, spaces and hyphens
     * become underscores, and anything else is dropped. For plain text "My World-2!" the result is
     * "my_world_2". Letters follow Character.isLetterOrDigit, so non-Latin letters are kept too.
     */
    static String idFrom(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : ChatUtil.strip(ChatUtil.color(name)).trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_') {
                sb.append(c);
            } else if (c == ' ' || c == '-') {
                sb.append('_');
            }
        }
        String s = sb.toString();
        // Caps the id at 32 characters. A name made only of punctuation yields an empty id, which
        // problem() then passes to SubworldRegistry.idAvailable.
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    /**
     * Clears every top slot first so buttons from the other mode or an earlier state don't linger.
     * It then frames rows 0 and 5 with filler, draws the current mode's buttons over them and
     * always puts the close button in slot 53.
     */
    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) {
            setButton(i, ItemStack.field_190927_a);
        }
        fillRow(0, filler());
        fillRow(5, filler());
        if (uploads) {
            buildUploads();
        } else {
            buildDraft();
        }
        setButton(53, Icons.close());
    }

    /**
     * Draws the form from the current draft; each button shows the stored value and the click it
     * expects, matched slot for slot by clickDraft.
     */
    private void buildDraft() {
        Subworld d = draft();

        // Summary icon; an empty name or id shows a placeholder instead of blank text.
        setButton(4, Icons.of(icon(d.icon), "&6Новый подмир: &f"
                        + (d.name.isEmpty() ? "без названия" : d.name),
                "&7id: &f" + (d.id.isEmpty() ? "—" : d.id),
                "&7Тип: &f" + d.typeTitle(),
                "&7Доступ: &f" + ChatUtil.strip(d.accessTitle()),
                "&7Локальные миры: &f" + (d.perOwner() ? "да" : "нет")));

        setButton(10, Icons.of(Items.field_151057_cb, "&fНазвание", new String[]{line(d.name),
                "&7& — цвета", "&8ЛКМ — ввести"}));
        setButton(11, Icons.of(Items.field_151121_aF, "&fИмя для команд (id)", new String[]{line(d.id),
                "&7Для /world, запретов и групп инвентаря",
                "&7буквы, цифры, _", "&8ЛКМ — ввести"}));

        setButton(12, Icons.of(typeIcon(d.type), "&fТип мира: &e" + d.typeTitle(),
                new String[]{"&7обычный → ад → край → плоский →", "&7пустота → свой загруженный", "&8ЛКМ — сменить"}));
        // Slot 13 depends on the type: the generator for normal, the preset for flat, the template
        // for custom and a note for void. Nether and end leave the slot empty.
        if ("normal".equals(d.type)) {
            setButton(13, Icons.of(new ItemStack(Blocks.field_150345_g), "&fГенерация: &e" + d.worldType,
                    "&7Все типы: &f" + String.join(", ", worldTypes()), "&8ЛКМ — следующий"));
        } else if ("flat".equals(d.type)) {
            setButton(13, Icons.of(new ItemStack(Blocks.field_150349_c), "&fПресет плоского мира",
                    line(d.generatorOptions.isEmpty() ? "по умолчанию (трава)" : d.generatorOptions),
                    "&7Строка как в настройках плоского мира", "&8ЛКМ — ввести, Shift+ЛКМ — по умолчанию"));
        } else if ("custom".equals(d.type)) {
            setButton(13, Icons.of(Items.field_151098_aY, "&fЗагруженный мир: &e"
                            + (d.template.isEmpty() ? "не выбран" : d.template),
                    new String[]{"&7Папка " + EcoConfig.subworldsUploadsFolder + " на сервере",
                    "&7или загрузка из игры (до " + EcoConfig.subworldsMaxUploadMb + " МБ)",
                    "&8ЛКМ — выбрать"}));
        } else if ("void".equals(d.type)) {
            setButton(13, Icons.of(new ItemStack(Blocks.field_150359_w), "&fПустота",
                    "&7Пустой мир: всё строят админы в шаблоне",
                    "&7(у точки входа появится площадка)"));
        }

        // Seed 0 is shown as random, and 0 is also the value Shift-click stores.
        setButton(14, Icons.of(Items.field_151014_N, "&fЗерно мира", new String[]{line(d.seed == 0
                ? "случайное" : Long.toString(d.seed)), "&8ЛКМ — ввести (число или текст), Shift+ЛКМ — случайное"}));
        setButton(15, toggle(d.structures, "Постройки (деревни, крепости)"));

        setButton(19, Icons.of(Items.field_151043_k, "&fДоступ: &e" + ChatUtil.strip(d.accessTitle()),
                new String[]{"&7всегда → за оплату → за достижение →", "&7наградой в квестах → по роли",
                "&8ЛКМ — сменить"}));
        setButton(20, accessValueIcon(d));

        // A null parse result means no filter, so an empty age string is shown as none.
        AgeFilter age = AgeFilter.parse(d.age);
        setButton(21, Icons.of(new ItemStack(Blocks.field_150414_aQ), "&fПроверка возраста",
                age == null ? "&8нет" : "&f" + age.describe(),
                "&7Фильтр: 18, >=16, <=12, 14-17",
                "&8ЛКМ — ввести, Shift+ЛКМ — убрать"));

        // Глитч-режим подразумевает локальные миры.
        setButton(28, toggle(d.localWorlds || d.glitch, "Локальные миры",
                "&7У каждой команды своя копия мира", "&7(как skyblock), админы правят шаблон"));
        // maxSaves is set through slot 29 within 1–64, or forced to 1 by the GLITCH toggle.
        setButton(29, Icons.of(Items.field_151122_aG, "&fСохранений у команды: &e" + d.maxSaves,
                new String[]{"&7Сколько локальных миров может", "&7завести одна команда", "&8ЛКМ — ввести"}));
        setButton(30, Icons.of(Items.field_151074_bl, "&fЦена сохранения: &e"
                        + (d.savePrice > 0 ? Fmt.money(d.savePrice) : "бесплатно"),
                new String[]{"&7Первый мир бесплатный, дальше — по цене", "&8ЛКМ — ввести"}));

        // With start 32, step 16 and max 256 the title reads "32 / +16 / до 256". A max of 0 drops
        // the last part, and a start of 0 shows no border at all.
        setButton(31, Icons.of(new ItemStack(Blocks.field_150411_aY), "&fБарьер: &e"
                        + (d.borderStart > 0 ? d.borderStart + " / +" + d.borderStep
                        + (d.borderMax > 0 ? " / до " + d.borderMax : "") : "нет"),
                "&7Начальный радиус, шаг расширения, предел",
                "&7(расширяет награда квеста «Расширение мира»)",
                "&8ЛКМ — ввести «радиус шаг предел», Shift+ЛКМ — без барьера"));
        setButton(32, toggle(d.ownQuests, "Свои квесты и магазин",
                "&7В подмире видны только его главы квестов,", "&7свой прайс магазина и продажи"));

        setButton(33, toggle(d.glitch, "Пометка GLITCH",
                "&7Мир у каждого ИГРОКА свой, одно сохранение;", "&7в нём ставят ГЛИТЧ-сундуки"));

        setButton(34, Icons.of(icon(d.icon), "&fИконка",
                "&7Предмет в руке станет иконкой", "&8ЛКМ — взять из руки"));

        setButton(45, Icons.back());
        setButton(47, Icons.of(Items.field_151117_aB, "&fСбросить черновик", new String[]{"&8Shift+ЛКМ"}));

        // The same check guards create(), so the button colour matches what a click will do.
        String problem = problem(d);
        setButton(49, problem == null ? Icons.green("&a&lСоздать подмир",
                        "&7Подмир с локальными мирами создаётся",
                        "&7выключенным: подготовь шаблон,",
                        "&7опубликуй и включи в настройках")
                : Icons.red("&cЕщё не готово", "&7" + problem));
    }

    /**
     * Picks the item for the type button; normal and any unknown type share the flat icon.
     */
    private static Item typeIcon(String type) {
        switch (type) {
            case "nether": return block(Blocks.field_150424_aL);
            case "end": return block(Blocks.field_150377_bs);
            case "flat": return block(Blocks.field_150349_c);
            case "void": return block(Blocks.field_150359_w);
            case "custom": return Items.field_151098_aY;
            default: return block(Blocks.field_150349_c);
        }
    }

    /**
     * Draws the second access button, whose meaning follows d.access; "always" and any
     * unrecognised value fall to the default icon.
     */
    private ItemStack accessValueIcon(Subworld d) {
        switch (d.access) {
            case "price":
                return Icons.of(Items.field_151074_bl, "&fЦена доступа: &e" + Fmt.money(d.price),
                        new String[]{"&8ЛКМ — ввести"});
            case "advancement":
                return Icons.of(Items.field_151062_by, "&fДостижение: " + line(d.advancement),
                        new String[]{"&7id, например minecraft:story/enter_the_nether", "&8ЛКМ — ввести"});
            // Lists the known role ids from RoleManager as a hint next to the current roles.
            case "role":
                return Icons.of(Items.field_151057_cb, "&fРоли: " + line(String.join(", ", d.roles)),
                        new String[]{"&7Есть: &f" + String.join(", ", RoleManager.ids()),
                        "&8ЛКМ — ввести через запятую"});
            case "quest":
                return Icons.of(Items.field_151099_bA, "&fНаградой в квестах",
                        new String[]{"&7В FTB Quests добавь награду «Доступ к подмиру»", "&7и выбери этот подмир"});
            default:
                return Icons.of(Items.field_151166_bC, "&fДоступен всем");
        }
    }

    /** Что мешает создать; null — всё готово. */
    private static String problem(Subworld d) {
        // The checks run in a fixed order and report only the first failure: name, id, template
        // for the custom type, advancement, roles.
        if (d.name.trim().isEmpty()) {
            return "Введи название";
        }
        // An empty id is checked as the id create() will later derive from the name, so the
        // preview and the result agree.
        String id = d.id.isEmpty() ? idFrom(d.name) : d.id;
        if (!SubworldRegistry.idAvailable(id)) {
            return "id «" + id + "» занят или некорректен";
        }
        if ("custom".equals(d.type) && d.template.isEmpty()) {
            return "Выбери загруженный мир";
        }
        if ("advancement".equals(d.access) && d.advancement.isEmpty()) {
            return "Укажи достижение";
        }
        if ("role".equals(d.access) && d.roles.isEmpty()) {
            return "Укажи роли";
        }
        return null;
    }

    private void buildUploads() {
        // Reads the upload list fresh on every build, so the refresh button on slot 51 needs no
        // work of its own.
        List<SubworldUploads.Upload> list = SubworldUploads.list();
        // Caps the page at pages(...) - 1, which pulls back a page left over after the list shrank
        // or one advanced by slot 50.
        page = Math.min(page, pages(list.size(), 36) - 1);
        Subworld d = draft();
        // Entries fill slots 9 to 44; page 1 shows list indexes 36 to 71.
        for (int i = 0; i < 36 && page * 36 + i < list.size(); i++) {
            SubworldUploads.Upload u = list.get(page * 36 + i);
            // The entry whose name equals the draft template gets a tick and a glint.
            boolean sel = u.name.equals(d.template);
            ItemStack icon = Icons.of(u.error == null ? Items.field_151098_aY : Items.field_151148_bJ,
                    (sel ? "&a✔ " : u.error == null ? "&e" : "&7") + u.name,
                    new String[]{"&7" + (u.zip ? "архив .zip" : "папка") + ", " + Fmt.bytes(u.size)
                            + ", регионов: " + u.regions,
                    u.levelName.isEmpty() ? "" : "&7Название в игре: &f" + u.levelName,
                    u.modded ? "&7Мир с модами — блоки пересчитываются" : "&7Ванильный мир",
                    u.error == null ? "&8ЛКМ — выбрать" : "&cНе подходит: " + u.error});
            setButton(9 + i, sel ? Icons.glint(icon) : icon);
        }
        setButton(4, Icons.of(Items.field_151122_aG, "&6Свои миры",
                new String[]{"&7Положи папку мира (или .zip) в папку",
                "&f" + EcoConfig.subworldsUploadsFolder + " &7рядом с миром сервера,",
                "&7или загрузи прямо из игры.",
                "&7Мир должен быть из 1.12.2 или старше,",
                "&7до " + EcoConfig.subworldsMaxUploadMb + " МБ."}));

        // The in-game upload button appears only when the config enables client uploads, and
        // clickUploads checks the same flag.
        if (EcoConfig.subworldsClientUpload) {
            setButton(47, Icons.of(Items.field_151061_bv, "&bЗагрузить из игры",
                    new String[]{"&7Выбрать мир из своих одиночных",
                    "&7сохранений и отправить на сервер", "&8ЛКМ — открыть"}));
        }
        setButton(51, Icons.of(Items.field_151111_aL, "&fОбновить список", new String[]{"&8ЛКМ"}));
        if (page > 0) {
            setButton(48, Icons.arrowLeft("&eНазад"));
        }
        if (page < pages(list.size(), 36) - 1) {
            setButton(50, Icons.arrowRight("&eДальше"));
        }
        setButton(45, Icons.back());
    }

    /**
     * Admin status is rechecked on every click, so a player who lost it mid-session is stopped
     * before any edit.
     */
    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        if (!Perms.isAdmin(player)) {
            player.func_71053_j();
            return;
        }
        // Shift-click arrives as QUICK_MOVE and selects the alternate action on several form
        // slots.
        boolean shift = type == ClickType.QUICK_MOVE;
        // Slot 53 is handled before the mode split because both views put the close button there.
        if (slot == 53) {
            player.func_71053_j();
            return;
        }
        if (uploads) {
            clickUploads(slot);
        } else {
            clickDraft(slot, shift);
        }
    }

    /**
     * Handles picker clicks: navigation slots return early, and any other slot is mapped to a list
     * entry.
     */
    private void clickUploads(int slot) {
        if (slot == 45) {
            new SubworldCreateMenu(player, false, 0).open();
            return;
        }
        // Slot 47 acts only when client upload is enabled. It sends the client an opcode 0 packet
        // carrying the byte limit from SubworldUploads.maxBytes under "max".
        if (slot == 47 && EcoConfig.subworldsClientUpload) {
            player.func_71053_j();
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74772_a("max", SubworldUploads.maxBytes());
            PacketHandler.sendTo(new PacketSubworldClient(0, tag), player);
            return;
        }
        if (slot == 48 && page > 0) {
            page--;
            return;
        }
        // There is no upper bound here; the next build caps the page.
        if (slot == 50) {
            page++;
            return;
        }
        // Refresh needs nothing beyond the rebuild, which re-reads the upload list.
        if (slot == 51) {
            return;
        }
        List<SubworldUploads.Upload> list = SubworldUploads.list();
        // Slot 9 on page 0 maps to index 0, and slot 10 on page 2 maps to 2*36+10-9 = 73. Slots
        // outside 9–44 and indexes past the end of the list are ignored.
        int index = page * 36 + slot - 9;
        if (slot < 9 || slot >= 45 || index < 0 || index >= list.size()) {
            return;
        }
        SubworldUploads.Upload u = list.get(index);
        // An unusable upload is reported in chat and not selected.
        if (u.error != null) {
            ChatUtil.send(player, "&cМир «" + u.name + "» не подходит: " + u.error);
            return;
        }
        // Choosing an upload stores its name as the template and returns to the form on page 0.
        draft().template = u.name;
        new SubworldCreateMenu(player, false, 0).open();
    }

    /** Ввод в чат, но только если это всё ещё тот же черновик и игрок по-прежнему админ. */
    private void ask(String question, Subworld d, SubMenu.Input input) {
        // The draft is compared by reference. After a reset or a successful create the old object
        // no longer matches, so a late answer is dropped instead of editing a discarded draft.
        prompt(question, new SubMenu.Input() {
            @Override
            public void accept(EntityPlayerMP who, String text) {
                if (DRAFTS.get(who.func_110124_au()) == d && Perms.isAdmin(who)) {
                    input.accept(who, text);
                }
            }
        });
    }

    /**
     * Applies a form click to the draft. Instant edits change the draft directly, while fields
     * that need text go through ask() and change only when the chat answer arrives.
     */
    private void clickDraft(int slot, boolean shift) {
        final Subworld d = draft();
        switch (slot) {
            case 10:
                ask("&eНазвание подмира (& — цвета):", d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        // Only a still-empty id follows the name, so an id set by hand survives
                        // renaming.
                        d.name = text.trim();
                        if (d.id.isEmpty()) {
                            d.id = idFrom(d.name);
                        }
                    }
                });
                return;
            case 11:
                ask("&eid подмира (буквы, цифры, _):", d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        // A typed id passes through the same filter as a derived one.
                        d.id = idFrom(text);
                    }
                });
                return;
            case 12:
                d.type = nextType(d.type);
                return;
            case 13:
                if ("normal".equals(d.type)) {
                    List<String> types = worldTypes();
                    // An unknown current value gives index -1, so the next one is the first entry;
                    // with three types, index 2 wraps to 0.
                    int i = types.indexOf(d.worldType);
                    d.worldType = types.get((i + 1) % types.size());
                } else if ("flat".equals(d.type)) {
                    if (shift) {
                        // Shift-click clears the preset, which the form then shows as the default
                        // preset.
                        d.generatorOptions = "";
                        return;
                    }
                    ask("&eПресет плоского мира, например &f3;minecraft:bedrock,2*minecraft:dirt,"
                            + "minecraft:grass;1;village", d, new SubMenu.Input() {
                        @Override
                        public void accept(EntityPlayerMP who, String text) {
                            d.generatorOptions = text.trim();
                        }
                    });
                } else if ("custom".equals(d.type)) {
                    new SubworldCreateMenu(player, true, 0).open();
                }
                return;
            case 14:
                if (shift) {
                    d.seed = 0;
                    return;
                }
                ask("&eЗерно мира (число или любой текст):", d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        String t = text.trim();
                        try {
                            // Numeric text is used as is; other text becomes its String hashCode,
                            // so the same word always gives the same seed. Entering 0 stores 0,
                            // which is shown as random.
                            d.seed = Long.parseLong(t);
                        } catch (NumberFormatException e) {
                            d.seed = t.hashCode();
                        }
                    }
                });
                return;
            case 15:
                d.structures = !d.structures;
                return;
            case 19:
                d.access = nextAccess(d.access);
                return;
            case 20:
                accessValue(d);
                return;
            case 21:
                if (shift) {
                    d.age = "";
                    return;
                }
                ask("&eФильтр возраста: 18 (ровно), >=16, <=12, 14-17", d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        // An invalid filter is rejected with a message and the old value is kept;
                        // a valid one is stored trimmed.
                        if (AgeFilter.parse(text) == null) {
                            ChatUtil.send(who, "&cНе понял фильтр.");
                            return;
                        }
                        d.age = text.trim();
                    }
                });
                return;
            case 28:
                // Turning local worlds off also clears GLITCH, so the two flags stay in line with
                // how slot 28 displays them.
                d.localWorlds = !d.localWorlds;
                if (!d.localWorlds) {
                    d.glitch = false;
                }
                return;
            case 29:
                ask("&eСколько сохранений (локальных миров) у одной команды, 1–64:", d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        // SubMenu.number checks the range; a null result means the input was
                        // rejected and the old value is kept.
                        Long v = SubMenu.number(who, text, 1, 64);
                        if (v != null) {
                            d.maxSaves = v.intValue();
                        }
                    }
                });
                return;
            case 30:
                ask("&eЦена каждого сохранения после первого (0 — бесплатно):", d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        Long v = SubMenu.number(who, text, 0, 2305843009213693951L);
                        if (v != null) {
                            d.savePrice = v;
                        }
                    }
                });
                return;
            case 31:
                if (shift) {
                    // Start 0 means no border; step and max are kept for the next entry.
                    d.borderStart = 0;
                    return;
                }
                ask("&eБарьер: &fрадиус шаг предел &e(например &f32 16 256&e; предел 0 — без предела)",
                        d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        border(who, d, text);
                    }
                });
                return;
            case 32:
                d.ownQuests = !d.ownQuests;
                return;
            case 33:
                d.glitch = !d.glitch;
                // Enabling GLITCH forces local worlds on with a single save; disabling it leaves
                // both as they are.
                if (d.glitch) {
                    d.localWorlds = true;
                    d.maxSaves = 1;
                }
                return;
            case 34: {
                // The icon comes from the main hand; an empty hand changes nothing.
                ItemStack held = player.func_184614_ca();
                if (held.func_190926_b()) {
                    ChatUtil.send(player, "&eВозьми предмет в руку.");
                    return;
                }
                d.icon = ItemKey.of(held, false, true).serialize();
                return;
            }
            case 45:
                new WorldsMenu(player, 0, 0).open();
                return;
            case 47:
                // Reset needs Shift-click and a plain click does nothing; the next draft() call
                // then creates a fresh draft.
                if (shift) {
                    DRAFTS.remove(player.func_110124_au());
                }
                return;
            case 49:
                // create runs its own checks, so clicking while the button is red just reports the
                // problem.
                create(d);
                return;
            default:
        }
    }

    /** Ввод границ одной строкой: «радиус шаг предел». Предел 0 — без предела. */
    static void border(EntityPlayerMP who, Subworld d, String text) {
        // Separators may be any run of spaces, commas, semicolons or slashes, so "32, 16/256"
        // splits into three parts.
        String[] parts = text.trim().split("[\\s,;/]+");
        try {
            int start = Integer.parseInt(parts[0]);
            // A missing step or max keeps the draft's current value, so "64" changes only the
            // start radius.
            int step = parts.length > 1 ? Integer.parseInt(parts[1]) : d.borderStep;
            int max = parts.length > 2 ? Integer.parseInt(parts[2]) : d.borderMax;
            // All three values are validated before any is written, so one value out of range
            // leaves the draft untouched.
            if (start < 0 || start > 1_000_000 || step < 1 || step > 100_000 || max < 0 || max > 1_000_000) {
                ChatUtil.send(who, "&cЧисла вне допустимых пределов.");
                return;
            }
            d.borderStart = start;
            d.borderStep = step;
            d.borderMax = max;
        } catch (NumberFormatException e) {
            ChatUtil.send(who, "&cНужно три числа: радиус шаг предел.");
        }
    }

    /**
     * Asks for the value that matches the access mode; "always" and "quest" need no input, so
     * nothing happens for them.
     */
    private void accessValue(final Subworld d) {
        switch (d.access) {
            case "price":
                ask("&eЦена доступа (разово, для каждого игрока):", d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        Long v = SubMenu.number(who, text, 0, 2305843009213693951L);
                        if (v != null) {
                            d.price = v;
                        }
                    }
                });
                return;
            case "advancement":
                ask("&eid достижения (например &fminecraft:story/enter_the_nether&e):", d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        d.advancement = text.trim();
                    }
                });
                return;
            case "role":
                ask("&eРоли через запятую (&f" + String.join(", ", RoleManager.ids()) + "&e):",
                        d, new SubMenu.Input() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        // The list is replaced, not merged. Entries are trimmed and lowercased and
                        // blanks are skipped, so " VIP, ,admin" gives vip and admin. An empty
                        // answer leaves no roles, which problem() then reports.
                        d.roles.clear();
                        for (String part : text.split(",")) {
                            if (!part.trim().isEmpty()) {
                                d.roles.add(part.trim().toLowerCase(Locale.ROOT));
                            }
                        }
                    }
                });
                return;
            default:
        }
    }

    /**
     * Cycles normal, nether, end, flat, void, custom and back; custom and any unknown value
     * restart at normal.
     */
    static String nextType(String type) {
        switch (type) {
            case "normal": return "nether";
            case "nether": return "end";
            case "end": return "flat";
            case "flat": return "void";
            case "void": return "custom";
            default: return "normal";
        }
    }

    /**
     * Cycles always, price, advancement, quest, role; role and any unknown value fall back to
     * always.
     */
    static String nextAccess(String access) {
        switch (access) {
            case "always": return "price";
            case "price": return "advancement";
            case "advancement": return "quest";
            case "quest": return "role";
            default: return "always";
        }
    }

    private void create(Subworld d) {
        // The pending chat prompt for this player is cancelled before the draft is checked and
        // submitted.
        ChatPrompt.cancel(player);
        String problem = problem(d);
        if (problem != null) {
            ChatUtil.send(player, "&c" + problem + ".");
            return;
        }
        // Uses the same derivation problem() checked, so the stored id is the one that was
        // validated.
        if (d.id.isEmpty()) {
            d.id = idFrom(d.name);
        }
        // A non-null result is error text shown to the player; the draft is kept so it can be
        // corrected.
        String error = SubworldManager.create(d, player);
        if (error != null) {
            ChatUtil.send(player, error);
            return;
        }
        // The draft is dropped only after success, so any late chat answer then fails the identity
        // check in ask().
        DRAFTS.remove(player.func_110124_au());
        Subworld created = SubworldRegistry.get(d.id);
        ChatUtil.send(player, "&aПодмир &f" + d.name + " &aсоздан (&f/world " + d.id + "&a).");
        // If the registry lookup returns null, both follow-ups are skipped.
        if (created != null && created.perOwner()) {
            ChatUtil.send(player, "&7Он пока выключен: зайди в шаблон (ПКМ по подмиру в меню),"
                    + " построй, нажми «Опубликовать» в настройках и включи подмир.");
        }
        if (created != null) {
            new SubworldEditMenu(player, created.id, SubworldEditMenu.Page.MAIN).open();
        }
    }
}
