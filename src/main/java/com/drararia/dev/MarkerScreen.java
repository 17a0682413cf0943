/*
 * Admin-only editor for the marker block at one fixed position. Each build re-reads the tile
 * entity and block state there, and if either is no longer a marker it shows only a note.
 * Otherwise the controls edit the TileMarker in place, calling changed() after each edit. The kind
 * selector replaces the block state and carries the tile's fields over.
 */
package com.drararia.dev;

import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;
import com.drararia.v2.ModRegistry2;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Настройка одного маркер-блока: вид, имя, данные, поворот. */
public class MarkerScreen extends UiScreen {

    private final BlockPos pos;

    public MarkerScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    @Override protected boolean canView() { return Perms.isAdmin(player); }

    @Override
    protected void build(Ui ui) {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        IBlockState st = player.field_70170_p.func_180495_p(pos);
        // Returning early here means no control below can write to a tile that no longer belongs
        // to a marker block.
        if (!(te instanceof TileMarker) || st.func_177230_c() != ModRegistry2.MARKER) {
            ui.title("Маркер").note(3, "Маркера здесь больше нет.");
            return;
        }
        final TileMarker m = (TileMarker) te;
        int type = st.func_177229_b(BlockMarker.TYPE);

        ui.title("Маркер").subtitle(BlockMarker.TITLES[type])
            .icon(new ItemStack(ModRegistry2.MARKER, 1, type));
        ui.text("&7" + BlockMarker.HINTS[type]);

        Ui.Select sel = ui.select("Вид", "", Integer.toString(type), v -> {
            // Option values are the strings 0 to 15 added in the loop below, so parseInt always
            // receives one of them.
            int t = Integer.parseInt(v);
            player.field_70170_p.func_180501_a(pos, ModRegistry2.MARKER.func_176223_P().func_177226_a(BlockMarker.TYPE, t), 3);
            // переносим данные в новый блок
            TileEntity n = player.field_70170_p.func_175625_s(pos);
            if (n instanceof TileMarker) {
                ((TileMarker) n).name = m.name;
                ((TileMarker) n).data = m.data;
                ((TileMarker) n).yaw = m.yaw;
                ((TileMarker) n).changed();
            }
        });
        for (int i = 0; i < 16; i++) sel.option(Integer.toString(i), BlockMarker.TITLES[i], BlockMarker.HINTS[i]);

        ui.field("Имя", "Чтобы находить маркер в сценариях, катсценах, играх",
            m.name, v -> { m.name = v.trim(); m.changed(); }).max(48);

        ui.field("Данные", BlockMarker.HINTS[type], m.data,
            v -> { m.data = v.trim(); m.changed(); }).clearable().max(300);

        // Math.round turns the float yaw into a whole number for the field, which is limited to
        // -360..360. The callback stores the chosen value back into yaw.
        ui.number("Поворот (°)", "Куда смотрит (для точек появления и камеры)",
            Math.round(m.yaw), -360L, 360L, v -> { m.yaw = v; m.changed(); });

        ui.buttons().add("Поворот = как я смотрю", 1, () -> { m.yaw = player.field_70177_z; m.changed(); });

        ui.text("&8" + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p());
    }
}
