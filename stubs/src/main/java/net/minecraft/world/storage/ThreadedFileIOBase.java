// Stand-in for Minecraft 1.12.2's ThreadedFileIOBase: only what the mod calls.
package net.minecraft.world.storage;

/** The background file writer; all writes here are done at once, so there is never anything to wait for. */
public class ThreadedFileIOBase {
    private static final ThreadedFileIOBase INSTANCE = new ThreadedFileIOBase();

    public static ThreadedFileIOBase func_178779_a() {
        return INSTANCE;
    }

    /** Waits until queued writes are done. */
    public void func_75734_a() throws InterruptedException {
    }
}
