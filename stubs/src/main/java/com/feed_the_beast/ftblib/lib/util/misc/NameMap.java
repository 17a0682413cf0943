// Stand-in for FTBLib's NameMap: only what the mod calls.
package com.feed_the_beast.ftblib.lib.util.misc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

/** A fixed list of choices with a default and a way to name and show each one. */
public class NameMap<E> {
    public interface ObjectProperties<V> {
        String getName(V value);

        ITextComponent getDisplayName(@Nullable ICommandSender sender, V value);
    }

    public final E defaultValue;
    public final List<E> values;
    private final ObjectProperties<E> properties;

    private NameMap(E defaultValue, ObjectProperties<E> properties, E[] values) {
        this.defaultValue = defaultValue;
        this.properties = properties;
        this.values = Collections.unmodifiableList(Arrays.asList(values.clone()));
    }

    @SafeVarargs
    public static <T> NameMap<T> create(T defaultValue, ObjectProperties<T> properties, T... values) {
        return new NameMap<>(defaultValue, properties, values);
    }

    /** Choices whose display names are translations of the keys the function gives. */
    @SafeVarargs
    public static <T> NameMap<T> createWithTranslation(T defaultValue,
            BiFunction<ICommandSender, T, String> translationKey, T... values) {
        return create(defaultValue, new ObjectProperties<T>() {
            public String getName(T value) {
                return String.valueOf(value);
            }

            public ITextComponent getDisplayName(@Nullable ICommandSender sender, T value) {
                return new TextComponentTranslation(translationKey.apply(sender, value));
            }
        }, values);
    }

    public String getName(E value) {
        return properties.getName(value);
    }

    public ITextComponent getDisplayName(@Nullable ICommandSender sender, E value) {
        return properties.getDisplayName(sender, value);
    }
}
