// Stand-in for FTB Quests' RewardType: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.reward;

import com.feed_the_beast.ftblib.lib.icon.Icon;
import com.feed_the_beast.ftbquests.quest.Quest;
import net.minecraftforge.registries.IForgeRegistryEntry;

/** A kind of reward, kept in FTB Quests' registry; makes new rewards of its kind. */
public class RewardType extends IForgeRegistryEntry.Impl<RewardType> {
    public interface Provider {
        Reward create(Quest quest);
    }

    public final Provider provider;
    private Icon icon = Icon.getIcon("");

    public RewardType(Provider provider) {
        this.provider = provider;
    }

    public RewardType setIcon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public Icon getIcon() {
        return icon;
    }
}
