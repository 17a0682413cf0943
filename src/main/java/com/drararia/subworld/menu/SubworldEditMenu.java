/*
 * Builds and handles an admin chest menu that edits one subworld, looked up by id, across three
 * pages chosen by the Page value. buildButtons draws the frame: slots are cleared, rows 0 and 5
 * are filled, a summary sits at slot 4, and tabs, close and delete sit in the bottom row; it then
 * hands the middle area to buildMain, buildRules or buildLook. onButton checks admin rights,
 * handles the bottom row itself, and then sends the click to clickMain, clickRules or clickLook
 * for the page in view. The subworld is fetched from SubworldRegistry on every use instead of
 * being held, so a deleted subworld only leaves a notice on screen. Direct changes go through
 * changed(), and text prompts go through edit(), which fetches the subworld again when the answer
 * arrives.
 */
package com.drararia.subworld.menu;

import com.drararia.dates.AgeFilter;
import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.role.RoleManager;
import com.drararia.shop.ShopList;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldBorder;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldInfo;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldQuests;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldRules;
import com.drararia.subworld.SubworldShops;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/** Admin menu for editing one subworld: main settings, rules and look pages. */
public class SubworldEditMenu extends SubMenu {

    /** Which page of the menu is open. */
    public enum Page { MAIN, RULES, LOOK }

    /**
     * Registry key of the edited subworld. Only the key is kept, so every draw and click goes
     * through sw() and sees the registry as it is at that moment, including a deletion made
     * elsewhere.
     */
    private final String id;
    /**
     * Page shown by this instance. It is fixed for the instance's life; switching tabs opens a new
     * SubworldEditMenu with another Page rather than changing this field.
     */
    private final Page view;
    /**
     * Holds the value from arm() after the first shift-click on the delete slot; armed() picks the
     * button label from it and confirmed() decides whether the second shift-click deletes. It
     * starts at the Java default of 0 and is not copied by reopen, so a rebuilt menu starts
     * unarmed.
     */
    private long deleteArmed;

    /**
     * The last argument, 6, matches the six rows (0 to 5) that fillRow fills and the slot numbers
     * up to 53 used below; the title is a fixed prefix followed by the id.
     */
    public SubworldEditMenu(EntityPlayerMP player, String id, Page view) {
        super(player, "\u041f\u043e\u0434\u043c\u0438\u0440: " + id, 6);
        this.id = id;
        this.view = view;
    }

    /**
     * Returns a fresh menu on the same id and page; any armed deletion state is dropped because
     * only id and view are passed on.
     */
    @Override
    protected ChestMenu reopen(EntityPlayerMP player) {
        return new SubworldEditMenu(player, id, view);
    }

    /**
     * Fresh registry lookup by id; it can give null once the subworld has been deleted, and every
     * caller checks for that before touching fields.
     */
    private Subworld sw() {
        return SubworldRegistry.get(id);
    }

    /**
     * Every top slot is first cleared with field_190927_a so icons from another page or an earlier
     * state cannot linger. Rows 0 and 5 then get filler, and the later setButton calls for slot 4
     * and slots 45 to 53 overwrite that filler in place.
     */
    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) {
            setButton(i, ItemStack.field_190927_a);
        }
        fillRow(0, filler());
        fillRow(5, filler());

        Subworld sw = sw();
        // With the subworld gone, only a notice at the center slot and a back button are drawn and
        // the method returns before any page or tab is built.
        if (sw == null) {
            setButton(22, Icons.red("&c\u041f\u043e\u0434\u043c\u0438\u0440 \u0443\u0434\u0430\u043b\u0451\u043d"));
            setButton(45, Icons.back());
            return;
        }

        // Counts the subworld's dimensions whose isInstance() is true; for a template plus two
        // instance dims this gives 2. The count feeds the header, the GLITCH toggle lore and the
        // instances button on the main page.
        List<SubworldDim> dims = SubworldRegistry.dimsOf(sw.id);
        int instances = 0;
        for (SubworldDim d : dims) {
            if (d.isInstance()) {
                instances++;
            }
        }

        // Summary icon at slot 4. The lore is name and id, type, access title passed through
        // ChatUtil.strip, then either the instance count or a shared-world line depending on
        // perOwner(), the template version only for perOwner() (an empty lore line otherwise),
        // creator with Fmt.timestamp, and the enabled state.
        setButton(4, Icons.of(icon(sw.icon), "&6" + sw.name + " &7(" + sw.id + ")",
                "&7\u0422\u0438\u043f: &f" + sw.typeTitle(),
                "&7\u0414\u043e\u0441\u0442\u0443\u043f: &f" + ChatUtil.strip(sw.accessTitle()),
                sw.perOwner()
                        ? "&7\u041b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0445 \u043c\u0438\u0440\u043e\u0432: &f" + instances
                        : "&7\u041e\u0431\u0449\u0438\u0439 \u043c\u0438\u0440 \u0434\u043b\u044f \u0432\u0441\u0435\u0445",
                sw.perOwner() ? "&7\u0412\u0435\u0440\u0441\u0438\u044f \u0448\u0430\u0431\u043b\u043e\u043d\u0430: &f" + sw.templateVersion : "",
                "&7\u0421\u043e\u0437\u0434\u0430\u043b: &f" + sw.creator + " &7" + Fmt.timestamp(sw.created),
                sw.enabled ? "&a\u0432\u043a\u043b\u044e\u0447\u0451\u043d" : "&c\u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d"));

        // MAIN has no case of its own and is handled by default, so buildMain is what any view
        // other than RULES or LOOK gets.
        switch (view) {
            case RULES:
                buildRules(sw);
                break;
            case LOOK:
                buildLook(sw);
                break;
            default:
                buildMain(sw, instances);
                break;
        }

        // Bottom row shared by all pages; slots 46 to 48 map one-to-one to the cases in onButton
        // that open a new menu on MAIN, RULES or LOOK.
        setButton(45, Icons.back());
        setButton(46, tab("\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0435", Page.MAIN, new ItemStack(Items.field_151122_aG)));
        setButton(47, tab("\u041f\u0440\u0430\u0432\u0438\u043b\u0430", Page.RULES, new ItemStack(Items.field_151113_aN)));
        setButton(48, tab("\u041d\u0435\u0431\u043e \u0438 \u0431\u0435\u0437\u0434\u043d\u0430", Page.LOOK, new ItemStack(Blocks.field_150359_w)));
        setButton(49, Icons.close());
        // The label of the delete button at slot 53 depends on armed(deleteArmed): after the first
        // shift-click it asks for a second one, otherwise it shows the plain delete title.
        boolean armed = armed(deleteArmed);
        setButton(53, Icons.of(new ItemStack(Blocks.field_150335_W),
                armed ? "&c&l\u0415\u0449\u0451 \u0440\u0430\u0437 Shift+\u041b\u041a\u041c \u2014 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043d\u0430\u0432\u0441\u0435\u0433\u0434\u0430"
                        : "&c\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u043e\u0434\u043c\u0438\u0440",
                        "&7\u0412\u0441\u0435 \u043c\u0438\u0440\u044b \u043f\u043e\u0434\u043c\u0438\u0440\u0430 \u0438 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0435 \u043c\u0438\u0440\u044b",
                        "&7\u043a\u043e\u043c\u0430\u043d\u0434 \u0431\u0443\u0434\u0443\u0442 \u0441\u0442\u0451\u0440\u0442\u044b",
                        "&8Shift+\u041b\u041a\u041c"));
    }

    /**
     * The tab for the page already open gets a marker prefix and a glint through Icons.glint; the
     * others get a plain color code, so the current page stands out.
     */
    private ItemStack tab(String title, Page page, ItemStack icon) {
        ItemStack it = Icons.of(icon, (view == page ? "&a\u25b6 " : "&f") + title);
        return view == page ? Icons.glint(it) : it;
    }

    /** The page with options that apply to the whole subworld. */
    private void buildMain(Subworld sw, int instances) {
        // Name and description lore go through line(), which also formats the advancement and role
        // strings in accessValue.
        setButton(10, Icons.of(Items.field_151057_cb, "&f\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435",
                new String[]{line(sw.name), "&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c"}));
        setButton(11, Icons.of(Items.field_151121_aF, "&f\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435",
                new String[]{line(sw.description),
                "&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c, Shift+\u041b\u041a\u041c \u2014 \u0443\u0431\u0440\u0430\u0442\u044c"}));
        // Shows the stored icon through icon(sw.icon); clickMain slot 12 replaces that stored
        // value with the item in the admin's hand.
        setButton(12, Icons.of(icon(sw.icon), "&f\u0418\u043a\u043e\u043d\u043a\u0430",
                "&8\u041b\u041a\u041c \u2014 \u0432\u0437\u044f\u0442\u044c \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0438\u0437 \u0440\u0443\u043a\u0438"));

        setButton(13, toggle(sw.enabled,
                "\u0412\u043a\u043b\u044e\u0447\u0451\u043d",
                "&7\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043d\u044b\u0439 \u043f\u043e\u0434\u043c\u0438\u0440 \u0432\u0438\u0434\u044f\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u0434\u043c\u0438\u043d\u044b"));
        setButton(14, Icons.of(Items.field_151043_k,
                "&f\u0414\u043e\u0441\u0442\u0443\u043f: &e" + ChatUtil.strip(sw.accessTitle()),
                        new String[]{"&7\u0432\u0441\u0435\u0433\u0434\u0430 \u2192 \u0437\u0430 \u043e\u043f\u043b\u0430\u0442\u0443 \u2192 \u0434\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u0435 \u2192",
                        "&7\u043d\u0430\u0433\u0440\u0430\u0434\u043e\u0439 \u0432 \u043a\u0432\u0435\u0441\u0442\u0430\u0445 \u2192 \u043f\u043e \u0440\u043e\u043b\u0438",
                        "&8\u041b\u041a\u041c \u2014 \u0441\u043c\u0435\u043d\u0438\u0442\u044c"}));
        // Slot 15 shows the value that belongs to the current access mode. The click side uses the
        // overload accessValue(Subworld, boolean), which opens the matching prompt.
        setButton(15, accessValue(sw));
        // When AgeFilter.parse gives null, the lore shows a placeholder instead of calling
        // describe() on a null filter.
        AgeFilter age = AgeFilter.parse(sw.age);
        setButton(16, Icons.of(new ItemStack(Blocks.field_150414_aQ),
                "&f\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0432\u043e\u0437\u0440\u0430\u0441\u0442\u0430",
                age == null ? "&8\u043d\u0435\u0442" : "&f" + age.describe(),
                        "&8\u041b\u041a\u041c \u2014 \u0432\u0432\u0435\u0441\u0442\u0438, Shift+\u041b\u041a\u041c \u2014 \u0443\u0431\u0440\u0430\u0442\u044c"));

        // These buttons exist only for perOwner() subworlds. clickMain checks perOwner() again for
        // slots 19, 20, 21, 23, 31 and 32, because those slots can still be clicked when they are
        // blank.
        if (sw.perOwner()) {
            setButton(19, Icons.of(Items.field_151122_aG,
                    "&f\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439 \u0443 \u043a\u043e\u043c\u0430\u043d\u0434\u044b: &e" + sw.maxSaves,
                    new String[]{"&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c"}));
            // A savePrice of 0 or less is shown as a free label rather than through Fmt.money.
            setButton(20, Icons.of(Items.field_151074_bl,
                    "&f\u0426\u0435\u043d\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f: &e"
                    + (sw.savePrice > 0L ? Fmt.money(sw.savePrice) : "\u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e"),
                    new String[]{"&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c"}));
            // A borderStart above 0 means a border is set. For example, start 100, step 50 and max
            // 400 reads "100 / +50 /" followed by the limit text and 400; a max of 0 drops the
            // limit part, and a start of 0 shows the no-border label.
            setButton(21, Icons.of(new ItemStack(Blocks.field_150411_aY), "&f\u0411\u0430\u0440\u044c\u0435\u0440: &e"
                    + (sw.borderStart > 0 ? sw.borderStart + " / +" + sw.borderStep
                            + (sw.borderMax > 0 ? " / \u0434\u043e " + sw.borderMax : "") : "\u043d\u0435\u0442"),
                            "&7\u0420\u0430\u0434\u0438\u0443\u0441, \u0448\u0430\u0433, \u043f\u0440\u0435\u0434\u0435\u043b",
                            "&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c, Shift+\u041b\u041a\u041c \u2014 \u0431\u0435\u0437 \u0431\u0430\u0440\u044c\u0435\u0440\u0430"));
            setButton(23, toggle(sw.guests, "\u0413\u043e\u0441\u0442\u0438",
                    "&7\u041a\u043e\u043c\u0430\u043d\u0434\u044b \u043c\u043e\u0433\u0443\u0442 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0430\u0442\u044c \u0433\u043e\u0441\u0442\u0435\u0439",
                    "&7\u0432 \u0441\u0432\u043e\u0438 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0435 \u043c\u0438\u0440\u044b"));
            setButton(31, Icons.of(Items.field_151148_bJ,
                    "&f\u041b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0435 \u043c\u0438\u0440\u044b \u043a\u043e\u043c\u0430\u043d\u0434 (" + instances + ")",
                    new String[]{"&7\u0421\u043f\u0438\u0441\u043e\u043a, \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442, \u0431\u0430\u0440\u044c\u0435\u0440, \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435",
                    "&8\u041b\u041a\u041c \u2014 \u043e\u0442\u043a\u0440\u044b\u0442\u044c"}));
            setButton(32, Icons.of(Items.field_151099_bA,
                    "&a&l\u041e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u0442\u044c \u0448\u0430\u0431\u043b\u043e\u043d",
                    new String[]{"&7\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0448\u0430\u0431\u043b\u043e\u043d\u0430 \u043f\u043e\u043f\u0430\u0434\u0443\u0442 \u0432\u043e \u0432\u0441\u0435",
                    "&7\u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0435 \u043c\u0438\u0440\u044b (\u043d\u043e\u0432\u044b\u0435 \u043c\u0435\u0441\u0442\u0430 \u2014 \u0441\u0440\u0430\u0437\u0443,",
                    "&7\u043f\u043e\u0441\u0435\u0449\u0451\u043d\u043d\u044b\u0435 \u2014 \u0441 \u0437\u0430\u043c\u0435\u043d\u043e\u0439 \u0431\u043b\u043e\u043a\u043e\u0432; \u0431\u043b\u043e\u043a\u0438 \u0438\u0433\u0440\u043e\u043a\u043e\u0432",
                    "&7\u043d\u0430 \u043f\u0443\u0442\u0438 \u043f\u0440\u0430\u0432\u043a\u0438 \u0443\u0439\u0434\u0443\u0442 \u0432 \u0413\u041b\u0418\u0422\u0427-\u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435)",
                    "&7\u0421\u0435\u0439\u0447\u0430\u0441 \u0432\u0435\u0440\u0441\u0438\u044f: &f" + sw.templateVersion,
                    "&8\u041b\u041a\u041c \u2014 \u043e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u0442\u044c"}));
        }

        // Respawn inside is placed for every subworld type, unlike the perOwner() block above.
        setButton(22, toggle(sw.respawnInside, "\u0412\u043e\u0437\u0440\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432\u043d\u0443\u0442\u0440\u0438",
                "&7\u041f\u043e\u0433\u0438\u0431\u0448\u0438\u0439 \u0438\u0433\u0440\u043e\u043a \u0432\u043e\u0437\u0440\u043e\u0436\u0434\u0430\u0435\u0442\u0441\u044f \u0432 \u043f\u043e\u0434\u043c\u0438\u0440\u0435",
                "&7(\u0438\u043d\u0430\u0447\u0435 \u2014 \u0432 \u043e\u0441\u043d\u043e\u0432\u043d\u043e\u043c \u043c\u0438\u0440\u0435)"));

        setButton(24, toggle(sw.ownQuests, "\u0421\u0432\u043e\u0438 \u043a\u0432\u0435\u0441\u0442\u044b \u0438 \u043c\u0430\u0433\u0430\u0437\u0438\u043d",
                "&7\u0412\u0438\u0434\u043d\u044b \u0442\u043e\u043b\u044c\u043a\u043e \u0433\u043b\u0430\u0432\u044b \u043a\u0432\u0435\u0441\u0442\u043e\u0432 \u043f\u043e\u0434\u043c\u0438\u0440\u0430,",
                "&7\u0441\u0432\u043e\u0439 \u043f\u0440\u0430\u0439\u0441 \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430 \u0438 \u043f\u0440\u043e\u0434\u0430\u0436\u0438"));
        // Slots 25 and 28 appear only while ownQuests is on, and clickMain requires the same flag
        // before acting on them. The slot 25 lore changes depending on SubworldQuests.available().
        if (sw.ownQuests) {
            setButton(25, Icons.of(Items.field_151134_bR,
                    "&d\u0413\u043b\u0430\u0432\u044b \u043a\u0432\u0435\u0441\u0442\u043e\u0432 (" + sw.questChapters.size() + ")",
                    new String[]{SubworldQuests.available()
                    ? "&8\u041b\u041a\u041c \u2014 \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u0433\u043b\u0430\u0432\u044b FTB Quests"
                    : "&cFTB Quests \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d"}));
            // The count comes from the shop list scoped to this subworld's id, not from the global
            // price list that slot 28 can copy in.
            ShopList own = ShopList.scope(sw.id);
            setButton(28, Icons.of(Items.field_151166_bC,
                    "&d\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u043f\u043e\u0434\u043c\u0438\u0440\u0430: &f" + own.size() + " \u043f\u043e\u0437\u0438\u0446\u0438\u0439",
                    new String[]{"&7\u041f\u0440\u0430\u0432\u044c \u043c\u0430\u0433\u0430\u0437\u0438\u043d \u043a\u0430\u043a \u043e\u0431\u044b\u0447\u043d\u043e, \u043d\u0430\u0445\u043e\u0434\u044f\u0441\u044c",
                    "&7\u0432 \u043f\u043e\u0434\u043c\u0438\u0440\u0435 (/shop price, \u0430\u0434\u043c\u0438\u043d-\u0432\u043a\u043b\u0430\u0434\u043a\u0430)",
                    "&8Shift+\u041b\u041a\u041c \u2014 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043e\u0431\u0449\u0438\u0439 \u043f\u0440\u0430\u0439\u0441"}));
        }

        setButton(29, Icons.of(new ItemStack(Blocks.field_180401_cv),
                "&f\u041e\u0442\u043a\u043b\u044e\u0447\u0451\u043d\u043d\u044b\u0435 \u043c\u043e\u0434\u044b",
                "&7\u041f\u0440\u0435\u0434\u043c\u0435\u0442\u044b \u043c\u043e\u0434\u0430 \u043d\u0435 \u043f\u0435\u0440\u0435\u043d\u043e\u0441\u044f\u0442\u0441\u044f, \u043d\u0435 \u0441\u0442\u0430\u0432\u044f\u0442\u0441\u044f",
                "&7\u0438 \u043d\u0435 \u043a\u0440\u0430\u0444\u0442\u044f\u0442\u0441\u044f \u0432 \u044d\u0442\u043e\u043c \u043f\u043e\u0434\u043c\u0438\u0440\u0435",
                "&8\u041b\u041a\u041c \u2014 \u043e\u0442\u043a\u0440\u044b\u0442\u044c"));
        // The lore warns when instances is above 0; clickMain slot 30 refuses the toggle in that
        // same case, based on a fresh count.
        setButton(30, toggle(sw.glitch, "\u041f\u043e\u043c\u0435\u0442\u043a\u0430 GLITCH",
                "&7\u041b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0439 \u043c\u0438\u0440 \u0443 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0418\u0413\u0420\u041e\u041a\u0410,",
                instances > 0
                        ? "&c\u043d\u0435\u043b\u044c\u0437\u044f \u043c\u0435\u043d\u044f\u0442\u044c: \u0443\u0436\u0435 \u0435\u0441\u0442\u044c \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0435 \u043c\u0438\u0440\u044b"
                        : "&7\u043e\u0434\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435"));
        // The entry target follows the same choice as clickMain slot 33, which looks up the
        // "template" dim for perOwner() subworlds and the "shared" dim otherwise.
        setButton(33, Icons.of(Items.field_151079_bi, "&f\u0412\u043e\u0439\u0442\u0438: "
                + (sw.perOwner()
                        ? "\u0448\u0430\u0431\u043b\u043e\u043d" : "\u043e\u0431\u0449\u0438\u0439 \u043c\u0438\u0440"),
                        new String[]{"&8\u041b\u041a\u041c"}));
    }

    /**
     * Display side of the access value. "price" shows Fmt.money(price), "advancement" shows the
     * id, "role" lists both the chosen roles and every id from RoleManager.ids(), and "quest"
     * shows how to unlock by command. Any other string falls to the generic open-access icon. The
     * click overload has no "quest" case, so this icon is informational only.
     */
    private ItemStack accessValue(Subworld sw) {
        switch (sw.access) {
            case "price":
                return Icons.of(Items.field_151074_bl, "&f\u0426\u0435\u043d\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430: &e" + Fmt.money(sw.price),
                        new String[]{"&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c"});
            case "advancement":
                return Icons.of(Items.field_151062_by, "&f\u0414\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u0435: " + line(sw.advancement),
                        new String[]{"&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c"});
            case "role":
                return Icons.of(Items.field_151057_cb, "&f\u0420\u043e\u043b\u0438: " + line(String.join(", ", sw.roles)),
                        new String[]{"&7\u0415\u0441\u0442\u044c: &f" + String.join(", ", RoleManager.ids()),
                        "&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c"});
            case "quest":
                return Icons.of(Items.field_151099_bA, "&f\u041d\u0430\u0433\u0440\u0430\u0434\u043e\u0439 \u0432 \u043a\u0432\u0435\u0441\u0442\u0430\u0445",
                        new String[]{"&7\u041d\u0430\u0433\u0440\u0430\u0434\u0430 FTB Quests \u00ab\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u043f\u043e\u0434\u043c\u0438\u0440\u0443\u00bb",
                        "&7(\u0432\u044b\u0434\u0430\u0442\u044c \u0432\u0440\u0443\u0447\u043d\u0443\u044e: /subworld unlock " + sw.id + " <\u043d\u0438\u043a>)"});
            default:
                return Icons.of(Items.field_151166_bC, "&f\u0414\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0432\u0441\u0435\u043c");
        }
    }

    /** The page with game rules: time, weather, PvP, mobs, game mode, welcome and starter kit. */
    private void buildRules(Subworld sw) {
        // SubworldInfo.fixedTime turns the stored time into ticks. A negative result selects the
        // normal day-night lore line, and any value of 0 or more is shown as that many ticks.
        Subworld.Rules r = sw.rules;
        long fixed = SubworldInfo.fixedTime(r.time);
        setButton(10, Icons.of(Items.field_151113_aN, "&f\u0412\u0440\u0435\u043c\u044f: &e" + timeTitle(r.time), new String[]{fixed >= 0L
                ? "&7\u0412\u0441\u0435\u0433\u0434\u0430 " + fixed + " \u0442\u0438\u043a\u043e\u0432"
                : "&7\u041e\u0431\u044b\u0447\u043d\u0430\u044f \u0441\u043c\u0435\u043d\u0430 \u0434\u043d\u044f \u0438 \u043d\u043e\u0447\u0438",
                "&8\u041b\u041a\u041c \u2014 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0435, Shift+\u041b\u041a\u041c \u2014 \u0432\u0432\u0435\u0441\u0442\u0438 \u0442\u0438\u043a\u0438"}));
        setButton(11, Icons.of(Items.field_151131_as, "&f\u041f\u043e\u0433\u043e\u0434\u0430: &e" + weatherTitle(r.weather),
                new String[]{"&8\u041b\u041a\u041c \u2014 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f"}));
        setButton(12, toggle(r.pvp, "PvP", "&7\u0418\u0433\u0440\u043e\u043a\u0438 \u043c\u043e\u0433\u0443\u0442 \u0431\u0438\u0442\u044c \u0434\u0440\u0443\u0433 \u0434\u0440\u0443\u0433\u0430"));
        setButton(13, toggle(r.keepInventory, "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044f",
                "&7\u0412\u0435\u0449\u0438 \u043d\u0435 \u0432\u044b\u043f\u0430\u0434\u0430\u044e\u0442 \u043f\u0440\u0438 \u0441\u043c\u0435\u0440\u0442\u0438"));
        setButton(14, toggle(r.mobs, "\u041c\u043e\u0431\u044b \u043f\u043e\u044f\u0432\u043b\u044f\u044e\u0442\u0441\u044f"));
        setButton(15, toggle(r.fireSpread, "\u041e\u0433\u043e\u043d\u044c \u0440\u0430\u0441\u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u044f\u0435\u0442\u0441\u044f"));
        setButton(16, toggle(r.mobGriefing, "\u041c\u043e\u0431\u044b \u043b\u043e\u043c\u0430\u044e\u0442 \u0431\u043b\u043e\u043a\u0438",
                "&7\u041a\u0440\u0438\u043f\u0435\u0440\u044b, \u044d\u043d\u0434\u0435\u0440\u043c\u0435\u043d\u044b..."));
        setButton(19, Icons.of(Items.field_151048_u,
                "&f\u0420\u0435\u0436\u0438\u043c \u0438\u0433\u0440\u044b \u043f\u0440\u0438 \u0432\u0445\u043e\u0434\u0435: &e" + SubworldRules.gamemodeTitle(r.gamemode),
                new String[]{"&7\u041f\u0440\u0438 \u0432\u044b\u0445\u043e\u0434\u0435 \u0432\u0435\u0440\u043d\u0451\u0442\u0441\u044f \u043f\u0440\u0435\u0436\u043d\u0438\u0439 \u0440\u0435\u0436\u0438\u043c",
                "&7(\u0430\u0434\u043c\u0438\u043d\u0430\u043c \u0440\u0435\u0436\u0438\u043c \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u0442\u0441\u044f)",
                "&8\u041b\u041a\u041c \u2014 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439"}));
        // An empty welcome is shown as a fallback label, which is also what Shift-click in
        // clickRules slot 20 brings it back to.
        setButton(20, Icons.of(Items.field_151155_ap,
                "&f\u041f\u0440\u0438\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0435 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435",
                new String[]{line(r.welcome.isEmpty() ? "\u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u043f\u043e\u0434\u043c\u0438\u0440\u0430" : r.welcome),
                "&7\u0424\u043e\u0440\u043c\u0430\u0442: \u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a|\u043f\u043e\u0434\u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a",
                "&8\u041b\u041a\u041c \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c, Shift+\u041b\u041a\u041c \u2014 \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e"}));

        // Lore is built as a list because its first line is produced by decoding the stored kit.
        // Here 6 is passed to ItemCodec.describe, while the chat confirmation in clickRules passes
        // 9.
        List<String> kit = new ArrayList<>();
        kit.add("&7" + ItemCodec.describe(ItemCodec.decodeAll(r.starterKit), 6));
        kit.add("&7\u0412\u044b\u0434\u0430\u0451\u0442\u0441\u044f \u043e\u0434\u0438\u043d \u0440\u0430\u0437 \u043f\u0440\u0438 \u043f\u0435\u0440\u0432\u043e\u043c \u0432\u0445\u043e\u0434\u0435");
        kit.add("&8\u041b\u041a\u041c \u2014 \u0432\u0437\u044f\u0442\u044c \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u044b \u0438\u0437 \u0441\u0432\u043e\u0435\u0439 \u043f\u0430\u043d\u0435\u043b\u0438 \u0431\u044b\u0441\u0442\u0440\u043e\u0433\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u0430");
        kit.add("&8Shift+\u041b\u041a\u041c \u2014 \u043e\u0447\u0438\u0441\u0442\u0438\u0442\u044c");
        // The count in the title is the size of the encoded starterKit list, not a sum of item
        // amounts.
        setButton(21, Icons.of(Items.field_151108_aI,
                "&f\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u044b\u0439 \u043d\u0430\u0431\u043e\u0440 (" + r.starterKit.size() + ")",
                        kit.toArray(new String[0])));
        // Slot 22 on this page only acts on Shift-click, which resets who has already received the
        // kit.
        setButton(22, Icons.of(Items.field_151117_aB, "&f\u0412\u044b\u0434\u0430\u0442\u044c \u043d\u0430\u0431\u043e\u0440 \u0435\u0449\u0451 \u0440\u0430\u0437 \u0432\u0441\u0435\u043c",
                new String[]{"&7\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u00ab\u0443\u0436\u0435 \u043f\u043e\u043b\u0443\u0447\u0430\u043b\u00bb",
                "&8Shift+\u041b\u041a\u041c"}));
    }

    /** Page with sky, fog and GLITCH abyss settings. */
    private void buildLook(Subworld sw) {
        // The lore lists the same order that clickLook slot 10 walks through with next(): default,
        // overworld, nether, end, color.
        setButton(10, Icons.of(new ItemStack(Blocks.field_150359_w), "&f\u041d\u0435\u0431\u043e: &e" + skyTitle(sw.sky),
                "&7\u043f\u043e \u0442\u0438\u043f\u0443 \u043c\u0438\u0440\u0430 \u2192 \u043e\u0431\u044b\u0447\u043d\u043e\u0435 \u2192 \u0430\u0434\u0430 \u2192 \u043a\u0440\u0430\u044f \u2192 \u0446\u0432\u0435\u0442",
                "&8\u041b\u041a\u041c \u2014 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0435",
                "&8Shift+\u041b\u041a\u041c \u2014 \u043d\u0435\u0431\u043e \u043b\u044e\u0431\u043e\u0433\u043e \u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u044f (\u043d\u043e\u043c\u0435\u0440)"));
        // Both color buttons show their value through hex(); the fog button at 12 can hold -1,
        // which clickLook stores on Shift-click.
        setButton(11, Icons.of(Items.field_151100_aR, 4, "&f\u0426\u0432\u0435\u0442 \u043d\u0435\u0431\u0430: &e" + hex(sw.skyColor),
                new String[]{"&7\u0414\u043b\u044f \u043d\u0435\u0431\u0430 \u00ab\u0446\u0432\u0435\u0442\u00bb",
                "&8\u041b\u041a\u041c \u2014 \u0432\u0432\u0435\u0441\u0442\u0438 #RRGGBB"}));
        setButton(12, Icons.of(Items.field_151100_aR, 7, "&f\u0426\u0432\u0435\u0442 \u0442\u0443\u043c\u0430\u043d\u0430: &e" + hex(sw.fogColor),
                new String[]{"&7\u043d\u0435\u0442 \u2014 \u043a\u0430\u043a \u0443 \u043d\u0435\u0431\u0430",
                "&8\u041b\u041a\u041c \u2014 \u0432\u0432\u0435\u0441\u0442\u0438 #RRGGBB, Shift+\u041b\u041a\u041c \u2014 \u043a\u0430\u043a \u0443 \u043d\u0435\u0431\u0430"}));
        // Only the abyss enabled flag is shown here; every abyss setting is edited in AbyssMenu,
        // which slot 14 opens.
        Subworld.Abyss a = sw.abyss;
        setButton(14, Icons.of(new ItemStack(Blocks.field_150378_br),
                "&5\u0413\u041b\u0418\u0422\u0427-\u0431\u0435\u0437\u0434\u043d\u0430: " + (a.enabled
                        ? "&a\u0432\u043a\u043b"
                        : "&c\u0432\u044b\u043a\u043b"),
                "&7\u041f\u0430\u0434\u0435\u043d\u0438\u0435 \u0432 \u0431\u0435\u0437\u0434\u043d\u0443 \u2192 \u0432\u043e\u0437\u0432\u0440\u0430\u0442 \u043d\u0430 \u0441\u043f\u0430\u0432\u043d,",
                "&7\u0433\u043b\u0438\u0442\u0447-\u044d\u043a\u0440\u0430\u043d, \u0444\u0438\u043b\u044c\u0442\u0440 \u044d\u043d\u0434\u0435\u0440\u043c\u0435\u043d\u0430 \u0438 \u043e\u043a\u043d\u043e",
                "&7ENGINE ERROR", "&8\u041b\u041a\u041c \u2014 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c"));
    }

    /**
     * Maps a stored time to a label. Null is treated as "cycle". A numeric string such as "6000",
     * stored by the Shift-click entry in clickRules, matches no case and is shown as that number
     * followed by a ticks suffix.
     */
    static String timeTitle(String t) {
        switch (t == null ? "cycle" : t) {
            case "day":
                return "\u0443\u0442\u0440\u043e";
            case "noon":
                return "\u043f\u043e\u043b\u0434\u0435\u043d\u044c";
            case "sunset":
                return "\u0437\u0430\u043a\u0430\u0442";
            case "night":
                return "\u043d\u043e\u0447\u044c";
            case "midnight":
                return "\u043f\u043e\u043b\u043d\u043e\u0447\u044c";
            case "cycle":
                return "\u0441\u043c\u0435\u043d\u0430 \u0434\u043d\u044f \u0438 \u043d\u043e\u0447\u0438";
            default:
                return t + " \u0442\u0438\u043a\u043e\u0432";
        }
    }

    /**
     * Null, "cycle" and any unknown value all fall to the default label, so only "clear", "rain"
     * and "thunder" get their own text.
     */
    static String weatherTitle(String w) {
        switch (w == null ? "cycle" : w) {
            case "clear":
                return "\u0432\u0441\u0435\u0433\u0434\u0430 \u044f\u0441\u043d\u043e";
            case "rain":
                return "\u0432\u0441\u0435\u0433\u0434\u0430 \u0434\u043e\u0436\u0434\u044c";
            case "thunder":
                return "\u0432\u0441\u0435\u0433\u0434\u0430 \u0433\u0440\u043e\u0437\u0430";
            default:
                return "\u043e\u0431\u044b\u0447\u043d\u0430\u044f";
        }
    }

    /**
     * Null and "default" give the same label. A value such as "dim:7" becomes a label followed by
     * "7", using substring(4) to drop the prefix, and any other unknown value is shown as stored.
     */
    static String skyTitle(String sky) {
        if (sky == null) {
            return "\u043f\u043e \u0442\u0438\u043f\u0443 \u043c\u0438\u0440\u0430";
        }
        switch (sky) {
            case "overworld":
                return "\u043e\u0431\u044b\u0447\u043d\u043e\u0435";
            case "nether":
                return "\u0430\u0434\u0430";
            case "end":
                return "\u043a\u0440\u0430\u044f";
            case "color":
                return "\u0441\u043f\u043b\u043e\u0448\u043d\u043e\u0439 \u0446\u0432\u0435\u0442";
            case "default":
                return "\u043f\u043e \u0442\u0438\u043f\u0443 \u043c\u0438\u0440\u0430";
            default:
                return sky.startsWith("dim:") ? "\u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u044f " + sky.substring(4) : sky;
        }
    }

    /**
     * Each click re-checks Perms.isAdmin, so an open menu stops working for a player who loses
     * admin rights; such a player gets func_71053_j and nothing else. QUICK_MOVE is the vanilla
     * ClickType for a shift-click and is used as the Shift flag throughout.
     */
    @Override
    protected void onButton(int slot, ClickType type, int button) {
        if (!Perms.isAdmin(player)) {
            player.func_71053_j();
            return;
        }
        boolean shift = type == ClickType.QUICK_MOVE;
        // sw may be null here. The shared row below still works in that case: delete checks for
        // null itself, and the page handlers are reached only after the null check further down.
        Subworld sw = sw();

        // Shared bottom row: navigation between tabs, close and deletion work on every page.
        switch (slot) {
            case 45:
                new WorldsMenu(player, 0, 0).open();
                return;
            case 46:
                new SubworldEditMenu(player, id, Page.MAIN).open();
                return;
            case 47:
                new SubworldEditMenu(player, id, Page.RULES).open();
                return;
            case 48:
                new SubworldEditMenu(player, id, Page.LOOK).open();
                return;
            case 49:
                player.func_71053_j();
                return;
            // Deletion needs a live subworld and a Shift-click; a plain click does nothing. While
            // SubworldManager.isWorking reports the subworld busy, the request is refused and the
            // armed state is left as it is. Otherwise the first Shift-click only arms, and a
            // second one that passes confirmed() deletes, reports any note returned by delete, and
            // goes back to WorldsMenu.
            case 53:
                if (sw != null && shift) {
                    if (SubworldManager.isWorking(sw.id)) {
                        ChatUtil.send(player, "&e\u041f\u043e\u0434\u043c\u0438\u0440 \u0441\u0435\u0439\u0447\u0430\u0441 \u0433\u043e\u0442\u043e\u0432\u0438\u0442\u0441\u044f (\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043c\u0438\u0440\u0430 \u0438\u043b\u0438 \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044f) \u2014 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0441\u043b\u0435 \u043e\u043a\u043e\u043d\u0447\u0430\u043d\u0438\u044f.");
                        return;
                    }
                    if (confirmed(deleteArmed)) {
                        String note = SubworldManager.delete(sw);
                        ChatUtil.send(player, "&a\u041f\u043e\u0434\u043c\u0438\u0440 &f" + sw.id + " &a\u0443\u0434\u0430\u043b\u0451\u043d.");
                        if (!note.isEmpty()) {
                            ChatUtil.send(player, note);
                        }
                        new WorldsMenu(player, 0, 0).open();
                    } else {
                        deleteArmed = arm();
                    }
                }
                return;
            default:
                break;
        }
        // Page handlers take a non-null subworld, so once it is gone only the shared row reacts.
        if (sw == null) {
            return;
        }
        // As in buildButtons, MAIN is handled through default.
        switch (view) {
            case RULES:
                clickRules(sw, slot, shift);
                break;
            case LOOK:
                clickLook(sw, slot, shift);
                break;
            default:
                clickMain(sw, slot, shift);
                break;
        }
    }

    /** Normalizes the subworld, saves the registry and syncs its dimensions. */
    private static void changed(Subworld sw) {
        sw.normalize();
        SubworldRegistry.save();
        SubworldDims.sync(sw);
    }

    /**
     * Only the id is captured, not the Subworld, because the answer can arrive after the subworld
     * was deleted or the player lost admin rights; in those cases the answer is dropped without a
     * message. changed() runs after every applied answer, including ones the Edit rejected, such
     * as a null from number(); the stored fields are then simply unchanged.
     */
    private void edit(String question, Edit edit) {
        String sid = id;
        prompt(question, new SubMenu.Input() {
            @Override
            public void accept(EntityPlayerMP p, String text) {
                Subworld s = SubworldRegistry.get(sid);
                if (s == null || !Perms.isAdmin(p)) {
                    return;
                }
                edit.apply(s, p, text);
                changed(s);
            }
        });
    }

    /**
     * Callback for prompt answers. It receives the freshly looked-up subworld, the answering
     * player and the raw text, so each lambda writes to s rather than to the sw of the click that
     * opened the prompt.
     */
    private interface Edit {

        void apply(Subworld sw, EntityPlayerMP p, String text);
    }

    /** Buttons of the main page; everything here applies to the whole subworld. */
    private void clickMain(Subworld sw, int slot, boolean shift) {
        switch (slot) {
            case 10:
                // The typed name is stored trimmed with no other check.
                edit("&e\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 (& \u2014 \u0446\u0432\u0435\u0442\u0430):", (s, p, t) -> s.name = t.trim());
                break;
            case 11:
                // Shift-click clears the description right away without a prompt; a plain click
                // asks for new text.
                if (shift) {
                    sw.description = "";
                    changed(sw);
                } else {
                    edit("&e\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435:", (s, p, t) -> s.description = t.trim());
                }
                break;
            case 12: {
                // The held stack from func_184614_ca is serialized through ItemKey.of(held, false,
                // true) and saved only when it fails the func_190926_b check; otherwise the click
                // changes nothing.
                ItemStack held = player.func_184614_ca();
                if (!held.func_190926_b()) {
                    sw.icon = ItemKey.of(held, false, true).serialize();
                    changed(sw);
                }
                break;
            }
            case 13:
                sw.enabled = !sw.enabled;
                changed(sw);
                break;
            case 14:
                // Access modes cycle through SubworldCreateMenu.nextAccess, which the creation
                // menu also uses. The meaning of slot 15 changes along with the mode.
                sw.access = SubworldCreateMenu.nextAccess(sw.access);
                changed(sw);
                break;
            case 15:
                // The prompt depends on the current access mode; for "quest" and any unknown mode
                // the click does nothing.
                accessValue(sw, shift);
                break;
            case 16:
                if (shift) {
                    sw.age = "";
                    changed(sw);
                } else {
                    // The answer must parse through AgeFilter.parse before it is stored trimmed. A
                    // rejected answer gets a chat message and keeps the old filter. Shift-click
                    // stores an empty string, which the display treats as no filter when parse
                    // gives null.
                    edit("&e\u0424\u0438\u043b\u044c\u0442\u0440 \u0432\u043e\u0437\u0440\u0430\u0441\u0442\u0430: 18, >=16, <=12, 14-17", (s, p, t) -> {
                        if (AgeFilter.parse(t) == null) {
                            ChatUtil.send(p, "&c\u041d\u0435 \u043f\u043e\u043d\u044f\u043b \u0444\u0438\u043b\u044c\u0442\u0440.");
                        } else {
                            s.age = t.trim();
                        }
                    });
                }
                break;
            case 19:
                if (sw.perOwner()) {
                    // The saves limit is accepted only within 1 to 64. A null from number() leaves
                    // maxSaves as it was, and intValue() cannot lose anything within that range.
                    edit("&e\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439 \u0443 \u043a\u043e\u043c\u0430\u043d\u0434\u044b (1\u201364):", (s, p, t) -> {
                        Long v = number(p, t, 1, 64);
                        if (v != null) {
                            s.maxSaves = v.intValue();
                        }
                    });
                }
                break;
            case 20:
                if (sw.perOwner()) {
                    edit("&e\u0426\u0435\u043d\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0432\u043e\u0433\u043e:", (s, p, t) -> {
                        // The save price accepts 0 up to Long.MAX_VALUE / 4; 0 is shown as free on
                        // the button.
                        Long v = number(p, t, 0, Long.MAX_VALUE / 4);
                        if (v != null) {
                            s.savePrice = v;
                        }
                    });
                }
                break;
            // The border only applies to perOwner() subworlds. Shift-click sets borderStart to 0,
            // saves, then lets applyBorders drop every instance border to 0. On the prompt path,
            // SubworldCreateMenu.border parses the text into s, and applyBorders runs before
            // edit's changed() normalizes and saves.
            case 21:
                if (!sw.perOwner()) {
                    break;
                }
                if (shift) {
                    sw.borderStart = 0;
                    changed(sw);
                    applyBorders(sw);
                } else {
                    edit("&e\u0411\u0430\u0440\u044c\u0435\u0440: &f\u0440\u0430\u0434\u0438\u0443\u0441 \u0448\u0430\u0433 \u043f\u0440\u0435\u0434\u0435\u043b &e(\u043f\u0440\u0435\u0434\u0435\u043b 0 \u2014 \u0431\u0435\u0437 \u043f\u0440\u0435\u0434\u0435\u043b\u0430)",
                            (s, p, t) -> {
                                SubworldCreateMenu.border(p, s, t);
                                applyBorders(s);
                            });
                }
                break;
            case 22:
                sw.respawnInside = !sw.respawnInside;
                changed(sw);
                break;
            case 23:
                if (sw.perOwner()) {
                    sw.guests = !sw.guests;
                    changed(sw);
                }
                break;
            // After the toggle is saved, SubworldShops.resync is called so shop state follows the
            // new ownQuests value.
            case 24:
                sw.ownQuests = !sw.ownQuests;
                changed(sw);
                SubworldShops.resync(sw);
                break;
            case 25:
                // Opens the chapter picker only when own quests are on and
                // SubworldQuests.available() is true, the same conditions under which the button
                // offers it.
                if (sw.ownQuests && SubworldQuests.available()) {
                    new ChapterMenu(player, sw.id, 0).open();
                }
                break;
            case 28:
                // Only Shift-click with own quests on copies the global price list; copyGlobal's
                // return value is reported as the number of entries copied.
                if (sw.ownQuests && shift) {
                    int n = SubworldShops.copyGlobal(sw);
                    ChatUtil.send(player, "&a\u0412 \u043f\u0440\u0430\u0439\u0441 \u043f\u043e\u0434\u043c\u0438\u0440\u0430 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u043f\u043e\u0437\u0438\u0446\u0438\u0439: &f" + n);
                }
                break;
            case 29:
                new ModsMenu(player, sw.id, 0).open();
                break;
            // The instance count is taken again from the registry rather than reused from the
            // draw, since dims may have changed since the menu was built. Three outcomes: any
            // instance means refuse; a shared (not perOwner()) subworld with GLITCH off is refused
            // turning it on; otherwise the flag flips. A shared subworld that already has GLITCH
            // on can therefore still switch it off.
            case 30: {
                boolean hasInstances = false;
                for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
                    hasInstances |= d.isInstance();
                }
                if (hasInstances) {
                    ChatUtil.send(player, "&c\u0423 \u043f\u043e\u0434\u043c\u0438\u0440\u0430 \u0443\u0436\u0435 \u0435\u0441\u0442\u044c \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0435 \u043c\u0438\u0440\u044b \u2014 \u043f\u043e\u043c\u0435\u0442\u043a\u0443 GLITCH \u043d\u0435 \u043f\u043e\u043c\u0435\u043d\u044f\u0442\u044c.");
                } else if (!sw.perOwner() && !sw.glitch) {
                    ChatUtil.send(player, "&cGLITCH \u0431\u044b\u0432\u0430\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0443 \u043f\u043e\u0434\u043c\u0438\u0440\u0430 \u0441 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u043c\u0438 \u043c\u0438\u0440\u0430\u043c\u0438 (\u0432\u044b\u0431\u0438\u0440\u0430\u0435\u0442\u0441\u044f \u043f\u0440\u0438 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0438).");
                } else {
                    sw.glitch = !sw.glitch;
                    changed(sw);
                }
                break;
            }
            case 31:
                if (sw.perOwner()) {
                    new InstancesMenu(player, sw.id, 0).open();
                }
                break;
            case 32:
                if (sw.perOwner()) {
                    // publish returns the chat text that reports its outcome, and it is sent as
                    // is.
                    ChatUtil.send(player, SubworldManager.publish(sw, player));
                }
                break;
            case 33: {
                // Picks the "template" dim for perOwner() subworlds and "shared" otherwise. When
                // no such dim is found the click does nothing; when one is found, func_71053_j is
                // called before the teleport.
                SubworldDim d = SubworldRegistry.find(sw.id, sw.perOwner() ? "template" : "shared");
                if (d != null) {
                    player.func_71053_j();
                    SubworldTeleport.teleportTo(player, d, false, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /** Applies the current border settings to the instance dimensions of the subworld. */
    static void applyBorders(Subworld sw) {
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) {
            if (!d.isInstance()) {
                continue;
            }
            int before = d.border;
            if (sw.borderStart <= 0) {
                d.border = 0;
            } else {
                d.border = Math.max(d.border, sw.borderStart);
                if (sw.borderMax > 0) {
                    d.border = Math.min(d.border, sw.borderMax);
                }
            }
            if (before != d.border) {
                SubworldRegistry.markDirty();
                WorldServer w = DimensionManager.getWorld(d.dim);
                if (w != null) {
                    SubworldBorder.apply(w, d, true);
                }
            }
        }
        SubworldRegistry.saveIfDirty();
    }

    /** Called by the access value button; asks a question tailored to the current mode. */
    private void accessValue(Subworld sw, boolean shift) {
        switch (sw.access) {
            case "price":
                // The access price is accepted from 0 up to Long.MAX_VALUE / 4, and a null from
                // number() keeps the old price.
                edit("&e\u0426\u0435\u043d\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430:", (s, p, t) -> {
                    Long v = number(p, t, 0, Long.MAX_VALUE / 4);
                    if (v != null) {
                        s.price = v;
                    }
                });
                break;
            case "advancement":
                edit("&eid \u0434\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u044f:",
                        (s, p, t) -> s.advancement = t.trim());
                break;
            case "role":
                edit("&e\u0420\u043e\u043b\u0438 \u0447\u0435\u0440\u0435\u0437 \u0437\u0430\u043f\u044f\u0442\u0443\u044e:", (s, p, t) -> {
                    // The role list is replaced, not merged. The text is split on commas, each
                    // part is trimmed, empty parts are dropped, and the rest is lower-cased with
                    // Locale.ROOT. For example " Admin, ,VIP" becomes admin and vip.
                    s.roles.clear();
                    for (String part : t.split(",")) {
                        if (!part.trim().isEmpty()) {
                            s.roles.add(part.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /** Buttons of the rules page; direct changes are saved and applied to loaded worlds. */
    private void clickRules(Subworld sw, int slot, boolean shift) {
        // Cases that end in break fall through to changed() and SubworldRules.applyLoaded at the
        // bottom. Cases that return skip both: prompts save through edit, and slot 22 changes no
        // rule field.
        Subworld.Rules r = sw.rules;
        switch (slot) {
            case 10:
                if (shift) {
                    // A Shift-click stores a tick value from 0 to 23999 as its decimal string, so
                    // 6000 becomes "6000", which timeTitle shows through its default case.
                    // applyLoaded is called inside the lambda because edit itself only calls
                    // changed().
                    edit("&e\u0412\u0440\u0435\u043c\u044f \u0432 \u0442\u0438\u043a\u0430\u0445 (0\u201323999), \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 6000 \u2014 \u043f\u043e\u043b\u0434\u0435\u043d\u044c:", (s, p, t) -> {
                        Long v = number(p, t, 0, 23_999);
                        if (v != null) {
                            s.rules.time = Long.toString(v);
                            SubworldRules.applyLoaded(s);
                        }
                    });
                    return;
                }
                // A plain click steps through the named presets. A numeric time matches none of
                // them, so next() returns "cycle"; "midnight" also wraps to "cycle".
                r.time = next(r.time, "cycle", "day", "noon", "sunset", "night", "midnight");
                break;
            case 11:
                r.weather = next(r.weather, "cycle", "clear", "rain", "thunder");
                break;
            case 12:
                r.pvp = !r.pvp;
                break;
            case 13:
                r.keepInventory = !r.keepInventory;
                break;
            case 14:
                r.mobs = !r.mobs;
                break;
            case 15:
                r.fireSpread = !r.fireSpread;
                break;
            case 16:
                r.mobGriefing = !r.mobGriefing;
                break;
            case 19:
                // The empty string is the first value of the game mode cycle, so an unknown stored
                // value resets to it; its label comes from SubworldRules.gamemodeTitle.
                r.gamemode = next(r.gamemode, "", "survival", "adventure", "creative", "spectator");
                break;
            case 20:
                // Shift-click empties the welcome, which buildRules shows as its fallback. This
                // path breaks to the save at the bottom. The prompt path saves through edit but
                // does not call applyLoaded.
                if (shift) {
                    r.welcome = "";
                    break;
                }
                edit("&e\u041f\u0440\u0438\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0435: &f\u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a|\u043f\u043e\u0434\u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a &e(& \u2014 \u0446\u0432\u0435\u0442\u0430):",
                        (s, p, t) -> s.rules.welcome = t.trim());
                return;
            case 21: {
                if (shift) {
                    r.starterKit.clear();
                    break;
                }
                // Reads inventory slots 0 to 8 through field_71071_by.func_70301_a and collects
                // each stack that fails func_190926_b, after passing it through func_77946_l. An
                // empty hotbar sends a hint and returns without saving, so the old kit stays.
                List<ItemStack> hotbar = new ArrayList<>();
                for (int i = 0; i < 9; i++) {
                    ItemStack st = player.field_71071_by.func_70301_a(i);
                    if (!st.func_190926_b()) {
                        hotbar.add(st.func_77946_l());
                    }
                }
                if (hotbar.isEmpty()) {
                    ChatUtil.send(player, "&e\u041f\u043e\u043b\u043e\u0436\u0438 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u044b \u043d\u0430\u0431\u043e\u0440\u0430 \u0432 \u043f\u0430\u043d\u0435\u043b\u044c \u0431\u044b\u0441\u0442\u0440\u043e\u0433\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u0430 (1\u20139).");
                    return;
                }
                // The collected stacks are stored encoded, and the confirmation describes them
                // with a limit argument of 9.
                r.starterKit = ItemCodec.encodeAll(hotbar);
                ChatUtil.send(player, "&a\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u044b\u0439 \u043d\u0430\u0431\u043e\u0440: &f"
                        + ItemCodec.describe(hotbar, 9));
                break;
            }
            case 22:
                if (shift) {
                    // Only Shift-click resets the received-kit marks; resetKits returns the number
                    // of players affected, which is reported.
                    int n = SubworldRegistry.resetKits(sw.id);
                    ChatUtil.send(player, "&a\u041d\u0430\u0431\u043e\u0440 \u0441\u043d\u043e\u0432\u0430 \u043f\u043e\u043b\u0443\u0447\u0430\u0442 \u0438\u0433\u0440\u043e\u043a\u043e\u0432: &f" + n);
                }
                return;
            default:
                return;
        }
        changed(sw);
        SubworldRules.applyLoaded(sw);
    }

    /** Buttons of the sky and fog page. */
    private void clickLook(Subworld sw, int slot, boolean shift) {
        // Slot 10 with Shift prompts for a dimension number anywhere in the int range and stores
        // it as "dim:" followed by the number, for example "dim:7". A plain click treats any
        // "dim:" sky as "color", so next() moves it on to "default". The cycle order matches the
        // lore in buildLook.
        switch (slot) {
            case 10:
                if (shift) {
                    edit("&e\u041d\u043e\u043c\u0435\u0440 \u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u044f, \u0447\u044c\u0451 \u043d\u0435\u0431\u043e \u0432\u0437\u044f\u0442\u044c (\u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 7 \u2014 \u0421\u0443\u043c\u0435\u0440\u0435\u0447\u043d\u044b\u0439 \u043b\u0435\u0441):", (s, p, t) -> {
                        Long v = number(p, t, Integer.MIN_VALUE, Integer.MAX_VALUE);
                        if (v != null) {
                            s.sky = "dim:" + v;
                        }
                    });
                } else {
                    sw.sky = next(sw.sky.startsWith("dim:") ? "color" : sw.sky,
                            "default", "overworld", "nether", "end", "color");
                    changed(sw);
                }
                break;
            case 11:
                // A null or negative result from color() is refused with a message. An accepted
                // color also sets sky to "color", so the new color is the one in use right away.
                edit("&e\u0426\u0432\u0435\u0442 \u043d\u0435\u0431\u0430 &f#RRGGBB&e:", (s, p, t) -> {
                    Integer c = color(t);
                    if (c == null || c < 0) {
                        ChatUtil.send(p, "&c\u041d\u0443\u0436\u0435\u043d \u0446\u0432\u0435\u0442 \u0432\u0438\u0434\u0430 #3A5FCD.");
                    } else {
                        s.skyColor = c;
                        s.sky = "color";
                    }
                });
                break;
            case 12:
                // Shift-click stores -1. The prompt path accepts any non-null result from color(),
                // negative included, unlike the sky color check above.
                if (shift) {
                    sw.fogColor = -1;
                    changed(sw);
                } else {
                    edit("&e\u0426\u0432\u0435\u0442 \u0442\u0443\u043c\u0430\u043d\u0430 &f#RRGGBB &e(\u043d\u0435\u0442 \u2014 \u043a\u0430\u043a \u0443 \u043d\u0435\u0431\u0430):", (s, p, t) -> {
                        Integer c = color(t);
                        if (c == null) {
                            ChatUtil.send(p, "&c\u041d\u0443\u0436\u0435\u043d \u0446\u0432\u0435\u0442 \u0432\u0438\u0434\u0430 #3A5FCD.");
                        } else {
                            s.fogColor = c;
                        }
                    });
                }
                break;
            case 14:
                // Abyss settings live in AbyssMenu, opened on this subworld's id.
                new AbyssMenu(player, sw.id).open();
                break;
            default:
                break;
        }
    }

    /** Moves to the next value in a cycle, starting over after the last one; unknown values give the first. */
    static String next(String current, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }
}
