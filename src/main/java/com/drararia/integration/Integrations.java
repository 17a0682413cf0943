/*
 * Records which FTB mods are loaded, picks the economy provider from config, then starts the quest
 * bridge. selectEconomy tries the configured source and falls back to the internal economy; the
 * FTB Money path first tries a fixed list of known class and method names, then an API scanner.
 * The mod flags have to be set before selectEconomy runs, because its warning reads the ftbMoney
 * flag.
 */
package com.drararia.integration;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.IEconomy;

import net.minecraftforge.fml.common.Loader;

public final class Integrations {
    /** {класс, getMoney, addMoney, setMoney} — варианты API FTB Money. */
    private static final String[][] FTB_MONEY_CANDIDATES = {
            {"com.feed_the_beast.mods.money.FTBMoney", "getMoney", "addMoney", "setMoney"},
            {"com.feed_the_beast.mods.ftbmoney.FTBMoney", "getMoney", "addMoney", "setMoney"},
            {"com.feed_the_beast.ftbmoney.FTBMoney", "getMoney", "addMoney", "setMoney"},
            {"com.feed_the_beast.mods.money.MoneyUtils", "getMoney", "addMoney", "setMoney"},
            {"com.feed_the_beast.mods.ftbmoney.MoneyUtils", "getMoney", "addMoney", "setMoney"},
            {"com.feed_the_beast.ftbquests.util.MoneyUtils", "getMoney", "addMoney", "setMoney"}
    };

    /**
     * Public flags filled by detect; they stay false until detect runs.
     */
    public static boolean ftbLib;
    public static boolean ftbMoney;
    public static boolean ftbQuests;
    public static boolean ftbUtilities;

    private Integrations() {
    }

    public static void detect() {
        ftbLib = Loader.isModLoaded("ftblib");
        ftbMoney = Loader.isModLoaded("ftbmoney");
        ftbQuests = Loader.isModLoaded("ftbquests");
        ftbUtilities = Loader.isModLoaded("ftbutilities");
        DraraRia.LOG.info("Интеграции: ftblib={} ftbmoney={} ftbquests={} ftbutilities={}", ftbLib, ftbMoney, ftbQuests, ftbUtilities);
        // Runs after the flags are set, since the FTB Money warning inside depends on ftbMoney.
        selectEconomy();
        // Мост к FTB Quests (проверка завершения квеста для условий команд) — best-effort рефлексия.
        com.drararia.integration.FTBQuestsBridge.detect();
    }

    public static void selectEconomy() {
        // A null setting counts as "auto"; the value is trimmed and lower-cased, so " FTBMoney "
        // selects the "ftbmoney" branch.
        String mode = EcoConfig.economyProvider == null ? "auto" : EcoConfig.economyProvider.trim().toLowerCase();
        if ("internal".equals(mode)) {
            EconomyManager.setProvider(EconomyManager.internal());
            return;
        }
        if ("custom".equals(mode)) {
            IEconomy custom = ReflectiveEconomy.tryCreate(
                    EcoConfig.customEconomyClass, EcoConfig.customGetMethod,
                    EcoConfig.customAddMethod, EcoConfig.customSetMethod);
            if (custom != null) {
                EconomyManager.setProvider(custom);
                return;
            }
            DraraRia.LOG.warn("economy_provider=custom, но мост не создан. Использую внутреннюю экономику.");
            EconomyManager.setProvider(EconomyManager.internal());
            return;
        }
        // An explicit "ftbmoney" ignores the ftbMoneyBridge switch, while "auto" honours it; an
        // unrecognised mode matches no branch and ends on the internal economy.
        boolean wantFtb = "ftbmoney".equals(mode) || ("auto".equals(mode) && EcoConfig.ftbMoneyBridge);
        if (wantFtb) {
            for (String[] c : FTB_MONEY_CANDIDATES) {
                IEconomy bridge = ReflectiveEconomy.tryCreate(c[0], c[1], c[2], c[3]);
                if (bridge != null) {
                    EconomyManager.setProvider(bridge);
                    return;
                }
            }
            // Reached only after every fixed candidate has failed, right before the scanner is
            // tried.
            FTBPlayers.reset();
            // Авто-обнаружение API FTB Money сканером.
            IEconomy scanned = ApiScanner.autoBridge();
            if (scanned != null) {
                EconomyManager.setProvider(scanned);
                return;
            }
            // Подсказка только если FTB Money реально установлен — иначе не мешаем сборкам без него.
            if (ftbMoney) {
                DraraRia.LOG.warn("FTB Money найден, но его API не распознано даже сканером. Выполни на сервере /ecoadmin ftbscan и пропиши integration.custom_* вручную. Пока работает внутренняя экономика.");
            }
        }
        // Shared fallback for unrecognised modes, auto with the bridge turned off, and FTB Money
        // attempts that found nothing, so a provider is set on every path.
        EconomyManager.setProvider(EconomyManager.internal());
    }
}
