// Stand-in for Forge 1.12.2's SideOnly: only what the mod calls.
package net.minecraftforge.fml.relauncher;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SideOnly {
}
