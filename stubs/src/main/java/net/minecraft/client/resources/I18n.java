// Stand-in for Minecraft 1.12.2's I18n: only what the mod calls.
package net.minecraft.client.resources;

public class I18n {
}
