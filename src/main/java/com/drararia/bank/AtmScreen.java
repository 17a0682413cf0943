/*
 * Builds the settings screen for the ATM at one position. It shows a caption field and a bank
 * selector, both of which write straight into the TileBank found there, and a button that opens
 * the chosen bank's screen. The tile is looked up again on each build, so an ATM that has been
 * removed shows only a note.
 */
package com.drararia.bank;

import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Экран настройки банкомата: подпись и банк, который он обслуживает.
 * Открывает его владелец или админ.
 */
public class AtmScreen extends UiScreen {

    /**
     * The position is stored instead of the tile, so each build works with whatever block is
     * currently there.
     */
    private final BlockPos pos;

    public AtmScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    private TileBank tile() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        // Returns null whenever the lookup at pos yields anything other than a TileBank.
        return te instanceof TileBank ? (TileBank) te : null;
    }

    @Override
    protected void build(Ui ui) {
        TileBank t = tile();
        ui.title("Банкомат").icon(new ItemStack(Blocks.field_150340_R));
        // Stops before any control is added, because every handler below captures t.
        if (t == null) {
            ui.note(3, "Банкомата больше нет.");
            return;
        }

        ui.field("Подпись", "Видна в заголовке окна", t.getLabel(),
                v -> t.setLabel(v)).max(32);
        Ui.Select s = ui.select("Банк", "Чей банк обслуживает этот банкомат: "
                        + "его карточка откроется первой",
                t.getBank(), v -> t.setBank(v));

        boolean admin = Perms.isAdmin(player);
        for (Bank b : BankManager.banks()) {
            // Server banks are listed for everyone. A player bank is listed only for admins, or
            // when the viewer's UUID string equals the bank's owner.
            if (!b.server() && !admin
                    && !player.func_110124_au().toString().equals(b.owner)) continue;
            s.option(b.id, UiUtil.plain(b.name),
                    b.server() ? "банк сервера" : "банк игрока " + b.ownerName,
                    UiUtil.icon(b.icon));
        }

        // t.getBank() is read at click time, so a bank just picked in the selector is the one that
        // opens.
        ui.buttons().add("Открыть банк", 1,
                () -> BankScreen.open(player, pos, t.getBank()));
    }
}
