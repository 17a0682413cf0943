// Stand-in for the FTB mods's ConfigGroup: only what the mod calls.
package com.feed_the_beast.ftblib.lib.config;

public class ConfigGroup {
}
