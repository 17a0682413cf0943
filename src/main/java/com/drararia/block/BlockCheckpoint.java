/*
 * A thin walk-through plate that carries a named TileCheckpoint. On the server, any player
 * touching it is reported to Checkpoints.touch with the plate's position and current name. An
 * admin who right-clicks with an empty main hand gets a PromptScreen. Its callback later writes
 * the entered text back into the tile entity at the captured position. Between opening the prompt
 * and submitting, the block may disappear, so the callback re-checks the tile and reports a
 * UiError.
 */
package com.drararia.block;

import com.drararia.content.Checkpoints;
import com.drararia.init.ModTabs;
import com.drararia.tile.TileCheckpoint;
import com.drararia.ui.PromptScreen;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Контрольная точка (чекпоинт) — проходимая «платформа» высотой 1/16 блока без коллизии.
 * Игрок, касаясь её, отмечается через Checkpoints. Админ кликает по ней — задать/изменить
 * название точки.
 */
public class BlockCheckpoint extends Block {

    public static final String NAME = "checkpoint";

    /**
     * The box is inset 1/16 on every horizontal side (0.0625 to 0.9375) and is 1/16 tall.
     */
    private static final AxisAlignedBB PLATE =
            new AxisAlignedBB(0.0625, 0.0, 0.0625, 0.9375, 0.0625, 0.9375);

    public BlockCheckpoint() {
        super(Material.field_151573_f);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia." + NAME);
        // A hardness of -1 with a resistance of 6000000 matches the values the game uses for
        // unbreakable blocks.
        func_149711_c(-1.0F);
        func_149752_b(6000000.0F);
        func_149672_a(SoundType.field_185852_e);
        func_149715_a(0.5F);
        func_149647_a(ModTabs.MAIN);
    }

    @Override
    public boolean hasTileEntity(IBlockState s) { return true; }

    @Nullable
    @Override
    public TileEntity createTileEntity(World w, IBlockState s) { return new TileCheckpoint(); }

    @Override
    public void func_180634_a(World world, BlockPos pos, IBlockState state, Entity entity) {
        // Client-side touches and non-player entities are ignored, so Checkpoints.touch only ever
        // receives a server player.
        if (world.field_72995_K || !(entity instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) entity;
        TileEntity te = world.func_175625_s(pos);
        // A missing or foreign tile entity yields an empty name rather than aborting the touch.
        String name = te instanceof TileCheckpoint ? ((TileCheckpoint) te).getName() : "";
        Checkpoints.touch(player, pos, name);
    }

    /**
     * Админ ПКМ пустой рукой по чекпоинту — экран ввода названия. Если точки к моменту
     * ввода уже нет, игрок получает ошибку. Для остальных возвращает false.
     */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                 EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        // On the client the click is reported as handled without doing anything, and all work
        // happens on the server.
        if (world.field_72995_K) return true;
        // Off-hand clicks, a held item, a non-server player or a non-admin all return false. This
        // lets normal item use continue.
        if (hand != EnumHand.MAIN_HAND
                || !player.func_184586_b(hand).func_190926_b()
                || !(player instanceof EntityPlayerMP)
                || !Perms.isAdmin(player)) {
            return false;
        }
        // An immutable copy is captured because the lambda runs later, when the admin submits, and
        // must not depend on the caller's position object.
        final BlockPos at = pos.func_185334_h();
        TileEntity te = world.func_175625_s(at);
        // The existing name, or "" when the tile entity is missing, is handed to the prompt.
        String cur = te instanceof TileCheckpoint ? ((TileCheckpoint) te).getName() : "";
        new PromptScreen((EntityPlayerMP) player,
                "Контрольная точка",
                "&7Название показывается игроку, когда он встаёт на точку (& — цвета).",
                "Название", cur,
                "Старт паркура", new ItemStack(this), 64,
                (who, text) -> {
                    // Re-reads the tile entity in the submitting player's world at submit time,
                    // since the checkpoint may have been broken while the prompt was open.
                    TileEntity e = who.field_70170_p.func_175625_s(at);
                    if (!(e instanceof TileCheckpoint)) {
                        throw new UiError("Точки здесь больше нет.");
                    }
                    ((TileCheckpoint) e).setName(text);
                    ChatUtil.send(who, "&aЧекпоинт: &f" + text);
                },
                null).open();
        return true;
    }

    /** Рамка блока — тонкая плита. */
    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) { return PLATE; }

    /** Без коллизии: игрок проходит сквозь точку, и срабатывает касание. */
    @Nullable
    @Override
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess source, BlockPos pos) { return field_185506_k; }

    @Override
    public boolean func_149662_c(IBlockState state) { return false; }

    @Override
    public boolean func_149686_d(IBlockState state) { return false; }

    @Override
    public boolean func_176205_b(IBlockAccess world, BlockPos pos) { return true; }

    @Override
    public BlockFaceShape func_193383_a(IBlockAccess w, IBlockState s, BlockPos p, EnumFacing f) {
        // UNDEFINED means neighbouring blocks do not treat any face of this thin plate as solid
        // for attachment.
        return BlockFaceShape.UNDEFINED;
    }
}
