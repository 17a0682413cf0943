/*
 * Lets an operator name a button or lever by right-clicking it with this item, or remove the name,
 * and stores the binding in ActivatorManager under the dimension and position. onItemUseFirst
 * passes server-side clicks from an EntityPlayerMP to configure. configure checks admin rights and
 * the block type. It then either unbinds at once or opens a PromptScreen, whose callback checks
 * the typed name and binds it after the player answers. The item does not break blocks, and the
 * tooltip explains how to use it.
 */
package com.drararia.item;

import com.drararia.activator.Activator;
import com.drararia.activator.ActivatorManager;
import com.drararia.init.ModTabs;
import com.drararia.ui.PromptScreen;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.BlockLever;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Палочка активации: ПКМ по кнопке или рычагу — дать название,
 * Shift+ПКМ — снять его. По названию кнопку или рычаг находят условие
 * «Активация» в FTB Quests и команды /activator.
 */
public class ItemActivatorWand extends Item {

    /**
     * Used both as the registry path under the drararia namespace and inside the translation key.
     */
    public static final String NAME = "activator_wand";

    public ItemActivatorWand() {
        setRegistryName("drararia", NAME);
        func_77655_b("drararia." + NAME);
        func_77625_d(1);
        func_77637_a(ModTabs.MAIN);
        func_77664_n();
    }

    @Override
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos, EnumFacing side,
            float hitX, float hitY, float hitZ, EnumHand hand) {
        // Only the server side acts, and only for an EntityPlayerMP, because configure sends chat
        // to that player and opens a prompt for them.
        if (!world.field_72995_K && player instanceof EntityPlayerMP) {
            configure((EntityPlayerMP) player, world, pos.func_185334_h());
        }
        // SUCCESS is returned on both sides for every block and every outcome, so the wand takes
        // the click even when configure refuses it.
        return EnumActionResult.SUCCESS;
    }

    // === ПКМ ===

    /** Палочка по блоку: кнопка/рычаг — назвать или снять имя. */
    private static void configure(EntityPlayerMP player, World world, BlockPos pos) {
        // Permission is checked before the block type, so a non-admin gets the same refusal on any
        // block.
        if (!Perms.isAdmin(player)) {
            ChatUtil.actionBar(player, "&cПалка активации только для операторов");
            return;
        }
        IBlockState state = world.func_180495_p(pos);
        if (!ActivatorManager.isActivatorBlock(state)) {
            ChatUtil.actionBar(player, "&cЭто не кнопка и не рычаг");
            return;
        }

        int dim = world.field_73011_w.getDimension();
        // existing is null when nothing is bound at this dimension and position; it selects the
        // unbind branch below and sets the prompt's starting text.
        Activator existing = ActivatorManager.get(dim, pos);
        // Only the wording changes: a BlockLever reads as lever, and any other block that
        // isActivatorBlock accepts reads as button.
        String what = state.func_177230_c() instanceof BlockLever ? "рычага" : "кнопки";

        // When func_70093_af() is true, the name is removed and no prompt opens; a block with no
        // name only gets an action-bar notice.
        if (player.func_70093_af()) {
            if (existing == null) {
                ChatUtil.actionBar(player, "&7У этого " + what + " нет названия");
            } else {
                ActivatorManager.unbind(dim, pos);
                ChatUtil.send(player, "&eНазвание &f«" + existing.name + "» &eснято с " + what + ".");
            }
            return;
        }

        // The prompt starts with the current name, so renaming edits it. The 48 passed here equals
        // the length limit the callback enforces. The callback runs when the player answers and
        // uses the dim and pos captured at click time.
        new PromptScreen(player, "Название " + what,
                "&7По названию " + what + " находят условие «Активация» в FTB Quests"
                        + " и команды /activator. Без пробелов (можно _ или -), например &fдверь_шахты&7.",
                "Название", existing == null ? "" : existing.name,
                "дверь_шахты", new ItemStack(Blocks.field_150442_at), 48,
                (who, text) -> {
                    // The input is trimmed first, so "  shaft_door " becomes "shaft_door" (10
                    // characters) and passes; null counts as empty. Each failure is thrown as a
                    // UiError carrying the message for the player.
                    String name = text == null ? "" : text.trim();
                    if (name.isEmpty() || name.length() > 48) {
                        throw new UiError("Название должно быть от 1 до 48 символов.");
                    }
                    // After trimming, any whitespace left is inside the name: "shaft door" is
                    // refused and "shaft_door" is accepted.
                    if (name.matches(".*\\s.*")) {
                        throw new UiError("Название без пробелов (можно _ или -), например: дверь_шахты");
                    }
                    // The block may have changed since the click, so the world for dim is fetched
                    // again. A missing server or world is treated the same as a button or lever
                    // that is gone.
                    MinecraftServer server = PlayerUtil.server();
                    WorldServer target = server == null ? null : server.func_71218_a(dim);
                    if (target == null || !ActivatorManager.isActivatorBlock(target.func_180495_p(pos))) {
                        throw new UiError("На этом месте уже нет кнопки или рычага.");
                    }
                    // The name is stored together with who.func_70005_c_(), taken from the player
                    // who answered the prompt.
                    ActivatorManager.bind(dim, pos, name, who.func_70005_c_());
                    ChatUtil.send(who, "&aГотово: &f«" + name + "» &7(" + pos.func_177958_n() + " " + pos.func_177956_o()
                            + " " + pos.func_177952_p() + ")");
                    // The follow-up hint depends on hasQuestListener: with a listener the player
                    // is told to add the quest condition, without one to attach a command through
                    // /activator command.
                    ChatUtil.sendRaw(who, ActivatorManager.hasQuestListener()
                            ? " &7В FTB Quests добавь в квест условие &fАктивация&7 и впиши название &f" + name
                            : " &eУсловие «Активация» для FTB Quests в этой сборке не подключено (см. README), но можно повесить команду: &f/activator command " + name + " <команда>");
                }, null)
                .open();
    }

    // === Общее ===

    /** Палочкой блоки не ломаются. */
    @Override
    public boolean onBlockStartBreak(ItemStack itemstack, BlockPos pos, EntityPlayer player) {
        return true;
    }

    /**
     * Together with the override above, this keeps the wand from destroying blocks in creative as
     * well.
     */
    @Override
    public boolean canDestroyBlockInCreative(World world, BlockPos pos, ItemStack stack, EntityPlayer player) {
        return false;
    }

    @Override
    public boolean func_77636_d(ItemStack stack) {
        return true;
    }

    /**
     * Tooltip strings use § formatting codes directly, while the chat messages above pass & codes
     * to ChatUtil.
     */
    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip,
                               ITooltipFlag flag) {
        tooltip.add("§7ПКМ по кнопке или рычагу — дать название.");
        tooltip.add("§7Shift+ПКМ — снять название, ЛКМ — посмотреть.");
        tooltip.add("§7Нажатие кнопки выполняет в FTB Quests");
        tooltip.add("§7условие §fАктивация§7 с этим названием.");
        tooltip.add("§8Список: /activator list");
    }
}
