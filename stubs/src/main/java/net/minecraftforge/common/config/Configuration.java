// Stand-in for Forge 1.12.2's Configuration: only what the mod calls.
package net.minecraftforge.common.config;

public class Configuration {
}
