// Stand-in for FTBLib's ConfigGroup: only what the mod calls (the quest editor is client-side).
package com.feed_the_beast.ftblib.lib.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import com.feed_the_beast.ftblib.lib.util.misc.NameMap;

/** The editable values of a quest object, by id. */
public class ConfigGroup {
    private final Map<String, ConfigValueInstance> values = new LinkedHashMap<>();

    /**
     * Getter, setter and default are ignored here, unlike FTBLib, which binds them.
     */
    public ConfigValueInstance addString(String id, Supplier<String> getter, Consumer<String> setter, String def) {
        return add(id);
    }

    public ConfigValueInstance addInt(String id, IntSupplier getter, IntConsumer setter, int def, int min, int max) {
        return add(id);
    }

    public <E> ConfigValueInstance addEnum(String id, Supplier<E> getter, Consumer<E> setter, NameMap<E> nameMap) {
        return add(id);
    }

    private ConfigValueInstance add(String id) {
        ConfigValueInstance v = new ConfigValueInstance(id);
        values.put(id, v);
        return v;
    }
}
