// Stand-in helper for FTB Quests' TaskType and RewardType: a registry entry that carries the icon shown for its kind.
package com.feed_the_beast.ftbquests.quest;

import com.feed_the_beast.ftblib.lib.icon.Icon;
import net.minecraftforge.registries.IForgeRegistryEntry;

/** A registry entry with an icon (empty until set); T is the entry's own type, which setIcon returns. */
public abstract class IconRegistryEntry<T> extends IForgeRegistryEntry.Impl<T> {
    private Icon icon = Icon.getIcon("");

    @SuppressWarnings("unchecked")
    public T setIcon(Icon icon) {
        this.icon = icon;
        return (T) this;
    }

    public Icon getIcon() {
        return icon;
    }
}
