package com.drararia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

import standin.Launcher;
import standin.Out;

/** Starts the mod through the stand-in's launcher in a fresh run folder and records what comes back. */
public final class TestServer {

    private static final File ROOT = new File("target/test-runs");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public final File dir;
    /** Whether run keeps the black-hole lists the server sends on its own timer (for a test of those lists). */
    public boolean timed;
    private Launcher launcher;

    private TestServer(File dir) {
        this.dir = dir;
    }

    /** A server in a new run folder. */
    public static TestServer start(String name) throws Exception {
        // The nanoTime suffix gives every start a new folder, so runs with the same name never
        // share saved data.
        TestServer s = new TestServer(new File(ROOT, name + "-" + System.nanoTime()));
        s.restart();
        return s;
    }

    /** A server in a new run folder with the admin and the other players joined, the admin made an operator. */
    public static TestServer startWithAdmin(String name, String admin, String... others) throws Exception {
        TestServer s = start(name);
        s.join(admin);
        s.join(others);
        s.run("/op " + admin);
        return s;
    }

    /** Starts (again) in the same run folder. */
    public void restart() throws Exception {
        // Autoflush UTF-8 output into the buffer, matching the decoding in run.
        Out.stream = new PrintStream(out, true, "UTF-8");
        launcher = new Launcher(dir);
        launcher.start();
    }

    /**
     * Runs console lines and returns what players and the console were shown meanwhile, less the black-hole
     * lists the server sends on its own timer (they can fall between any two lines of a block) unless timed.
     */
    public String run(String... lines) {
        synchronized (out) {
            out.reset();
        }
        for (String l : lines) launcher.run(l);
        // Output written from another thread between the reset and this read is kept in the
        // result.
        synchronized (out) {
            String all = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // Only whole lines of the form "[name] <- PacketBlackHole …" are dropped, together
            // with their newline.
            return timed ? all : all.replaceAll("(?m)^\\[\\w+\\] <- PacketBlackHole .*\n", "");
        }
    }

    /** Joins players and registers them with the auth the mod asks for. */
    public void join(String... names) {
        // Every player gets the password secret123, which tests later use with /login.
        for (String n : names) run("join " + n, n + " /register secret123 secret123");
    }

    /** Fails, showing the output, unless it contains the text. */
    public static void has(String out, String text) {
        assertTrue(out, out.contains(text));
    }

    /** Fails unless the output contains each of the lines as a whole line end. */
    public static void hasLines(String out, String... lines) {
        // Appending "\n" checks where the line ends, not that it starts a line.
        for (String l : lines) assertTrue(l + " in:\n" + out, out.contains(l + "\n"));
    }

    /** Fails unless nothing came back (run has already left out what the server sends on its own timer). */
    public static void nothing(String out) {
        assertTrue(out, out.isEmpty());
    }

    public void stop() throws Exception {
        launcher.stop();
        // System.out is restored so later output no longer lands in this buffer.
        Out.stream = System.out;
    }
}
