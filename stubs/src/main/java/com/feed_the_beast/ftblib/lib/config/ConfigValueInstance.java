// Stand-in for FTBLib's ConfigValueInstance: one entry of a quest editor's config screen.
package com.feed_the_beast.ftblib.lib.config;

import net.minecraft.util.text.ITextComponent;

public class ConfigValueInstance {
    private final String id;
    private ITextComponent displayName;

    public ConfigValueInstance(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ConfigValueInstance setDisplayName(ITextComponent name) {
        displayName = name;
        return this;
    }

    public ITextComponent getDisplayName() {
        return displayName;
    }
}
