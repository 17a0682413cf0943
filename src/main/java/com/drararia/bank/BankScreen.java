/*
 * Builds a chest-style bank menu for one player through the Ui kit, covering the wallet, banks,
 * accounts, loans, exchange, the player's own banks and, for admins, currencies and global
 * settings. Each call of build first looks for a pinned detail page: an account, then a currency
 * being edited, then a bank being managed, then a bank being viewed. Only when none of these is
 * pinned does it draw the tab bar and the selected tab. Button and field callbacks change the
 * screen's fields and call BankManager, and build reads those fields again on its next call. Form
 * values such as cur and amount stay on the instance and are shared across the pages that use
 * them.
 */
package com.drararia.bank;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;

/**
 * The bank screen: wallet, banks, accounts, loans, exchange, own banks and the admin's
 * currency and global settings tabs.
 */
public class BankScreen extends UiScreen {

	/**
	 * Picks the section drawn under the tab bar, but only when no detail page is pinned.
	 * CURRENCIES and SETTINGS fall back to the wallet for anyone who is not an admin.
	 */
	private enum Tab { WALLET, BANKS, ACCOUNTS, LOANS, EXCHANGE, MY_BANK, CURRENCIES, SETTINGS }

	private Tab tab = Tab.WALLET;
	/**
	 * The pinned pages hold an account code or an id, not an object. Build looks each one up again
	 * and clears it when the target no longer exists or access is lost, so a closed account or
	 * deleted bank drops the player back to the tabs.
	 */
	@Nullable private String account;
	@Nullable private String editCurrency;
	@Nullable private String viewBank;
	@Nullable private String manageBank;
	/**
	 * Fixed for the screen's lifetime. atmOk measures the player against this position, and a null
	 * value fails that test.
	 */
	@Nullable private final BlockPos atm;      // null when not opened from an ATM
	/**
	 * Read only by the constructor, to choose the starting page.
	 */
	@Nullable private final String atmBank;

	/**
	 * Shared form state: cur and amount are used by the wallet transfer, by deposit, withdraw and
	 * transfer on an account page, and amount also by partial loan repayment. A sum typed on one
	 * page is therefore still filled in on the others.
	 */
	private String cur = "money";
	private long amount;
	/**
	 * toCode is the target account code for a transfer from an account page. exFrom and exTo are
	 * validated at the start of build.
	 */
	private String exFrom = "money", exTo = "gems", toCode = "";
	private long exAmount;
	private String payTo = "";
	/**
	 * The loan term is kept as a string because select values are strings. It is parsed only when
	 * the loan button is clicked.
	 */
	private long loanAmount = 1000;
	private String loanDays = "7", accName = "";
	/**
	 * accKind is either "personal" or "shared". newBankPreset holds one of the keys that
	 * applyPreset recognises, and any other value falls to its default branch.
	 */
	private String accKind = "personal";
	private String newBankName = "", newBankPreset = "universal";
	/**
	 * One sum serves both the top-up and the withdrawal buttons of a player bank's reserve.
	 */
	private long reserveAmount;

	/**
	 * When atmBank names a bank that exists, the screen starts on the BANKS tab with that bank's
	 * page pinned. An unknown bank id is ignored and the screen opens on the wallet.
	 */
	public BankScreen(EntityPlayerMP player, @Nullable BlockPos atm, @Nullable String atmBank) {
		super(player);
		this.atm = atm;
		this.atmBank = atmBank;
		// Open straight on the bank's page, not the wallet.
		if (atmBank != null && BankManager.bank(atmBank) != null) {
			tab = Tab.BANKS;
			viewBank = atmBank;
		}
	}

	public static void open(EntityPlayerMP player, @Nullable BlockPos atm) {
		new BankScreen(player, atm, null).open();
	}

	/**
	 * Opens on the given bank's page when the bank exists (see the constructor). A null bank
	 * behaves like the two-argument open.
	 */
	public static void open(EntityPlayerMP player, @Nullable BlockPos atm, @Nullable String bank) {
		new BankScreen(player, atm, bank).open();
	}

	/**
	 * Checked on every call rather than cached, so a change in permissions shows up on the next
	 * build.
	 */
	private boolean admin() { return Perms.isAdmin(player); }

	/**
	 * Account operations are allowed in three cases: for admins, when the needAtm setting is off,
	 * or when the screen came from an ATM and player.func_174818_b(atm) is below 64.0. A screen
	 * opened without an ATM has a null atm, so with needAtm on a non-admin sees only the notice.
	 */
	private boolean atmOk() {
		return admin()
				|| !BankManager.settings().needAtm
				|| (atm != null && player.func_174818_b(atm) < 64.0);
	}

	@Override
	protected void build(Ui ui) {
		// Drop stale pins if the currency vanished.
		if (BankManager.currency(cur) == null) cur = "money";
		if (BankManager.currency(exFrom) == null) exFrom = "money";
		if (BankManager.currency(exTo) == null) exTo = "money";

		if (account != null) {
			BankAccount a = BankManager.account(account);
			// The player's id string must have a level above 0 on the account, unless they are an
			// admin. Failing that, or when the account is gone, the pin is dropped and build goes
			// on to the next check.
			if (a == null || (a.level(player.func_110124_au().toString()) <= 0 && !admin())) {
				account = null;
			} else {
				buildAccount(ui, a);
				return;
			}
		}
		// A non-admin never reaches the currency editor. Their editCurrency is left untouched
		// rather than cleared.
		if (editCurrency != null && admin()) {
			Currency c = BankManager.currency(editCurrency);
			if (c == null) editCurrency = null;
			else { buildCurrency(ui, c); return; }
		}
		if (manageBank != null) {
			Bank b = BankManager.bank(manageBank);
			// canManage is checked again on every build, so someone who loses management rights is
			// sent back even while the page is open.
			if (b == null || !BankManager.canManage(player, b)) manageBank = null;
			else { buildManage(ui, b); return; }
		}
		if (viewBank != null) {
			Bank b = BankManager.bank(viewBank);
			if (b == null) viewBank = null;
			else { buildBank(ui, b); return; }
		}

		ui.title(atm != null ? "Банкомат" : "Банк").icon(UiIcons.bank());
		// The subtitle always shows the "money" balance formatted by the main currency, whichever
		// tab is open.
		ui.subtitle("&7Кошелёк: " + BankManager.main().format(BankManager.balance(player.func_110124_au(), "money")));

		ui.tab("Кошелёк", UiIcons.money(), tab == Tab.WALLET, () -> tab = Tab.WALLET);
		ui.tab("Банки", new ItemStack(Blocks.field_150340_R), tab == Tab.BANKS, () -> tab = Tab.BANKS);
		ui.tab("Мои счета", UiIcons.bank(), tab == Tab.ACCOUNTS, () -> tab = Tab.ACCOUNTS);
		ui.tab("Кредиты", new ItemStack(Items.field_151099_bA), tab == Tab.LOANS, () -> tab = Tab.LOANS);
		ui.tab("Обмен", UiIcons.trade(), tab == Tab.EXCHANGE, () -> tab = Tab.EXCHANGE);
		// "My bank" only shows to those who have one, may open one, or are admins.
		if (BankManager.settings().playerBanks || admin() || !BankManager.ownedBanks(player.func_110124_au()).isEmpty()) {
			ui.tab("Мой банк", new ItemStack(Blocks.field_150475_bE), tab == Tab.MY_BANK, () -> tab = Tab.MY_BANK);
		}
		if (admin()) {
			ui.sideLabel("&8Админ");
			ui.tab("Валюты", new ItemStack(Items.field_151045_i), tab == Tab.CURRENCIES, () -> tab = Tab.CURRENCIES);
			ui.tab("Общие правила", UiIcons.gear(), tab == Tab.SETTINGS, () -> tab = Tab.SETTINGS);
		}

		// This is only a notice. The tabs and their actions are still built, and any refusal is
		// left to BankManager.
		if (!BankManager.settings().enabled) {
			ui.note(4, admin()
					? "Банки выключены (видишь, потому что админ)."
					: "Банки выключены на сервере.");
		}

		switch (tab) {
			case WALLET -> buildWallet(ui);
			case BANKS -> buildBanks(ui);
			case ACCOUNTS -> buildAccounts(ui);
			case LOANS -> buildLoans(ui);
			case EXCHANGE -> buildExchange(ui);
			case MY_BANK -> buildMyBank(ui);
			case CURRENCIES -> { if (admin()) buildCurrencies(ui); else buildWallet(ui); }
			case SETTINGS -> { if (admin()) buildSettings(ui); else buildWallet(ui); }
		}
	}

	// ===== Kit helpers =====

	private void currencySelect(Ui ui, String label, String value,
			boolean bankOnly, Ui.Text set) {
		// Options come from enabledCurrencies. With bankOnly set, a currency is skipped unless it
		// is the main one or bankable. The current value is passed in even when it is not among
		// the options.
		Ui.Select s = ui.select(label, "", value, set);
		for (Currency c : BankManager.enabledCurrencies()) {
			if (bankOnly && !c.main() && !c.bankable) continue;
			s.option(c.id, c.name, c.description, UiUtil.icon(c.icon));
		}
	}

	/** All non-empty balances of an account, formatted. */
	private static String sum(BankAccount a) {
		// Currencies that are unknown to BankManager and zero balances are both skipped. When
		// nothing remains, the result is the dimmed "empty" text. Entries are joined with a grey
		// comma.
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Long> e : a.balances.entrySet()) {
			Currency c = BankManager.currency(e.getKey());
			if (c == null || e.getValue() == 0) continue;
			b.append(b.length() > 0 ? "&7, " : "").append(c.format(e.getValue()));
		}
		return b.length() == 0 ? "&8пусто" : b.toString();
	}

	/** The headline terms of a bank, for its rows. */
	private static String terms(Bank b) {
		// Deposit interest is always included. The loan part appears only when b.loans is set, and
		// the fee part only when either fee is above zero, shown as transfer/withdraw percentages.
		StringBuilder s = new StringBuilder();
		s.append("&b").append(b.interestPercent).append("%&7/сутки");
		if (b.loans) s.append(" · кредит &e").append(b.loanRate)
				.append("%&7/сутки до ").append(Fmt.money(b.loanMax));
		if (b.transferFee > 0 || b.withdrawFee > 0)
			s.append(" · комиссия ").append(b.transferFee).append("/").append(b.withdrawFee).append("%");
		return s.toString();
	}

	private ItemStack bankIcon(Bank b) { return UiUtil.icon(b.icon); }

	// ===== Wallet =====

	private void buildWallet(Ui ui) {
		ui.header("Кошелёк", "&8наличные");
		// Every enabled currency gets a row, including those with a zero balance, unlike the
		// account page, which hides zeros.
		for (Currency c : BankManager.enabledCurrencies()) {
			long v = BankManager.balance(player.func_110124_au(), c.id);
			Ui.Row r = ui.row(UiUtil.icon(c.icon), c.color + c.name).line(c.format(v));
			if (!c.description.isEmpty()) r.line("&8" + c.description);
			// The rate chip is shown only for exchangeable non-main currencies with a positive
			// rate. The rate is rounded for display, so a rate of 2.6 shows as "1 = 3".
			if (!c.main() && c.rate > 0 && c.exchangeable)
				r.chip("1 = " + Fmt.money(Math.round(c.rate)), 0);
			if (!c.transferable && !c.main()) r.chip("не переводится", 0);
		}

		ui.header("Перевести игроку");
		currencySelect(ui, "Валюта", cur, false, v -> cur = v);
		ui.money("Сумма", "", amount, v -> amount = v);
		// The nickname is trimmed on input. PlayerUtil.uuidOf resolves it only on click, and the
		// hint asks for a player who has joined at least once.
		ui.field("Кому", "Ник игрока (должен хоть раз зайти)", payTo, v -> payTo = v.trim())
				.picker("player").max(32);
		ui.buttons().add("Перевести", 2, () -> {
			// Steps run in order: resolve the name, call BankManager.pay, then reset amount. A
			// non-null string from pay becomes a UiError, so amount is cleared only after a
			// successful transfer.
			UUID to = PlayerUtil.uuidOf(payTo);
			if (to == null) throw new UiError("Игрок «" + payTo + "» не найден.");
			String err = BankManager.pay(player, to, cur, amount);
			if (err != null) throw new UiError(UiUtil.plain(err));
			toast("Переведено: " + UiUtil.plain(BankManager.currency(cur).format(amount)) + " → " + payTo);
			amount = 0;
		});
	}

	// ===== Exchange =====

	private void buildExchange(Ui ui) {
		ui.header("Обмен валют", "&8комиссия " + BankManager.settings().exchangeFee + "%");
		ui.text("&7Курс задаёт админ: сколько монет стоит 1 единица валюты. "
				+ "Ивент-валюты могут не меняться.");

		// The main currency is skipped. A currency is shown as non-exchangeable when its
		// exchangeable flag is off or its rate is not positive.
		for (Currency c : BankManager.enabledCurrencies()) {
			if (c.main()) continue;
			ui.row(UiUtil.icon(c.icon), c.color + c.name)
					.line(c.exchangeable && c.rate > 0
							? "&71 " + c.name + " = &6" + Fmt.money(Math.round(c.rate))
							: "&8не меняется");
		}

		currencySelect(ui, "Отдаю", exFrom, false, v -> exFrom = v);
		currencySelect(ui, "Получаю", exTo, false, v -> exTo = v);
		ui.money("Сколько отдаю", "", exAmount, v -> exAmount = v);

		// The quote is computed on every build from the current selects. A result of zero or less
		// both colours the note red and disables the exchange button below it.
		long q = BankManager.quote(exFrom, exTo, exAmount);
		Currency to = BankManager.currency(exTo);
		// The note is hidden until a positive amount has been entered, so an empty form shows no
		// warning.
		if (exAmount > 0) {
			ui.note(q > 0 ? 1 : 4,
					q > 0 && to != null ? "Получишь: " + to.format(q)
							: "Эти валюты не меняются друг на друга (или сумма слишком мала).");
		}
		ui.buttons().add("Обменять", 2, () -> {
			String err = BankManager.exchange(player, exFrom, exTo, exAmount);
			if (err != null) throw new UiError(UiUtil.plain(err));
			toast("Обмен выполнен.");
		}).disabled(q <= 0);
	}

	// ===== Banks =====

	private void buildBanks(Ui ui) {
		List<Bank> list = BankManager.banks();
		ui.header("Банки", list.size() + "");
		ui.text("&7&6Банки сервера&7 платят проценты и дают кредиты из казны сервера."
				+ " &aБанки игроков&7 — из своего резерва: условия бывают выгоднее,"
				+ " но риск на владельце. Открой банк, чтобы завести счёт.");

		ui.search("поиск банка");

		// Each group header is emitted once, before the first bank of its kind in the order that
		// BankManager.banks() returns.
		boolean serverHeader = false;
		boolean playerHeader = false;

		for (Bank b : list) {
			if (b.server() && !serverHeader) { ui.header("&6Банки сервера"); serverHeader = true; }
			if (!b.server() && !playerHeader) { ui.header("&aБанки игроков"); playerHeader = true; }

			String blocked = BankManager.bankBlocked(b);
			// Blocked banks are hidden from ordinary players. Admins and managers of the bank
			// still see them, with the reason shown as a chip.
			if (blocked != null && !admin() && !BankManager.canManage(player, b)) continue;

			Ui.Row r = ui.row(bankIcon(b), b.name).line(terms(b));
			if (!b.server())
				r.line("&8владелец " + b.ownerName + " · резерв " + Fmt.money(b.reserve));
			if (!b.description.isEmpty()) r.line("&8" + b.description);

			// Number of my accounts in this bank.
			int mine = BankManager.ownedIn(player.func_110124_au(), b);
			if (mine > 0) r.chip("мои счета: " + mine, 2);
			if (blocked != null) r.chip(blocked, 3);
			if (!b.open) r.chip("закрыт для новых", 0);

			// Clicking the row and the "Open" button do the same thing: they pin the bank's page
			// for the next build.
			r.onClick(() -> viewBank = b.id);
			r.button("Открыть", 1, () -> viewBank = b.id);
			if (BankManager.canManage(player, b))
				r.button("⚙", 0, () -> manageBank = b.id).tip("Управление банком");
		}

		if (admin()) {
			ui.header("Новый банк сервера", "&8админ");
			ui.field("Название", "Enter — создать (условия настроишь дальше)", "",
					v -> {
						// The length rule applies to the trimmed text, but createServerBank
						// receives v as typed. The new bank is pinned in manage mode so its terms
						// can be set straight away.
						if (v.trim().length() < 3) throw new UiError("Хотя бы 3 символа.");
						Bank b = BankManager.createServerBank(v);
						manageBank = b.id;
					}).placeholder("Банк Севера").max(32);
		}
	}

	// ===== One bank + open an account here =====

	private void buildBank(Ui ui, Bank b) {
		// Going back only clears viewBank, so the tab that was selected before is shown again.
		ui.back(() -> viewBank = null);
		ui.title(b.name).icon(bankIcon(b))
				.subtitle(b.server() ? "&6банк сервера" : "&aбанк игрока &f" + b.ownerName);

		String blocked = BankManager.bankBlocked(b);
		if (blocked != null)
			ui.note(4, "Сейчас нельзя: " + blocked + ".");
		if (BankManager.canManage(player, b))
			ui.sideButton("Управлять", UiIcons.gear(), 0, () -> manageBank = b.id);
		if (!b.description.isEmpty()) ui.text("&7" + b.description);

		ui.header("Условия");
		// The interest cap and the online-only condition are added to the line only when they are
		// set.
		ui.row(new ItemStack(Items.field_151074_bl), "&bВклады").line("&7"
				+ b.interestPercent + "% в сутки на монеты"
				+ (b.interestCap > 0 ? ", до " + Fmt.money(b.interestCap) : "")
				+ (b.interestOnlyOnline ? ", если заходишь на сервер" : ""));
		ui.row(new ItemStack(Items.field_151121_aF), "&7Комиссии").line("&7перевод "
				+ b.transferFee + "%, снятие " + b.withdrawFee + "%"
				+ (b.accountPrice > 0 ? ", открытие счёта " + Fmt.money(b.accountPrice) : ", счёт бесплатно"));
		ui.row(new ItemStack(Blocks.field_150486_ae), "&7Счета").line("&7до " + b.maxAccounts
				+ " на игрока, до " + b.maxMembers + " участников в общем счёте");
		// Only player banks show reserve against client deposits, because their interest is paid
		// out of that reserve.
		if (!b.server())
			ui.row(new ItemStack(Blocks.field_150475_bE), "&aНадёжность")
					.line("&7резерв " + Fmt.money(b.reserve) + " · вклады клиентов "
							+ Fmt.money(BankManager.deposits(b)))
					.line("&8Проценты платятся из резерва: если он кончится — процентов не будет. Сами вклады в сохранности.");

		// My existing accounts in this bank.
		List<BankAccount> mine = BankManager.accountsOf(player.func_110124_au());
		boolean any = false;
		for (BankAccount a : mine) {
			if (!a.bank.equals(b.id)) continue;
			if (!any) { ui.header("Мои счета здесь"); any = true; }
			ui.row(new ItemStack(a.shared ? Blocks.field_150477_bB : Blocks.field_150486_ae), "&e" + a.name)
					.line("&7код &f" + a.code + " &8· " + sum(a))
					.onClick(() -> account = a.code)
					.button("Открыть", 1, () -> account = a.code);
		}

		// Open a new account right here.
		ui.header("Открыть счёт");
		ui.select("Тип счёта", "", accKind, v -> accKind = v)
				.option("personal", "Личный", "Только твой", new ItemStack(Blocks.field_150486_ae))
				.option("shared", "Общий", "Для команды, клана, компании: участники с правами", new ItemStack(Blocks.field_150477_bB));
		ui.field("Название", "", accName, v -> accName = v)
				.placeholder("shared".equals(accKind) ? "Казна клана" : "Сбережения").max(32);
		// The price is added to the label only when it is above zero. The button is disabled for a
		// blocked bank unless the viewer is an admin. After opening, the account is pinned so the
		// next build shows its page.
		ui.buttons().add("Открыть счёт" + (b.accountPrice > 0 ? " за " + Fmt.money(b.accountPrice) : ""), 2, () -> {
			BankAccount a = BankManager.open(player, b, accName, "shared".equals(accKind));
			accName = "";
			account = a.code; // pop straight into the new account
			toast("Счёт открыт, код " + a.code);
		}).disabled(blocked != null && !admin());

		// Credit.
		if (b.loans) {
			ui.header("Кредит", "&8" + b.loanRate + "% в сутки");
			ui.text("&7Деньги сразу в кошелёк. Каждые сутки на остаток капает процент и списывается"
					+ " часть долга. Не хватит денег к сроку — кредит станет просроченным"
					+ (BankManager.settings().blockDebtors ? ", и новых кредитов не дадут нигде." : "."));
			ui.money("Сумма", "До " + Fmt.money(b.loanMax), loanAmount, v -> loanAmount = v);
			Ui.Select days = ui.select("Срок", "", loanDays, v -> loanDays = v);
			// Terms longer than b.loanDays are left out. For example, a maximum of 10 days offers
			// 1, 3 and 7. Each estimate uses the amount currently in the form.
			for (int d : new int[]{1, 3, 7, 14, 30}) {
				if (d <= b.loanDays)
					days.option(Integer.toString(d), d + " дн.",
							"≈ вернуть " + Fmt.money(estimate(loanAmount, b.loanRate, d)));
			}
			// A selected "0" becomes "1" whenever the bank allows any term.
			if (b.loanDays > 0 && "0".equals(loanDays)) loanDays = "1";
			ui.buttons().add("Взять кредит", 4, () -> {
				int d;
				// An unparsable term falls back to 1 day rather than failing.
				try { d = Integer.parseInt(loanDays); } catch (NumberFormatException e) { d = 1; }
				BankManager.borrow(player, b, loanAmount, d);
				toast("Кредит выдан: " + Fmt.money(loanAmount));
				// Switching to LOANS and clearing viewBank makes the next build show the new loan
				// in the list.
				tab = Tab.LOANS;
				viewBank = null;
			}).confirm("Взять " + Fmt.money(loanAmount) + " под " + b.loanRate + "% в сутки?")
					.disabled(blocked != null);
		}
	}

	/** What a full loan costs if never repaid early — for the "≈ to repay" column. */
	private static long estimate(long amount, double rate, int days) {
		// Compounds daily, rounding each day's interest up. For example, estimate(1000, 2.0, 3)
		// goes 1000 → 1020 → 1041 (ceil of 20.4 is 21) → 1062.
		double v = amount;
		for (int i = 0; i < days; i++) v += Math.ceil(v * rate / 100.0);
		return (long) v;
	}

	// ===== Accounts =====

	private void buildAccounts(Ui ui) {
		// The explanation and the "To banks" button appear only when the player has no accounts.
		List<BankAccount> mine = BankManager.accountsOf(player.func_110124_au());
		ui.header("Мои счета", mine.size() + "");
		if (mine.isEmpty())
			ui.text("&7Счёт — это сейф для денег: деньги на нём не потратятся случайно, "
					+ "на них может капать процент, а общий счёт можно вести вместе с командой. "
					+ "Выбери банк во вкладке «Банки».");
		if (mine.isEmpty())
			ui.buttons().add("К банкам", 1, () -> tab = Tab.BANKS);

		for (BankAccount a : mine) {
			Bank b = BankManager.bank(a.bank);
			Ui.Row r = ui.row(new ItemStack(a.shared ? Blocks.field_150477_bB : Blocks.field_150486_ae), "&e" + a.name)
					.line("&7код &f" + a.code + " &8· " + (b == null ? "?" : b.name)
							+ (a.shared ? " &8· общий, владелец " + a.ownerName : ""));
			r.line(sum(a));
			if (a.frozen) r.chip("заморожен", 3);
			// An admin, or anyone else with level 4 or more, gets the "manage" title. Everyone
			// else gets the title of their own member right, read from a.members by their id
			// string.
			r.chip(BankAccount.rightTitle(a.level(player.func_110124_au().toString()) >= 4 ? "manage"
					: a.members.get(player.func_110124_au().toString())), 0);
			r.onClick(() -> account = a.code);
			r.button("Открыть", 1, () -> account = a.code);
		}

		// Admins see every account.
		if (admin()) {
			List<BankAccount> all = BankManager.allAccounts();
			ui.header("Все счета (админ)", all.size() + "");
			ui.search("поиск по названию, коду, владельцу");
			for (BankAccount a : all) {
				ui.row(new ItemStack(Blocks.field_150486_ae), "&f" + a.name + " &8" + a.code
						+ " · " + a.bank)
						.line("&7" + a.ownerName + " · " + sum(a))
						.onClick(() -> account = a.code);
			}
		}
	}

	// ===== Loans =====

	private void buildLoans(Ui ui) {
		List<Loan> list = BankManager.loansOf(player.func_110124_au());
		ui.header("Мои кредиты", list.size() + "");
		if (list.isEmpty()) ui.text("&7Кредитов нет. Взять кредит можно в карточке банка, который их выдаёт.");

		// Days left never go below zero. A loan due on day 10 shows 0 on day 12.
		long today = BankManager.today();
		for (Loan l : list) {
			Bank b = BankManager.bank(l.bank);
			Ui.Row r = ui.row(new ItemStack(Items.field_151099_bA),
							"&e" + Fmt.money(l.remaining) + " &7долг")
					.line("&7" + (b == null ? l.bank : b.name)
							+ " · взято " + Fmt.money(l.amount) + " под " + l.rate + "%/сутки")
					.line("&7осталось дней: &f" + Math.max(0, l.dueDay - today)
							+ (l.missed > 0 ? " &c· пропущено платежей: " + l.missed : ""));
			if (l.defaulted) r.chip("просрочен", 3);
			// The amount to repay is l.remaining as it stood when the row was built, and the
			// confirm text shows that same figure.
			r.button("Погасить всё", 2, () -> {
				BankManager.repay(player, l, l.remaining);
				toast("Кредит погашен.");
			}).confirm("Отдать " + Fmt.money(l.remaining) + "?");
			r.button("Часть…", 0, () -> {
				// At least 1 is paid even when the field is 0. The message caps the shown sum at
				// the remaining debt: with 800 entered and 500 owed, repay receives 800 but the
				// message says 500.
				BankManager.repay(player, l, Math.max(1, amount));
				toast("Внесено " + Fmt.money(Math.min(Math.max(1, amount), l.remaining)));
			}).tip("Вносит сумму из поля ниже");
		}
		// The field sits below the rows, and it writes to the same amount field that the wallet
		// and account pages use.
		if (!list.isEmpty())
			ui.money("Сумма для «Часть…»", "", amount, v -> amount = v);
	}

	// ===== My bank =====

	private void buildMyBank(Ui ui) {
		List<Bank> own = BankManager.ownedBanks(player.func_110124_au());
		BankSettings s = BankManager.settings();

		// Owned banks are always listed, even when new player banks are forbidden or the limit has
		// been reached.
		if (!own.isEmpty()) {
			ui.header("Мои банки", own.size() + "");
			for (Bank b : own) {
				String blocked = BankManager.bankBlocked(b);
				Ui.Row r = ui.row(bankIcon(b), b.name)
						.line(terms(b))
						.line("&7резерв &a" + Fmt.money(b.reserve) + "&7 · клиентов "
								+ BankManager.accountsIn(b).size()
								+ " · заработано " + Fmt.money(b.earned));
				if (blocked != null) r.chip(blocked, 4);
				r.onClick(() -> manageBank = b.id);
				r.button("Управлять", 1, () -> manageBank = b.id);
			}
		}

		// For non-admins, the form to open a bank is hidden when player banks are off or when they
		// own maxBanksPerPlayer banks or more. For example, with a limit of 1 and one bank owned,
		// it returns here. With a limit of 0, every non-admin stops here.
		if (!s.playerBanks && !admin()) {
			ui.note(0, "Новые банки игроков на сервере запрещены.");
			return;
		}
		if (own.size() >= s.maxBanksPerPlayer && !admin()) return;

		ui.header("Открыть свой банк", s.bankLicense > 0 ? "&6лицензия " + Fmt.money(s.bankLicense) : "");
		ui.text("&7Свой банк принимает вклады и выдаёт кредиты. Проценты по вкладам ты платишь"
				+ " из &aрезерва&7, кредиты тоже выдаются из него, а комиссии и проценты"
				+ " по кредитам в него возвращаются. Пока резерв меньше "
				+ Fmt.money(s.minReserve) + ", новые клиенты не могут открыть счёт."
				+ (s.needApproval ? " &eНовый банк должен одобрить админ." : ""));
		ui.field("Название", "", newBankName, v -> newBankName = v)
				.placeholder("Банк " + player.func_70005_c_()).max(32);
		ui.select("Направление", "Стартовые условия — потом можно поменять", newBankPreset, v -> newBankPreset = v)
				.option("savings", "Сберегательный", "Высокий процент по вкладам, без кредитов", new ItemStack(Blocks.field_150486_ae))
				.option("credit", "Кредитный", "Низкий процент вкладов, выдаёт кредиты", new ItemStack(Items.field_151099_bA))
				.option("universal", "Универсальный", "Немного того и другого", new ItemStack(Blocks.field_150340_R))
				.option("vault", "Хранилище", "Без процентов, нулевые комиссии — просто надёжный сейф", new ItemStack(Blocks.field_150339_S));
		ui.buttons().add("Открыть банк", 2, () -> {
			// An empty or blank name falls back to "Банк " plus the player's name. Otherwise the
			// name is passed untrimmed.
			String name = newBankName.trim().isEmpty() ? "Банк " + player.func_70005_c_() : newBankName;
			Bank b = BankManager.createPlayerBank(player, name);
			// The preset changes fields on the bank after it has been created, so saveAll has to
			// follow or those terms would not be stored.
			applyPreset(b, newBankPreset, s);
			BankManager.saveAll();
			newBankName = "";
			manageBank = b.id;
			toast("Банк открыт. Пополни резерв, чтобы принимать клиентов.");
		}).confirm(s.bankLicense > 0 && !admin() ? "Заплатить " + Fmt.money(s.bankLicense) + " за лицензию?" : "Открыть банк?");
	}

	/**
	 * Only the listed fields are changed, and the others keep whatever createPlayerBank set. Rates
	 * are capped by the server maxima: for example, "savings" with maxPlayerInterest 0.5 gives 0.5
	 * rather than 1.0. Unknown keys get the universal terms.
	 */
	private static void applyPreset(Bank b, String preset, BankSettings s) {
		switch (preset) {
			case "savings" -> { b.interestPercent = Math.min(s.maxPlayerInterest, 1.0); b.loans = false; b.transferFee = 1; }
			case "credit" -> { b.interestPercent = 0.1; b.loans = true; b.loanRate = Math.min(s.maxPlayerLoanRate, 2.0); b.loanMax = 5000; b.loanDays = 7; }
			case "vault" -> { b.interestPercent = 0; b.loans = false; b.transferFee = 0; b.withdrawFee = 0; }
			default -> { b.interestPercent = Math.min(s.maxPlayerInterest, 0.4); b.loans = true; b.loanRate = Math.min(s.maxPlayerLoanRate, 1.5); b.loanMax = 3000; b.loanDays = 7; }
		}
	}

	// ===== Manage a bank =====

	private void buildManage(Ui ui, Bank b) {
		BankSettings s = BankManager.settings();
		boolean adm = admin();

		ui.back(() -> manageBank = null);
		ui.title("Управление: " + UiUtil.plain(b.name)).icon(bankIcon(b))
				.subtitle(b.server() ? "&6банк сервера" : "&aбанк игрока &f" + b.ownerName);
		// This switches from manage mode to the client view of the same bank by swapping the two
		// pins.
		ui.sideButton("Как видят клиенты", UiIcons.profile(), 1, () -> { manageBank = null; viewBank = b.id; });

		String blocked = BankManager.bankBlocked(b);
		if (blocked != null) ui.note(4, "Сейчас клиенты не могут работать: " + blocked + ".");

		// Reserve of a player bank.
		if (!b.server()) {
			ui.header("Резерв", Fmt.money(b.reserve));
			ui.text("&7Вклады клиентов: " + Fmt.money(BankManager.deposits(b))
					+ " · заработано " + Fmt.money(b.earned)
					+ " · выплачено процентов " + Fmt.money(b.paidInterest));
			ui.money("Сумма", "", reserveAmount, v -> reserveAmount = v);
			ui.buttons().add("Пополнить резерв", 2, () -> {
				BankManager.addReserve(player, b, reserveAmount);
				toast("Резерв пополнен.");
			});
			ui.buttons().add("Забрать из резерва", 4, () -> {
				BankManager.takeReserve(player, b, reserveAmount);
				toast("Снято из резерва.");
			});
		}

		// ---- Identity ----
		ui.header("Вывеска");
		ui.field("Название", "", b.name, v -> {
			// Names shorter than 3 trimmed characters are ignored silently, without an error.
			// Longer ones are cut to 32 characters.
			if (v.trim().length() >= 3) { b.name = UiUtil.cut(v.trim(), 32); BankManager.saveAll(); }
		}).max(32);
		ui.field("Описание", "", b.description, v -> { b.description = UiUtil.cut(v.trim(), 120); BankManager.saveAll(); })
				.clearable().max(120);
		// The input must resolve to an item id through UiUtil.parseItemId, otherwise a UiError is
		// thrown and the icon is kept.
		ui.field("Иконка", "Предмет", b.icon, v -> {
			String id = UiUtil.parseItemId(v);
			if (id == null) throw new UiError("Не нашёл такой предмет.");
			b.icon = id;
			BankManager.saveAll();
		}).picker("item");
		ui.toggle("Принимает новых клиентов", "", b.open, on -> { b.open = on; BankManager.saveAll(); });

		// ---- Terms: fixed choices, optional ability to keep a custom value ----
		ui.header("Вклады");
		// Server banks and admins may go up to 50%, and player owners up to maxPlayerInterest. The
		// chosen value is clamped again with Math.min, so a stale option above the cap cannot get
		// through.
		double maxI = b.server() || adm ? 50 : s.maxPlayerInterest;
		Ui.Select ip = ui.select("Процент в сутки", "Сколько получают клиенты на монеты на счетах (до "
				+ maxI + "%)", pct(b.interestPercent), v -> {
			b.interestPercent = Math.min(maxI, parseD(v, 0, 50)); BankManager.saveAll();
		});
		// Option ids are written with ".0" so they equal pct of a stored double: pct(1.0) is
		// "1.0". The example value is 1000 × o%, rounded, so 0.25 shows +3.
		for (String o : new String[]{"0.0", "0.1", "0.25", "0.5", "1.0", "2.0", "3.0", "5.0"}) {
			if (Double.parseDouble(o) <= maxI)
				ip.option(o, o + "%", "1000 монет → +" + Math.round(10 * Double.parseDouble(o)) + " в сутки");
		}
		// A stored value that is not one of the presets, such as 0.3, gets its own option so the
		// select still shows the current setting.
		if (!containsPct(new String[]{"0.0", "0.1", "0.25", "0.5", "1.0", "2.0", "3.0", "5.0"}, b.interestPercent))
			ip.option(pct(b.interestPercent), pct(b.interestPercent) + "%", "своё значение");
		ui.money("Процент только до суммы", "0 — на всю сумму", b.interestCap, v -> { b.interestCap = v; BankManager.saveAll(); });
		ui.toggle("Только активным", "Процент — если владелец счёта заходил вчера или сегодня",
				b.interestOnlyOnline, on -> { b.interestOnlyOnline = on; BankManager.saveAll(); });

		ui.header("Комиссии и счета");
		// The lambdas write straight into the bank. feeSelect parses the value with a 0–100 range
		// and saves.
		feeSelect(ui, "Комиссия перевода", pct(b.transferFee), v -> b.transferFee = v);
		feeSelect(ui, "Комиссия снятия", pct(b.withdrawFee), v -> b.withdrawFee = v);
		ui.money("Цена открытия счёта", "", b.accountPrice, v -> { b.accountPrice = v; BankManager.saveAll(); });
		// ui.number is given ranges of 1–50 accounts and 1–100 members, and the value is cast to
		// int before it is stored.
		ui.number("Счетов у одного игрока", "", b.maxAccounts, 1, 50, v -> { b.maxAccounts = (int) v; BankManager.saveAll(); });
		ui.number("Участников общего счёта", "", b.maxMembers, 1, 100, v -> { b.maxMembers = (int) v; BankManager.saveAll(); });

		// ---- Loans ----
		ui.header("Кредиты");
		ui.toggle("Выдаёт кредиты", b.server() ? "Из казны сервера" : "Из резерва банка", b.loans,
				on -> { b.loans = on; BankManager.saveAll(); });
		// The rate, maximum amount, term and list of issued loans are shown only while loans are
		// switched on. The rate cap follows the same rule as deposit interest.
		if (b.loans) {
			double maxL = b.server() || adm ? 50 : s.maxPlayerLoanRate;
			Ui.Select lr = ui.select("Процент по кредиту в сутки", "до " + maxL + "%",
					pct(b.loanRate), v -> { b.loanRate = Math.min(maxL, parseD(v, 0, 50)); BankManager.saveAll(); });
			for (String o : new String[]{"0.5", "1.0", "1.5", "2.0", "3.0", "5.0", "10.0"}) {
				if (Double.parseDouble(o) <= maxL)
					lr.option(o, o + "%", "1000 на 7 дн. → вернуть " + Fmt.money(estimate(1000, Double.parseDouble(o), 7)));
			}
			if (!containsPct(new String[]{"0.5", "1.0", "1.5", "2.0", "3.0", "5.0", "10.0"}, b.loanRate))
				lr.option(pct(b.loanRate), pct(b.loanRate) + "%", "своё значение");
			// The maximum loan amount is kept at 1 or more.
			ui.money("Максимальная сумма", "", b.loanMax, v -> { b.loanMax = Math.max(1, v); BankManager.saveAll(); });
			ui.number("Максимальный срок, дней", "", b.loanDays, 1, 60, v -> { b.loanDays = (int) v; BankManager.saveAll(); });

			// Loans issued by this bank.
			List<Loan> loans = BankManager.loansOf(b);
			ui.header("Выданные кредиты", loans.size() + "");
			// The days left use BankManager.today() at build time and are floored at zero.
			for (Loan l : loans) {
				Ui.Row r = ui.row(new ItemStack(Items.field_151099_bA),
						"&f" + l.borrowerName + " &e" + Fmt.money(l.remaining))
						.line("&7взял " + Fmt.money(l.amount) + ", вернул " + Fmt.money(l.paid)
								+ ", осталось дней " + Math.max(0, l.dueDay - BankManager.today()));
				if (l.defaulted) r.chip("просрочен", 3);
			}
		}

		// ---- Clients ----
		List<BankAccount> clients = BankManager.accountsIn(b);
		ui.header("Клиенты", clients.size() + "");
		// The search box is added only when there are more than 6 clients.
		if (clients.size() > 6) ui.search("поиск клиента");
		for (BankAccount a : clients) {
			Ui.Row r = ui.row(new ItemStack(a.shared ? Blocks.field_150477_bB : Blocks.field_150486_ae),
							"&f" + a.ownerName + " &8" + a.code)
					.line("&7" + a.name + " · " + sum(a));
			// Only admins can open a client's account from here.
			if (adm) r.onClick(() -> account = a.code);
		}

		// ---- Admin stamp ----
		if (adm) {
			ui.header("Администрация");
			// Approval applies only to player banks. Freezing is offered for any bank.
			if (!b.server())
				ui.toggle("Одобрен", "Без одобрения банк не принимает клиентов", b.approved,
						on -> { b.approved = on; BankManager.saveAll(); });
			ui.toggle("Заморожен", "Никаких операций, процентов и кредитов", b.frozen,
					on -> { b.frozen = on; BankManager.saveAll(); });
		}

		// The bank with id "server" never gets a close button.
		if (!"server".equals(b.id)) {
			ui.buttons().add("Закрыть банк", 3, () -> {
				BankManager.closeBank(player, b);
				manageBank = null;
				toast("Банк закрыт, всё вернулось клиентам.");
			}).confirm("Закрыть «" + UiUtil.plain(b.name) + "»? Все счета закроются, деньги уйдут"
					+ " клиентам в кошельки, кредиты будут прощены, резерв вернётся владельцу.");
		}
	}

	/**
	 * The fee is parsed with a 0–100 range before the setter runs, and saveAll follows. The
	 * example is the fee on 1000: 2.0 gives 20.
	 */
	private void feeSelect(Ui ui, String label, String value, DoubleSet set) {
		Ui.Select sel = ui.select(label, "", value, v -> { set.set(parseD(v, 0, 100)); BankManager.saveAll(); });
		String[] opts = {"0.0", "0.5", "1.0", "2.0", "3.0", "5.0", "10.0"};
		for (String o : opts) sel.option(o, o.equals("0.0") ? "нет" : o + "%",
				"с 1000 → " + Math.round(10 * Double.parseDouble(o)));
		// A value that is not a number gets no custom option, and the select keeps only the
		// presets.
		try {
			if (!containsPct(opts, Double.parseDouble(value))) sel.option(value, value + "%", "своё значение");
		} catch (NumberFormatException ignored) { }
	}

	/**
	 * A setter for a double field, so feeSelect can write either fee of the bank.
	 */
	private interface DoubleSet { void set(double value); }

	/**
	 * Double.toString always includes a decimal part, so 1 becomes "1.0". That matches the option
	 * ids written in the arrays.
	 */
	private static String pct(double v) {
		return Double.toString(v);
	}

	/**
	 * Compares exact doubles after parsing each option, so 0.30000000000000004 does not match
	 * "0.3".
	 */
	private static boolean containsPct(String[] opts, double v) {
		for (String o : opts) if (Double.parseDouble(o) == v) return true;
		return false;
	}

	private void buildAccount(Ui ui, BankAccount a) {
		String me = player.func_110124_au().toString();
		// Admins are treated as level 4. The thresholds used below are 2 for depositing, 3 for
		// withdrawing, depositing everything and transferring, and 4 for managing.
		int level = admin() ? 4 : a.level(me);

		ui.back(() -> account = null);
		Bank inBank = BankManager.bank(a.bank);
		ui.title(a.name).subtitle("&7код &f" + a.code + " &8· " + (inBank == null ? "?" : inBank.name)
						+ " &8· владелец " + a.ownerName)
				.icon(new ItemStack(a.shared ? Blocks.field_150477_bB : Blocks.field_150486_ae));

		// Freezing only adds a notice here. The operation buttons are still built, and refusing
		// them is left to BankManager.
		if (a.frozen)
			ui.note(3, "Счёт заморожен администрацией: операции недоступны.");
		if (!atmOk())
			ui.note(4, "Операции со счётом — только у банкомата (так настроено на сервере).");

		ui.header("На счёте");
		boolean any = false;
		// Only non-zero balances in enabled currencies are shown. "Пока пусто" is shown when none
		// remain.
		for (Currency c : BankManager.enabledCurrencies()) {
			long v = a.balance(c.id);
			if (v == 0) continue;
			any = true;
			ui.row(UiUtil.icon(c.icon), c.color + c.name).line(c.format(v));
		}
		if (!any) ui.text("&8Пока пусто.");
		if (a.interestTotal > 0)
			ui.text("&7Проценты за всё время: " + BankManager.main().format(a.interestTotal));

		// Both the right level and the ATM rule must pass for any money section to be drawn.
		if (level >= 2 && atmOk()) {
			ui.header("Внести / снять");
			// Only bankable currencies, plus the main one, are offered, while cur is the same
			// field the wallet page uses.
			currencySelect(ui, "Валюта", cur, true, v -> cur = v);
			// BankManager.currency(cur) is not null here, because build resets a missing cur to
			// "money".
			ui.money("Сумма", "В кошельке: "
					+ BankManager.currency(cur).format(BankManager.balance(player.func_110124_au(), cur)), amount,
					v -> amount = v);
			Ui.Buttons bs = ui.buttons();
			bs.add("Внести", 2, () -> { BankManager.deposit(player, a, cur, amount); toast("Внесено."); });
			// Withdrawing and depositing everything need withdraw rights.
			if (level >= 3) {
				bs.add("Снять", 4, () -> { BankManager.withdraw(player, a, cur, amount); toast("Снято."); });
				bs.add("Внести всё", 0, () -> {
					// The wallet balance is read at click time, not build time, so everything held
					// at that moment is deposited.
					long all = BankManager.balance(player.func_110124_au(), cur);
					BankManager.deposit(player, a, cur, all);
					toast("Внесено всё.");
				});
			}
			if (level >= 3) {
				ui.header("Перевод на другой счёт", inBank != null && inBank.transferFee > 0
						? "&8комиссия " + inBank.transferFee + "%" : "");
				// The code is trimmed on input and upper-cased only in the confirmation message.
				ui.field("Код счёта", "6 символов, например AB12CD", toCode, v -> toCode = v.trim()).max(8);
				ui.buttons().add("Перевести сумму выше", 1, () -> {
					BankManager.transfer(player, a, toCode, cur, amount);
					toast("Переведено на " + toCode.toUpperCase(Locale.ROOT) + ".");
				});
			}
		}

		// Members.
		if (a.shared || level >= 4) {
			ui.header("Участники", a.members.size() + "");
			ui.row(UiIcons.profile(), "&f" + a.ownerName).line("&7владелец");
			for (Map.Entry<String, String> m : a.members.entrySet()) {
				// Falls back to the raw id string when no name is stored for the member.
				String name = a.memberNames.containsKey(m.getKey()) ? a.memberNames.get(m.getKey()) : m.getKey();
				Ui.Row r = ui.row(UiIcons.profile(), "&f" + name).line("&7" + BankAccount.rightTitle(m.getValue()));
				if (level >= 4) {
					// Member keys are parsed as UUIDs, so each key must be a UUID string.
					UUID who = UUID.fromString(m.getKey());
					r.button("Права", 0, () -> {
						// The next right is based on the value captured at build time. Each click
						// moves one step along the cycle.
						String next = nextRight(m.getValue());
						BankManager.setMember(player, a, who, name, next);
					}).tip("Сменить право по кругу: смотрит → кладёт → снимает → управляет");
					r.button("✕", 3, () -> BankManager.setMember(player, a, who, name, null))
							.confirm("Убрать " + name + " со счёта?");
				}
			}
			if (level >= 4) {
				ui.field("Добавить участника", "Ник — сможет класть деньги (права меняются кнопкой «Права»)", "", v -> {
							UUID who = PlayerUtil.uuidOf(v.trim());
							if (who == null) throw new UiError("Игрок «" + v.trim() + "» не найден.");
							// New members always start with the "deposit" right. The name stored
							// is resolved from the UUID rather than taken from the typed text.
							BankManager.setMember(player, a, who, PlayerUtil.nameOf(who), "deposit");
							toast("Добавлен: " + v.trim());
						}).picker("player").max(32);
			}
		}

		if (level >= 4) {
			ui.header("Настройки счёта");
			ui.field("Название", "", a.name, v -> {
				// A blank name is ignored. Anything else is trimmed and cut to 32 characters.
				if (!v.trim().isEmpty()) { a.name = UiUtil.cut(v.trim(), 32); BankManager.saveAll(); }
			}).max(32);
			if (admin()) {
				// Only admins can toggle the freeze, even though managers with level 4 see the
				// rest of this section.
				ui.toggle("Заморожен", "Никто, кроме админов, не может снимать и класть", a.frozen,
						on -> { a.frozen = on; BankManager.saveAll(); });
			}
			ui.buttons().add("Закрыть счёт", 3, () -> {
				BankManager.close(player, a);
				// Clearing the pin after closing stops the next build from looking up the closed
				// account.
				account = null;
				toast("Счёт закрыт, деньги — в кошельке владельца.");
			}).confirm("Закрыть счёт «" + a.name + "»? Всё, что на нём, уйдёт в кошелёк владельца.");
		}

		// The header counts every entry, while the loop below shows at most the first 25 in the
		// list's order.
		ui.header("История", a.history.size() + "");
		int n = 0;
		for (BankAccount.Op op : a.history) {
			// n is checked before it is incremented, so entries 0 to 24 are shown and the 26th
			// stops the loop.
			if (n++ >= 25) break;
			Currency c = BankManager.currency(op.currency);
			// When the currency is unknown, the raw number is shown instead of a formatted amount.
			ui.row(new ItemStack(Items.field_151121_aF),
							BankManager.kindTitle(op.kind) + " &f" + (c == null ? op.amount : c.format(op.amount)))
					.line("&8" + Fmt.timestamp(op.time) + " · " + op.who
							+ (op.note.isEmpty() ? "" : " · " + op.note));
		}
	}

	/**
	 * Cycles view → deposit → withdraw → manage → view. Null or any unknown right restarts at
	 * "view".
	 */
	private static String nextRight(String r) {
		return switch (r == null ? "" : r) {
			case "view" -> "deposit";
			case "deposit" -> "withdraw";
			case "withdraw" -> "manage";
			default -> "view";
		};
	}

	// ===== Currencies (admin) =====

	private void buildCurrencies(Ui ui) {
		ui.header("Валюты", BankManager.currencies().size() + "");
		ui.text("&7Основная валюта — баланс моды. Остальные — свои: курс к монетам, можно ли "
				+ "менять, переводить и держать в банке. Выдать валюту: &f/bank give <ник> <валюта> <сумма>&7, "
				+ "в сценариях — шаг &fcurrency&7.");

		// Unlike the player-facing lists, this includes disabled currencies, which are marked with
		// a chip.
		for (Currency c : BankManager.currencies()) {
			Ui.Row r = ui.row(UiUtil.icon(c.icon), c.color + c.name + " &8" + c.id)
					.line(c.main() ? "&7основной баланс" : (c.rate > 0 ? "&71 = " + Fmt.money(Math.round(c.rate)) : "&7без курса"));
			if (!c.enabled && !c.main()) r.chip("выключена", 0);
			r.onClick(() -> editCurrency = c.id);
			r.button("⚙", 0, () -> editCurrency = c.id);
		}

		ui.field("Новая валюта", "id: латиница, цифры, _ (например gems) — Enter", "", v -> {
			// The typed text is used as both the id and the name. A null result means the id was
			// rejected, and otherwise the new currency is opened for editing.
			Currency c = BankManager.createCurrency(v, v);
			if (c == null) throw new UiError("id занят или неверный (латиница, цифры, _).");
			editCurrency = c.id;
		}).placeholder("gems").max(24);
	}

	private void buildCurrency(Ui ui, Currency c) {
		ui.back(() -> editCurrency = null);
		ui.title("Валюта " + c.name).subtitle("&8" + c.id).icon(UiUtil.icon(c.icon));

		ui.field("Название", "", c.name, v -> {
			// A blank name falls back to the currency's id.
			c.name = v.trim().isEmpty() ? c.id : v.trim(); BankManager.saveAll();
		}).max(32);
		ui.field("Иконка", "Предмет", c.icon, v -> {
			String id = UiUtil.parseItemId(v);
			if (id == null) throw new UiError("Не нашёл такой предмет.");
			c.icon = id; BankManager.saveAll();
		}).picker("item");
		ui.field("Описание", "", c.description, v -> { c.description = v.trim(); BankManager.saveAll(); })
				.clearable().max(120);

		// The main currency can be renamed and re-iconed, but nothing below this point applies to
		// it.
		if (c.main()) {
			ui.note(1, "Основную валюту нельзя выключить или удалить — это баланс игроков.");
			return;
		}

		ui.field("Знак", "Короткий символ после суммы", c.symbol, v -> {
			c.symbol = UiUtil.cut(v.trim(), 4); BankManager.saveAll();
		}).max(4);
		ui.field("Цвет", "Код цвета, например &b", c.color, v -> {
			// A blank colour becomes "&b", and longer values are cut to 4 characters.
			c.color = v.trim().isEmpty() ? "&b" : UiUtil.cut(v.trim(), 4); BankManager.saveAll();
		}).max(4);
		ui.field("Курс", "Сколько монет стоит 1 единица (0 — не меняется)", Double.toString(c.rate), v -> {
			try {
				// A comma is accepted as the decimal mark and negative values are clamped to 0, so
				// "-5" stores 0 (no exchange). Text that is not a number throws, and nothing is
				// saved.
				c.rate = Math.max(0, Double.parseDouble(v.trim().replace(',', '.')));
			} catch (NumberFormatException e) {
				throw new UiError("Нужно число, например 100 или 0.5");
			}
			BankManager.saveAll();
		});

		ui.toggle("Включена", "Выключенная не видна игрокам", c.enabled, on -> { c.enabled = on; BankManager.saveAll(); });
		ui.toggle("Меняется в банке", "", c.exchangeable, on -> { c.exchangeable = on; BankManager.saveAll(); });
		ui.toggle("Переводится игрокам", "", c.transferable, on -> { c.transferable = on; BankManager.saveAll(); });
		ui.toggle("Можно держать на счетах", "", c.bankable, on -> { c.bankable = on; BankManager.saveAll(); });

		ui.buttons().add("Удалить валюту", 3, () -> {
			// The pin is cleared after deleting, so the next build returns to the list instead of
			// looking up the removed id.
			BankManager.deleteCurrency(c.id);
			editCurrency = null;
			toast("Валюта удалена.");
		}).confirm("Удалить «" + c.name + "»? Она пропадёт из всех кошельков и счетов.");
	}

	// ===== Global settings (admin) =====

	private void buildSettings(Ui ui) {
		BankSettings s = BankManager.settings();

		ui.header("Общие правила банков");
		ui.text("&7Условия каждого банка (проценты, комиссии, кредиты) — в его управлении: "
					+ "вкладка «Банки» → ⚙.");
		ui.toggle("Банки включены", "", s.enabled, on -> { s.enabled = on; BankManager.saveAll(); });
		// The fee is checked with parseD against 0–100. An error message from parseD reaches the
		// player and leaves the setting unchanged.
		ui.field("Комиссия обмена валют, %", "", Double.toString(s.exchangeFee), v -> {
			s.exchangeFee = parseD(v, 0, 100); BankManager.saveAll();
		});
		ui.toggle("Счета только у банкомата", "Иначе /bank работает везде",
				s.needAtm, on -> { s.needAtm = on; BankManager.saveAll(); });
		ui.toggle("Игроки ставят свои банкоматы", "Иначе ставят только админы",
				s.playerAtms, on -> { s.playerAtms = on; BankManager.saveAll(); });
		ui.toggle("Должникам — без кредитов", "Просрочил кредит — не дадут нигде, пока не вернёт",
				s.blockDebtors, on -> { s.blockDebtors = on; BankManager.saveAll(); });

		ui.header("Банки игроков");
		ui.toggle("Игроки открывают свои банки", "", s.playerBanks, on -> { s.playerBanks = on; BankManager.saveAll(); });
		ui.money("Цена лицензии", "Платит игрок при открытии банка", s.bankLicense, v -> { s.bankLicense = v; BankManager.saveAll(); });
		// The range is 0–10. A value of 0 stops every non-admin from opening a bank (see
		// buildMyBank).
		ui.number("Банков у одного игрока", "", s.maxBanksPerPlayer, 0, 10, v -> { s.maxBanksPerPlayer = (int) v; BankManager.saveAll(); });
		ui.toggle("Нужно одобрение админа", "Новый банк не работает, пока админ не одобрит", s.needApproval, on -> { s.needApproval = on; BankManager.saveAll(); });
		// The hint says a bank below this reserve neither accepts new clients nor gives loans. The
		// check itself is not made on this screen.
		ui.money("Минимальный резерв", "Меньше — банк не принимает новых клиентов и не даёт кредиты",
				s.minReserve, v -> { s.minReserve = v; BankManager.saveAll(); });
		ui.field("Максимум % по вкладам у игроков", "", Double.toString(s.maxPlayerInterest), v -> {
			s.maxPlayerInterest = parseD(v, 0, 50); BankManager.saveAll();
		});
		ui.field("Максимум % по кредитам у игроков", "", Double.toString(s.maxPlayerLoanRate), v -> {
			s.maxPlayerLoanRate = parseD(v, 0, 50); BankManager.saveAll();
		});

		// Approval queue.
		List<Bank> waiting = new ArrayList<>();
		// Every bank with approved unset is queued, whatever its kind. Approving it here sets the
		// flag and saves without opening the bank's page.
		for (Bank b : BankManager.banks()) if (!b.approved) waiting.add(b);
		if (!waiting.isEmpty()) {
			ui.header("&eЖдут одобрения", waiting.size() + "");
			for (Bank b : waiting) {
				ui.row(bankIcon(b), b.name).line("&7владелец " + b.ownerName)
						.button("Одобрить", 2, () -> { b.approved = true; BankManager.saveAll(); })
						.button("⚙", 0, () -> manageBank = b.id);
			}
		}
	}

	/**
	 * Accepts a comma as the decimal mark: "1,5" gives 1.5. NaN fails every comparison, so it is
	 * rejected by its own check. Values outside the range throw "От min до max."; for example, 60
	 * with a maximum of 50 is rejected. Text that cannot be parsed throws "Нужно число."
	 */
	private static double parseD(String v, double min, double max) {
		try {
			double d = Double.parseDouble(v.trim().replace(',', '.'));
			if (d < min || d > max || Double.isNaN(d)) throw new UiError("От " + min + " до " + max + ".");
			return d;
		} catch (NumberFormatException e) {
			throw new UiError("Нужно число.");
		}
	}
}
