/*
 * Compiles a small mod from two source strings with the system Java compiler, packs its classes
 * into mods/small.jar under a fresh run folder, and starts standin.Launcher as a child JVM on that
 * folder. The test talks to the child only through its stdin and stdout: run sends command lines
 * plus a marker command and reads until the marker's reply, so each call returns just the output
 * of its own lines. The checks cover the economy scan finding the wallet class, money moving
 * through it, and a subworld's «Моды» tab turning the mod's item off and on.
 */
package com.drararia.integration;

import static com.drararia.TestServer.has;
import static org.junit.Assert.assertEquals;

import com.drararia.Screens;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Another mod in the run folder's mods/ (id with "money", a wallet of static money methods, one item)
 * is loaded beside this one; the economy scanner bridges it and a world's «Моды» tab turns it off there.
 * The mod loads once per JVM, so the launcher runs as a child process.
 */
public class ModsFolderTest {

    /**
     * Source of the mod class: mod id moneybag at version 1.0, subscribed to the item registry
     * event, registering one item named coin_pouch; this is what ftbscan reports as "moneybag
     * (1.0)" and what /give moneybag:coin_pouch refers to.
     */
    private static final String MOD = "package moneybag;\n"
            + "@net.minecraftforge.fml.common.Mod(modid = \"moneybag\", name = \"Money Bag\", version = \"1.0\")\n"
            + "@net.minecraftforge.fml.common.Mod.EventBusSubscriber\n"
            + "public class MoneyBag {\n"
            + "    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent\n"
            + "    public static void items(net.minecraftforge.event.RegistryEvent.Register<net.minecraft.item.Item> e) {\n"
            + "        e.getRegistry().register(new net.minecraft.item.Item().setRegistryName(\"moneybag\", \"coin_pouch\")"
            + ".func_77655_b(\"coin_pouch\"));\n"
            + "    }\n"
            + "}\n";
    /**
     * Source of the wallet: static coinsOf, addCoins and setCoins keyed by UUID, the shape the
     * scanner reports as a bridge; addCoins prints "[moneybag] addCoins n", so after /eco give Bob
     * 120 the line "[moneybag] addCoins 120" shows the money went through this class.
     */
    private static final String WALLET = "package moneybag;\n"
            + "public class Wallet {\n"
            + "    private static final java.util.Map<java.util.UUID, Long> COINS = new java.util.HashMap<>();\n"
            + "    public static long coinsOf(java.util.UUID p) { return COINS.getOrDefault(p, 0L); }\n"
            + "    public static void addCoins(java.util.UUID p, long n) { System.out.println(\"[moneybag] addCoins \" + n); COINS.put(p, coinsOf(p) + n); }\n"
            + "    public static void setCoins(java.util.UUID p, long n) { COINS.put(p, n); }\n"
            + "}\n";
    /**
     * Marker command whose fixed reply, "Successfully found the block at 0,255,0.", tells run that
     * every line sent before it has been answered.
     */
    private static final String MARK = "/testforblock 0 255 0 minecraft:air";

    /**
     * The child's stdin, opened with autoflush so each line reaches the launcher as soon as it is
     * printed; set in the test before the first run call.
     */
    private PrintStream in;
    /**
     * The child's stdout with stderr merged into it, read line by line as UTF-8.
     */
    private BufferedReader out;

    /** Runs lines in the child launcher and returns what came back (up to the marker line's answer). */
    private String run(String... lines) throws Exception {
        // Writes the lines first and the marker last, so the marker's reply can only come after
        // their output.
        for (String l : lines) in.println(l);
        in.println(MARK);
        StringBuilder all = new StringBuilder();
        // Stops at the marker's reply, which is consumed and left out of the result, or at end of
        // stream if the child has exited.
        for (String l; (l = out.readLine()) != null && !l.equals("[server] Successfully found the block at 0,255,0."); ) {
            all.append(l).append('\n');
        }
        return all.toString();
    }

    @Test
    public void aModInModsIsBridgedAndTurnedOffInASubworld() throws Exception {
        // The nanoTime suffix gives each run its own folder, so jars, worlds and configs from an
        // earlier run are never picked up.
        File dir = new File("target/test-runs/mods-folder-" + System.nanoTime()).getAbsoluteFile();
        File src = new File(dir, "src/moneybag");
        src.mkdirs();
        Files.write(new File(src, "MoneyBag.java").toPath(), MOD.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "Wallet.java").toPath(), WALLET.getBytes(StandardCharsets.UTF_8));
        // The test's own class path is passed to the compiler so the Forge and Minecraft classes
        // the mod source names resolve; the compiler returns 0 on success.
        String cp = System.getProperty("java.class.path");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir + "/classes",
                src + "/MoneyBag.java", src + "/Wallet.java"));
        new File(dir, "mods").mkdirs();
        // The jar holds just the two class entries under moneybag/, written from the compiler's
        // output folder.
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(new File(dir, "mods/small.jar").toPath()))) {
            for (String c : new String[]{"MoneyBag", "Wallet"}) {
                jar.putNextEntry(new ZipEntry("moneybag/" + c + ".class"));
                jar.write(Files.readAllBytes(new File(dir, "classes/moneybag/" + c + ".class").toPath()));
            }
        }
        // The child runs the same java binary and class path as the test, with the run folder as
        // its only argument; merging stderr lets the reader see log lines and the wallet's
        // println.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "standin.Launcher", dir.getPath()).redirectErrorStream(true).start();
        in = new PrintStream(p.getOutputStream(), true, "UTF-8");
        out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        try {
            // Both accounts are registered before anything else, and Admin is made op so the later
            // admin commands and screens are allowed.
            run("join Admin", "Admin /register secret123 secret123", "join Bob", "Bob /register secret123 secret123", "/op Admin");
            String scan = run("/ecoadmin ftbscan");
            has(scan, "[server] Мод: moneybag (1.0)\n");
            has(scan, "[server] > moneybag.Wallet#coinsOf(UUID) / addCoins(UUID, long) / setCoins(UUID, long)\n");
            has(scan, "[server]   custom_class=moneybag.Wallet\n");
            // economy_provider is auto by default: the scanner's bridge was chosen at the start.
            has(run("/ecoadmin info"), "[server]  Экономика: moneybag.Wallet (офлайн-выплаты: напрямую)\n");
            // The printed addCoins line proves the give was handed to Wallet rather than kept in
            // the internal economy.
            has(run("/eco give Bob 120"), "[moneybag] addCoins 120\n");
            has(run("Bob /eco balance"), "[Bob] [DraraRia] Твой баланс: $120\n");

            // Subworld Sky; its «Моды» tab turns Money Bag off there: Bob's pouches go to his stash, and back when on again.
            String ui = run("Admin /world menu");
            // Each step clicks in the screen text returned by the previous run call and sends the
            // resulting line back to the child.
            ui = run(Screens.clickIn(ui, "Admin", null, "label:\"Создать подмир\""));
            ui = run(Screens.clickIn(ui, "Admin", "Sky", "label:\"Название\""));
            run(Screens.clickIn(ui, "Admin", null, "label:\"Название\"", "label:\"Создать подмир\""), "/subworld enable sky");
            ui = run(Screens.clickIn(run("Admin /subworld menu sky"), "Admin", null, "label:\"Моды\""));
            run(Screens.clickIn(ui, "Admin", null, "Money Bag", "label:\"Отключить\""));
            // Bob enters Sky holding two pouches after the mod is turned off there; the wait of 25
            // gives the server time to take them into his stash.
            has(run("/give Bob moneybag:coin_pouch 2", "Bob /world sky", "wait 25"),
                    "[Bob] [DraraRia] В этом мире нельзя носить: item.coin_pouch.name x2.");
            ui = run(Screens.clickIn(run("Admin /subworld menu sky"), "Admin", null, "label:\"Моды\""));
            // Turning the mod back on hands the two pouches back from the stash.
            has(run(Screens.clickIn(ui, "Admin", null, "Money Bag", "label:\"Включить\""), "wait 25"),
                    "[Bob] Из буфера: item.coin_pouch.name x2\n");
            // A rule for every world that denies nothing: turning the mod off in Sky limits it to Sky.
            Files.write(new File(dir, "config/drararia/restrictions.json").toPath(),
                    "[{\"item\":\"@moneybag\"}]".getBytes(StandardCharsets.UTF_8));
            // Makes the server re-read the restrictions.json just written, before the «Моды» tab
            // is opened again.
            run("/ecoadmin restrict reload");
            ui = run(Screens.clickIn(run("Admin /subworld menu sky"), "Admin", null, "label:\"Моды\""));
            has(run(Screens.clickIn(ui, "Admin", null, "Money Bag", "label:\"Отключить\"")), "правило: только в: sky");
        } finally {
            // Runs even after a failed assertion: asks the child to stop, waits up to 60 seconds,
            // then kills it so no server process is left running.
            in.println("stop");
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroy();
        }
    }
}
