// Stand-in for Forge 1.12.2's NetworkCheckHandler: only what the mod calls.
package net.minecraftforge.fml.common.network;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface NetworkCheckHandler {
}
