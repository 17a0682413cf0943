/*
 * An admin-only screen for listing and editing displays; the selected display id decides which
 * view build() draws. With no valid id, it lists all displays and offers a button that creates one
 * in front of the player from the held stack. With an id, it draws an editor whose callbacks
 * change that Display in place and then call DisplayManager.changed() to save and resend. Rotation
 * is shown as yaw/pitch/roll through Display.toEuler and written back as a quaternion through
 * fromEuler.
 */
package com.drararia.display;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public class DisplayScreen extends UiScreen {
    /**
     * Id of the display being edited; null means the list view.
     */
    @Nullable
    private String display;

    public DisplayScreen(EntityPlayerMP player, @Nullable String display) {
        super(player);
        this.display = display;
    }

    /**
     * Perms.isAdmin decides whether this player may open the screen at all.
     */
    @Override
    protected boolean canView() { return Perms.isAdmin(player); }

    /**
     * Parses "registry@meta", e.g. "minecraft:grass@0" into registry name and meta 0, and a key
     * without "@" uses meta 0; an unknown item, or any exception such as a non-numeric meta, gives
     * a Blocks.field_180401_cv stack.
     */
    static ItemStack stack(String key) {
        try {
            String[] parts = key.split("@");
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(parts[0]));
            if (item == null) return new ItemStack(Blocks.field_180401_cv);
            return new ItemStack(item, 1, parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (Exception e) {
            return new ItemStack(Blocks.field_180401_cv);
        }
    }

    @Override
    protected void build(Ui ui) {
        // An id whose display was deleted or never existed falls through to the list and is
        // cleared.
        Display d = display == null ? null : DisplayManager.get(display);
        if (d == null) {
            display = null;
            ui.title("\u0411\u043b\u043e\u043a-\u0434\u0438\u0441\u043f\u043b\u0435\u0438")
                    .icon(new ItemStack(Items.field_179565_cj));
            ui.text("&7\u0411\u043b\u043e\u043a \u0438\u043b\u0438 \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0432 \u043b\u044e\u0431\u043e\u0439 \u0442\u043e\u0447\u043a\u0435: \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0435 \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435, " +
                    "\u043f\u043e\u0432\u043e\u0440\u043e\u0442 \u043f\u043e \u0442\u0440\u0451\u043c \u043e\u0441\u044f\u043c \u0438 \u0440\u0430\u0437\u043c\u0435\u0440 \u043f\u043e \u043a\u0430\u0436\u0434\u043e\u0439 \u043e\u0441\u0438 \u2014 \u043a\u0430\u043a block_display \u0432 \u043d\u043e\u0432\u044b\u0445 \u0432\u0435\u0440\u0441\u0438\u044f\u0445. " +
                    "\u0414\u0432\u0438\u0433\u0430\u0442\u044c \u0438 \u0432\u0440\u0430\u0449\u0430\u0442\u044c \u0443\u0434\u043e\u0431\u043d\u0435\u0435 \u0432\u0441\u0435\u0433\u043e \u0432 \u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440\u0435 \u0441\u0446\u0435\u043d\u044b (F8).");
            // The new display sits 2.5 units along the func_70040_Z vector from the player, raised
            // 1.5 on y, in the player's field_71093_bK dimension. Its id is stored in display, so
            // build() picks the editor view for it.
            ui.buttons().add("+ \u0418\u0437 \u0440\u0443\u043a\u0438 \u043f\u0435\u0440\u0435\u0434 \u0442\u043e\u0431\u043e\u0439", 2, () -> {
                ItemStack h = player.func_184614_ca();
                // Throwing UiError stops the action before anything is created or saved.
                if (h.func_190926_b()) throw new UiError("\u0412\u043e\u0437\u044c\u043c\u0438 \u0431\u043b\u043e\u043a \u0438\u043b\u0438 \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0432 \u0440\u0443\u043a\u0443.");
                Vec3d look = player.func_70040_Z();
                display = DisplayManager.create(player.field_71093_bK,
                        player.field_70165_t + look.field_72450_a * 2.5,
                        player.field_70163_u + 1.5 + look.field_72448_b * 2.5,
                        player.field_70161_v + look.field_72449_c * 2.5,
                        DisplayManager.key(h)).id;
            });
            // Lists displays from every dimension; the last number shown is the largest scale,
            // e.g. sx 1, sy 2.5, sz 0.5 shows ×2.50.
            for (Display x : DisplayManager.all()) {
                ui.row(stack(x.item), "&f" + (x.name.isEmpty() ? x.id : x.name))
                        .line(String.format("&7%s %.1f %.1f %.1f \u00b7 \u00d7%.2f", WorldNames.nameOf(x.dim), x.x, x.y, x.z,
                                Math.max(x.sx, Math.max(x.sy, x.sz))))
                        .onClick(() -> display = x.id);
            }
            return;
        }

        ui.back(() -> display = null);
        ui.title(d.name.isEmpty() ? d.id : d.name).subtitle("&7\u0431\u043b\u043e\u043a-\u0434\u0438\u0441\u043f\u043b\u0435\u0439").icon(stack(d.item));
        // Moves the display to the player's position, raised 1.5 on y, and to the player's
        // dimension; only position fields change, so normalize() is not needed.
        ui.sideButton("\u041a\u043e \u043c\u043d\u0435", new ItemStack(Items.field_151079_bi), 1, () -> {
            d.x = player.field_70165_t;
            d.y = player.field_70163_u + 1.5;
            d.z = player.field_70161_v;
            d.dim = player.field_71093_bK;
            DisplayManager.changed(d);
        });
        // The selection is cleared after deleting, so the next build shows the list.
        ui.sideButton("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", new ItemStack(Blocks.field_150335_W), 3, () -> {
            DisplayManager.delete(d);
            display = null;
        }).confirm("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0434\u0438\u0441\u043f\u043b\u0435\u0439?");

        ui.header("\u0427\u0442\u043e \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c");
        // The trimmed text is saved without checks or normalize(); stack() falls back for keys it
        // cannot resolve.
        ui.field("\u0411\u043b\u043e\u043a \u0438\u043b\u0438 \u043f\u0440\u0435\u0434\u043c\u0435\u0442", "\u0412\u044b\u0431\u0435\u0440\u0438 \u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430", d.item, v -> {
            d.item = v.trim();
            DisplayManager.changed(d);
        }).picker("item");
        ui.buttons().add("\u0412\u0437\u044f\u0442\u044c \u0438\u0437 \u0440\u0443\u043a\u0438", 0, () -> {
            ItemStack h = player.func_184614_ca();
            if (h.func_190926_b()) throw new UiError("\u0420\u0443\u043a\u0430 \u043f\u0443\u0441\u0442\u0430\u044f.");
            d.item = DisplayManager.key(h);
            DisplayManager.changed(d);
        });
        ui.select("\u041a\u0430\u043a \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c", "", d.mode, v -> {
            d.mode = v;
            DisplayManager.changed(d);
        })
                .option("auto", "\u0410\u0432\u0442\u043e", "\u0411\u043b\u043e\u043a \u2014 \u043a\u0430\u043a \u0431\u043b\u043e\u043a, \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u043e\u0435 \u2014 \u043a\u0430\u043a \u043f\u0440\u0435\u0434\u043c\u0435\u0442")
                .option("block", "\u0411\u043b\u043e\u043a (block_display)", "\u041c\u043e\u0434\u0435\u043b\u044c \u0431\u043b\u043e\u043a\u0430 1\u00d71\u00d71")
                .option("item", "\u041f\u0440\u0435\u0434\u043c\u0435\u0442 (item_display)", "\u041a\u0430\u043a \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0432 \u0440\u0430\u043c\u043a\u0435");
        // Limited to 48 characters; an empty name makes the title and list row show the id.
        ui.field("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", "\u0414\u043b\u044f \u0441\u043f\u0438\u0441\u043a\u0430 \u0438 \u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440\u0430", d.name, v -> {
            d.name = v.trim();
            DisplayManager.changed(d);
        }).clearable().max(48);

        ui.header("\u041f\u043e\u0432\u043e\u0440\u043e\u0442 (\u0441\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0439, \u043f\u043e \u0442\u0440\u0451\u043c \u043e\u0441\u044f\u043c)");
        // The angles are computed once per build, and the slider callbacks capture them. Each
        // slider therefore replaces its own angle and keeps the other two at the values that were
        // shown.
        double[] euler = Display.toEuler(d.qx, d.qy, d.qz, d.qw);
        ui.slider("\u0420\u044b\u0441\u043a\u0430\u043d\u0438\u0435 (Y)", "\u0412\u043e\u043a\u0440\u0443\u0433 \u0432\u0435\u0440\u0442\u0438\u043a\u0430\u043b\u0438", round(euler[0]), -180, 180, 1, "\u00b0",
                v -> setEuler(d, v, euler[1], euler[2]));
        // Pitch is limited to ±90 degrees, matching the asin range that toEuler returns.
        ui.slider("\u041d\u0430\u043a\u043b\u043e\u043d (X)", "\u0412\u043f\u0435\u0440\u0451\u0434-\u043d\u0430\u0437\u0430\u0434", round(euler[1]), -90, 90, 1, "\u00b0",
                v -> setEuler(d, euler[0], v, euler[2]));
        ui.slider("\u041a\u0440\u0435\u043d (Z)", "\u0412\u0431\u043e\u043a", round(euler[2]), -180, 180, 1, "\u00b0",
                v -> setEuler(d, euler[0], euler[1], v));
        // Writes the identity quaternion directly instead of going through fromEuler.
        ui.buttons().add("\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u043f\u043e\u0432\u043e\u0440\u043e\u0442", 0, () -> {
            d.qx = d.qy = d.qz = 0;
            d.qw = 1;
            DisplayManager.changed(d);
        });
        // Stored as degrees per second in steps of 5, with no further clamping.
        ui.slider("\u0412\u0440\u0430\u0449\u0435\u043d\u0438\u0435", "\u0421\u0430\u043c\u043e \u043a\u0440\u0443\u0442\u0438\u0442\u0441\u044f \u0432\u043e\u043a\u0440\u0443\u0433 \u0432\u0435\u0440\u0442\u0438\u043a\u0430\u043b\u0438 (0 \u2014 \u043d\u0435\u0442)", d.spin, -180, 180, 5, "\u00b0/\u0441",
                v -> {
                    d.spin = v;
                    DisplayManager.changed(d);
                });

        ui.header("\u0420\u0430\u0437\u043c\u0435\u0440");
        // The slider range 0.05–16 lies inside clamp's [0.01, 64], so normalize() mainly guards
        // against odd input and also renormalizes the quaternion.
        ui.slider("\u0428\u0438\u0440\u0438\u043d\u0430 (X)", "", d.sx, 0.05, 16, 0.05, "", v -> {
            d.sx = v;
            d.normalize();
            DisplayManager.changed(d);
        });
        ui.slider("\u0412\u044b\u0441\u043e\u0442\u0430 (Y)", "", d.sy, 0.05, 16, 0.05, "", v -> {
            d.sy = v;
            d.normalize();
            DisplayManager.changed(d);
        });
        ui.slider("\u0413\u043b\u0443\u0431\u0438\u043d\u0430 (Z)", "", d.sz, 0.05, 16, 0.05, "", v -> {
            d.sz = v;
            d.normalize();
            DisplayManager.changed(d);
        });

        ui.header("\u0412\u0438\u0434");
        ui.toggle("\u0421\u0432\u0435\u0442\u0438\u0442\u0441\u044f", "\u041f\u043e\u043b\u043d\u0430\u044f \u044f\u0440\u043a\u043e\u0441\u0442\u044c \u0434\u0430\u0436\u0435 \u0432 \u0442\u0435\u043c\u043d\u043e\u0442\u0435 (\u0441\u043e \u0441\u0432\u0435\u0447\u0435\u043d\u0438\u0435\u043c Bloom \u2014 \u0441\u0438\u044f\u0435\u0442)",
                d.glow, on -> {
                    d.glow = on;
                    DisplayManager.changed(d);
                });
        // The 8–512 range matches the clamp in normalize(), which is not called here.
        ui.slider("\u0412\u0438\u0434\u043d\u043e \u0441 \u0440\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u044f", "", d.viewDistance, 8, 512, 8, " \u0431\u043b.", v -> {
            d.viewDistance = v;
            DisplayManager.changed(d);
        });
    }

    /**
     * Rounds for display only, e.g. 37.46 gives Math.round(374.6)=375, so 37.5.
     */
    private static double round(double v) { return Math.round(v * 10) / 10.0; }

    /**
     * Replaces all four components at once; a product of unit quaternions is itself unit length,
     * so no normalize() is needed. For example, yaw 90 gives (0, 0.7071, 0, 0.7071).
     */
    private static void setEuler(Display d, double yaw, double pitch, double roll) {
        double[] q = Display.fromEuler(yaw, pitch, roll);
        d.qx = q[0];
        d.qy = q[1];
        d.qz = q[2];
        d.qw = q[3];
        DisplayManager.changed(d);
    }
}
