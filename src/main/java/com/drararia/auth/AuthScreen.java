/*
 * Shows a compact in-game screen where a pending player either logs in or registers with a
 * password, choosing the mode from AuthManager.registered. A player who is no longer pending sees
 * only a note and a close button. Typing updates pass and again through the field callbacks. Enter
 * or the footer button runs submit, which hands the values to AuthManager and shows any returned
 * message as a UiError. Closing while still pending calls AuthManager.hint.
 */
package com.drararia.auth;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiManager;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public class AuthScreen extends UiScreen {

    /**
     * Last value typed into the password field; it stays empty until the callback fires, so
     * submitting untouched sends "".
     */
    private String pass = "";
    /**
     * Confirmation value, set only by the registration form; the login path never reads it.
     */
    private String again = "";

    public AuthScreen(EntityPlayerMP player) {
        super(player);
    }

    /**
     * No screen is opened for a player whose client lacks the mod.
     */
    public static void open(EntityPlayerMP player) {
        if (UiManager.clientHasMod(player)) new AuthScreen(player).open();
    }

    @Override
    protected void build(Ui ui) {
        boolean reg = AuthManager.registered(player.func_110124_au());
        ui.title(reg ? "Вход" : "Регистрация").icon(new ItemStack(Items.field_151057_cb)).compact();

        // The early return skips the password fields, so a logged-in player can only close the
        // screen.
        if (!AuthManager.isPending(player)) {
            ui.note(2, "Ты уже вошёл.");
            ui.footer("Закрыть", 0, this::close);
            return;
        }

        if (reg) {
            ui.text("&7Это сервер без проверки лицензии: аккаунт защищён паролем. Введи свой пароль.");
            ui.password("Пароль", "Enter — войти", v -> pass = v).onEnter(this::submit).max(64);
        } else {
            ui.text("&7Придумай пароль — его будут спрашивать при входе, чтобы никто не зашёл под твоим ником."
                    + " Минимум " + AuthManager.settings().minLength + " символов.");
            ui.password("Пароль", "", v -> pass = v).max(64);
            ui.password("Ещё раз", "Enter — зарегистрироваться", v -> again = v).onEnter(this::submit).max(64);
        }
        // The footer button and Enter in the last field both call the same submit.
        ui.footer(reg ? "Войти" : "Зарегистрироваться", 2, this::submit);
    }

    private void submit() {
        // Registration is checked again here instead of reusing build's result, so the call
        // matches the account state at the moment of submitting.
        boolean reg = AuthManager.registered(player.func_110124_au());
        String err = reg ? AuthManager.login(player, pass) : AuthManager.register(player, pass, again);
        // A non-null result is treated as failure and shown after UiUtil.plain; null means nothing
        // is shown here.
        if (err != null) throw new UiError(UiUtil.plain(err));
    }

    @Override
    protected void onClosed() {
        // Only a player who closes without finishing login or registration gets the hint.
        if (AuthManager.isPending(player)) AuthManager.hint(player);
    }
}
