// Stand-in for Forge 1.12.2's SubscribeEvent: only what the mod calls.
package net.minecraftforge.fml.common.eventhandler;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SubscribeEvent {
}
