// Stand-in for Forge 1.12.2's SidedProxy: only what the mod calls.
package net.minecraftforge.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SidedProxy {
}
