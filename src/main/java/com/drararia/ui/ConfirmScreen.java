/*
 * Builds a compact confirmation screen with a title, an optional icon and a note, plus two footer
 * buttons: "Отмена" closes the screen and the second runs the given action.
 */
package com.drararia.ui;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/**
 * Экран подтверждения действия. Футер: Отмена / подтверждение.
 */
public class ConfirmScreen extends UiScreen {

    private final String title;
    private final String text;
    private final String yes;
    private final ItemStack icon;
    private final Ui.Click action;

    public ConfirmScreen(EntityPlayerMP player, String title, String text, String yes,
                         ItemStack icon, Ui.Click action) {
        super(player);
        this.title = title;
        this.text = text;
        this.yes = yes;
        // A null icon becomes the empty stack, so build only needs an emptiness check.
        this.icon = icon == null ? ItemStack.field_190927_a : icon;
        this.action = action;
    }

    @Override
    protected void build(Ui ui) {
        ui.title(title).compact();
        if (!icon.func_190926_b()) {
            ui.icon(icon);
        }
        ui.note(1, text);
        ui.footer("Отмена", 0, this::close);
        ui.footer(yes, 2, () -> {
            action.run();
            // The screen closes only if UiManager.isCurrent(this) still holds after the action,
            // which may have switched screens.
            if (UiManager.isCurrent(this)) {
                close();
            }
        });
    }
}
