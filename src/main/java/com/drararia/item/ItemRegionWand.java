/*
 * Implements an admin-only wand item that marks two corner blocks and turns that area into a named
 * portal or trigger region. The kind string picks portal or trigger behaviour everywhere, and
 * tool() keys this wand's per-player selection in Selection. A block click goes through
 * Selection.click; on the second point a PromptScreen asks for a name, and its callback completes
 * the selection, creates the region through RegionManager, applies the style and opens
 * RegionScreen. Portal wands keep a style in the stack's NBT "style" tag, which sneaking use in
 * the air cycles and which style(), the item properties, the display name and the tooltip all
 * read.
 */
package com.drararia.item;

import com.drararia.init.ModSounds;
import com.drararia.init.ModTabs;
import com.drararia.region.Region;
import com.drararia.region.RegionManager;
import com.drararia.region.RegionScreen;
import com.drararia.ui.PromptScreen;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.Selection;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.IItemPropertyGetter;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Admin wand for creating portals and trigger zones.
 *
 * <p>Flow (the wand works only for admins — others get a hint): click block A,
 * click block B, a GUI opens to type the name, then the region with the chosen
 * area is created and its menu opens. */
public class ItemRegionWand extends Item {

    /**
     * Only the exact value "portal" selects portal behaviour; every other value gets the
     * trigger-zone labels. The value also builds the registry id and the selection tool id, e.g.
     * "portal" gives "portal_wand" and "region_portal".
     */
    private final String kind;

    public ItemRegionWand(String kind) {
        this.kind = kind;
        String id = kind + "_wand";
        setRegistryName("drararia", id);
        func_77655_b("drararia." + id);
        func_77625_d(1);
        func_77637_a(ModTabs.MAIN);
        func_77664_n();
        // Portal wands expose their NBT style as item properties for model overrides.
        if ("portal".equals(kind)) {
            // The getters read only the stack and ignore world and entity. Since style() returns a
            // single value, at most one of the two properties is 1.0 at a time. Non-portal wands
            // register neither property.
            func_185043_a(new ResourceLocation("drararia", "blackhole"), new IItemPropertyGetter() {
                @SideOnly(Side.CLIENT)
                public float func_185085_a(ItemStack s, @Nullable World w, @Nullable EntityLivingBase e) {
                    return ItemRegionWand.isBlackHole(s) ? 1.0F : 0.0F;
                }
            });
            func_185043_a(new ResourceLocation("drararia", "monolith"), new IItemPropertyGetter() {
                @SideOnly(Side.CLIENT)
                public float func_185085_a(ItemStack s, @Nullable World w, @Nullable EntityLivingBase e) {
                    return ItemRegionWand.isMonolith(s) ? 1.0F : 0.0F;
                }
            });
        }
    }

    /** Portal style stored in NBT: "normal", "blackhole" or "monolith"; anything else counts as "normal". */
    public static String style(ItemStack s) {
        // A stack without a tag gives "", which maps to "normal". The comparison is
        // case-sensitive, so a stored "Blackhole" also reads as "normal".
        String m = s.func_77942_o() ? s.func_77978_p().func_74779_i("style") : "";
        return ("blackhole".equals(m) || "monolith".equals(m)) ? m : "normal";
    }
    public static boolean isBlackHole(ItemStack s) { return "blackhole".equals(style(s)); }
    public static boolean isMonolith(ItemStack s)  { return "monolith".equals(style(s)); }

    /** Portal wands show their style in the item name. */
    @Override
    public String func_77653_i(ItemStack s) {
        // Trigger wands keep the base name unchanged; portal wands always get exactly one of the
        // three suffixes.
        String base = super.func_77653_i(s);
        if (!"portal".equals(kind)) return base;
        return base + (isBlackHole(s) ? " §5[Чёрная дыра]" : isMonolith(s) ? " §b[Монолит]" : " §7[Обычный]");
    }

    public String kind() { return kind; }
    /** Selection tool id for this wand. */
    public String tool() { return "region_" + kind; }

    /**
     * Used only by the tooltip to name what the wand creates.
     */
    private String what() { return "portal".equals(kind) ? "портал" : "зону-триггер"; }

    /** Click on a block: the first click sets point 1, the second completes the area and opens
     *  a dialog for the name. */
    @Override
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos,
                                           EnumFacing face, float hx, float hy, float hz, EnumHand hand) {
        // When the world flag is set or the player is not an EntityPlayerMP, nothing happens.
        // SUCCESS is still returned, so the click counts as handled.
        if (world.field_72995_K || !(player instanceof EntityPlayerMP)) return EnumActionResult.SUCCESS;
        EntityPlayerMP p = (EntityPlayerMP) player;

        // The permission check comes before Selection.click, so a non-admin click never records a
        // point.
        if (!Perms.isAdmin(p)) {
            ChatUtil.actionBar(p, "&cЭта палочка только для админов.");
            return EnumActionResult.SUCCESS;
        }

        // The point is stored per player UUID, tool id and dimension. Only FIRST returns early;
        // every other step goes on to read the finished selection.
        Selection.Step step = Selection.click(p.func_110124_au(), tool(), p.field_71093_bK, pos);
        if (step == Selection.Step.FIRST) {
            ChatUtil.send(p, "&eТочка 1: &f" + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p()
                    + " &7— теперь ПКМ по второму углу.");
            return EnumActionResult.SUCCESS;
        }

        Selection.Sel sel = Selection.get(p.func_110124_au(), tool());
        // If no selection exists here, the click ends silently with no message.
        if (sel == null) return EnumActionResult.SUCCESS;
        ChatUtil.send(p, "&eТочка 2: &f" + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p()
                + " &7— " + sel.describe());

        final String kindFinal = kind;
        // Portal style from the held wand NBT (normal/blackhole/monolith). The style is applied AFTER
        // create; for a monolith we also guard against a volumetric (non-flat) selection.
        final String wandStyle = "portal".equals(kind) ? style(player.func_184586_b(hand)) : "normal";
        if ("monolith".equals(wandStyle)) {
            BlockPos a = sel.min(), b = sel.max();
            // The extents are inclusive, hence the +1. For example, min (0,64,0) and max (9,73,0)
            // give 10, 10, 1. A negative result means no axis is one block thick.
            int flat = Region.planeAxis(b.func_177958_n() - a.func_177958_n() + 1,
                    b.func_177956_o() - a.func_177956_o() + 1, b.func_177952_p() - a.func_177952_p() + 1);
            if (flat < 0) {
                // Not a flat selection → monolith impossible. Reset the selection and give a clear hint.
                Selection.clear(p.func_110124_au(), tool());
                ChatUtil.send(p, "&cМонолит — плоский: выдели область толщиной в 1 блок по одной оси "
                        + "(например 10×10×1 — стена, 10×1×10 — пол). Выделение сброшено.");
                return EnumActionResult.SUCCESS;
            }
            // The code treats a result of 1 as a floor and any other non-negative result as a
            // wall.
            ChatUtil.actionBar(p, (flat == 1) ? "&bМонолит будет лежать как пол" : "&bМонолит-стена");
        }
        final String kindLabel = "portal".equals(kind) ? "Новый портал" : "Новая зона-триггер";
        // Once the name is entered, the region is created and its settings screen (RegionScreen) opens.
        new PromptScreen(p,
                kindLabel,
                "&7Область: &f" + sel.describe() + "&7. Придумай название — по нему портал или зону"
                        + " находят в меню и в командах (буквы, цифры, _ и -, без пробелов).",
                "Название", "",
                "portal".equals(kind) ? "портал_в_город" : "вход_в_шахту",
                new ItemStack("portal".equals(kind) ? Items.field_151061_bv : Items.field_151148_bJ), 48,
                (who, text) -> {
                    // The selection is completed again with the player's current dimension when
                    // the name is submitted. A null result aborts with a UiError before anything
                    // is created.
                    Selection.Sel cur = Selection.complete(who.func_110124_au(), tool(), who.field_71093_bK);
                    if (cur == null) throw new UiError("Выделение пропало (другой мир?). Выдели заново.");
                    // The region is created from the freshly completed selection, not from sel
                    // captured at click time. The submitting player's name is passed as the last
                    // argument.
                    Region r = RegionManager.create(text, kindFinal, cur.dim, cur.min(), cur.max(), who.func_70005_c_());
                    // A null result makes the callback throw. The selection is not cleared in that
                    // case, so the player can submit another name without re-clicking.
                    if (r == null) throw new UiError("Название занято или некорректно: " + text);
                    Selection.clear(who.func_110124_au(), tool());
                    // The style is the one read from the wand when the prompt opened, not when the
                    // name is submitted. For "normal" the field is left untouched and
                    // RegionManager.changed() is not called.
                    if (!"normal".equals(wandStyle)) { r.style = wandStyle; RegionManager.changed(); }
                    // The message carries a clickable link that runs "/portal menu <name>" or
                    // "/trigger menu <name>", with a hover text.
                    ChatUtil.send(who, ChatUtil.link("&aГотово: " + (r.isPortal() ? "портал" : "зона-триггер")
                            + " &f" + r.name + " &7" + r.describeArea() + " &e[настроить]",
                            "/" + (r.isPortal() ? "portal" : "trigger") + " menu " + r.name, "&eОткрыть настройки"));
                    // Drop straight into settings — this is the end of the wand flow.
                    new RegionScreen(who, r.name)
                            .withToast((r.isPortal() ? "Портал" : "Зона") + " «" + r.name + "» создан"
                                    + (r.isPortal() ? "" : "а") + (r.isPortal() ? ". Выбери, куда он ведёт." : ". Выбери, что она делает."))
                            .open();
                },
                null).open();
        return EnumActionResult.SUCCESS;
    }

    /** Shift+RMB in the air: portal wands cycle the style normal → black hole → monolith;
     *  other wands clear the selection. */
    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // Only sneaking use with the world flag unset does anything. Plain use just returns the
        // stack.
        if (!world.field_72995_K && player.func_70093_af()) {
            if ("portal".equals(kind)) {
                // An existing tag is reused, so other keys on the stack are kept; a stack without
                // a tag gets a new compound.
                NBTTagCompound tag = stack.func_77942_o() ? stack.func_77978_p() : new NBTTagCompound();
                String now = style(stack);
                // The cycle is normal → blackhole → monolith → normal. Any unknown stored value
                // already reads as "normal", so it moves to "blackhole".
                String next = "normal".equals(now) ? "blackhole" : ("blackhole".equals(now) ? "monolith" : "normal");
                tag.func_74778_a("style", next);
                stack.func_77982_d(tag);
                // Switching styles also resets the selection.
                Selection.clear(player.func_110124_au(), tool());
                ChatUtil.actionBar(player, "blackhole".equals(next)
                        ? "&5Режим: Чёрная дыра &7(вид на место назначения, линза, искажения)"
                        : ("monolith".equals(next)
                                ? "&bРежим: Монолит &7(плоская картинка, выдели толщину в 1 блок)"
                                : "&fРежим: Обычный портал"));
                if (player instanceof EntityPlayerMP)
                    ModSounds.play((EntityPlayerMP) player, ModSounds.UI_CLICK, 0.7f,
                            "normal".equals(next) ? 0.8f : ("blackhole".equals(next) ? 1.0f : 1.2f));
            } else if (Selection.get(player.func_110124_au(), tool()) != null) {
                Selection.clear(player.func_110124_au(), tool());
                ChatUtil.actionBar(player, "&7Выделение сброшено");
            }
        }
        // SUCCESS is returned with the same stack in every branch, including plain use and the
        // branch where the flag is set.
        return new ActionResult<>(EnumActionResult.SUCCESS, stack);
    }

    /** The wand never breaks blocks. */
    @Override
    public boolean onBlockStartBreak(ItemStack itemstack, BlockPos pos, EntityPlayer player) { return true; }

    @Override
    public boolean canDestroyBlockInCreative(World world, BlockPos pos, ItemStack stack, EntityPlayer player) { return false; }

    /**
     * Returns true for every stack, whatever its style.
     */
    @Override
    public boolean func_77636_d(ItemStack stack) { return true; }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tip, ITooltipFlag flag) {
        tip.add("§7ПКМ по блоку — точка 1, ПКМ ещё раз — точка 2,");
        tip.add("§7потом название в окне — " + what() + " готов" + ("portal".equals(kind) ? "." : "а."));
        tip.add("portal".equals(kind) ? "§7ЛКМ по блоку — что здесь." : "§7Shift+ПКМ в воздух — сбросить выбор, ЛКМ по блоку — что здесь.");
        if ("portal".equals(kind)) {
            tip.add(isBlackHole(stack)
                    ? "§5Режим: Чёрная дыра — сфера с видом на место назначения"
                    : (isMonolith(stack)
                            ? "§bРежим: Монолит — плоская картинка (толщина 1 блок)"
                            : "§fРежим: Обычный портал"));
            tip.add("§7Shift+ПКМ в воздух — сменить режим (обычный → чёрная дыра → монолит).");
            tip.add("§dКуда ведёт — во вкладке «Настроить порталы» или /portal menu <имя>.");
        } else {
            tip.add("§eПри входе игрока: сообщение, заголовок, звук, команды,");
            tip.add("§eсценарий и «Активация» для квестов (/trigger menu <имя>).");
        }
        tip.add("§8Только для админов.");
    }
}
