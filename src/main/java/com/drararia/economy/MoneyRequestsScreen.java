/*
 * Shows a player's money requests as a screen that rebuilds itself: incoming ones with give and
 * refuse buttons, outgoing ones with a withdraw button, and a form to send a new one. Every action
 * goes through MoneyRequests; its error strings are rethrown as UiError and successes raise a
 * toast. The three form fields are kept in fields so they survive rebuilds, and they are cleared
 * only after a successful send.
 */
package com.drararia.economy;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Fmt;
import com.drararia.util.PlayerUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Просьбы о деньгах в GUI — поверх {@link MoneyRequests}.
 */
public class MoneyRequestsScreen extends UiScreen {

    private String who    = "";
    private long   amount = 0;
    private String reason = "";

    public MoneyRequestsScreen(EntityPlayerMP player) {
        super(player);
    }

    /* Просьба может прийти, пока экран открыт, — обновляем его сами. */
    @Override
    protected int refreshSeconds() {
        // Every five seconds the remaining-time lines drop and expired requests leave the list on
        // the next build.
        return 5;
    }

    @Override
    protected void build(Ui ui) {
        ui.title("Просьбы о деньгах").icon(UiIcons.money()).compact();
        ui.status("&7Баланс: &6" + Fmt.money(EconomyManager.get(player.func_110124_au())));

        /* Входящие просьбы: дать или отказать. */
        List<MoneyRequests.Request> in = MoneyRequests.incoming(player.func_110124_au());
        ui.header("Просят у тебя", Integer.toString(in.size()));
        if (in.isEmpty()) {
            ui.text("&8Никто ничего не просит.");
        }
        for (MoneyRequests.Request r : in) {
            // Each button closure captures its own Request r, so a click acts on that exact
            // object, and the identity checks in accept and deny refuse it if it was settled or
            // replaced in the meantime.
            ui.row(new ItemStack(Items.field_151144_bL, 1, 3), "&e" + r.fromName + " &fпросит &6"
                    + Fmt.money(r.amount))
                .line(r.reason.isEmpty() ? "&8без пояснения" : "&7«" + r.reason + "»")
                .line("&8осталось " + Fmt.duration(Math.max(0, r.left())))
                .button("Дать", 2, () -> {
                    // The reason string from accept goes through UiUtil.plain before being shown
                    // as the error.
                    String err = MoneyRequests.accept(player, r);
                    if (err != null) {
                        throw new UiError(UiUtil.plain(err));
                    }
                    // The toast shows the requested r.amount, not the possibly smaller sum
                    // received after commission.
                    toast("Переведено " + Fmt.money(r.amount) + " игроку " + r.fromName);
                })
                .confirm("Дать &e" + r.fromName + " &6" + Fmt.money(r.amount) + "&f?")
                .button("Отказать", 3, () -> {
                    // The result of deny is ignored, so refusing a request that is already gone
                    // still shows the toast.
                    MoneyRequests.deny(player, r);
                    toast("Отказано.");
                });
        }

        /* Твои просьбы — их можно только отозвать. */
        List<MoneyRequests.Request> out = MoneyRequests.outgoing(player.func_110124_au());
        // Unlike the incoming section, this header is left out entirely when the list is empty.
        if (!out.isEmpty()) {
            ui.header("Ты просишь", Integer.toString(out.size()));
            for (MoneyRequests.Request r : out) {
                ui.row(new ItemStack(Items.field_151121_aF), "&fу &e" + r.toName + " &6" + Fmt.money(r.amount))
                    .line("&8ждёт ответа · осталось " + Fmt.duration(Math.max(0, r.left())))
                    .button("Отменить", 0, () -> MoneyRequests.cancel(player.func_110124_au(), r.id));
            }
        }

        /* Форма новой просьбы. */
        ui.header("Попросить денег");
        // Edits are written back through the lambdas into the screen's fields, which is what keeps
        // typed values across the periodic rebuilds.
        ui.field("У кого", "Игрок должен быть в сети", who, v -> who = v.trim())
            .picker("player").placeholder("ник").max(16);
        ui.money("Сколько", "Понимает 500, 1.5k, 2m", amount, v -> amount = v);
        ui.field("Зачем", "Необязательно — увидит тот, у кого просишь",
                reason, v -> reason = v.trim())
            .placeholder("на кирку").max(80);

        ui.footer("Попросить", 2, () -> {
            if (who.isEmpty()) {
                throw new UiError("Укажи, у кого просишь.");
            }
            // The name only has to be known here; ask then also requires that player to be online,
            // so a known but offline name fails with ask's message.
            UUID to = PlayerUtil.knownUuid(who);
            if (to == null) {
                throw new UiError("Игрок " + who + " не найден.");
            }
            String err = MoneyRequests.ask(player, to, amount, reason);
            if (err != null) {
                throw new UiError(UiUtil.plain(err));
            }
            toast("Просьба отправлена: " + PlayerUtil.nameOf(to));
            // Reached only when ask returned null; any thrown UiError skips this, leaving the
            // inputs in place to correct.
            who    = "";
            amount = 0;
            reason = "";
        });
    }
}
