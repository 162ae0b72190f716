/*
 * Merges configs by reflection. merge walks the target's class and its superclasses, and for each
 * instance field that is still null it asks every source in turn for a same-named field anywhere
 * in that source's class chain. Sources need not share the target's type; only the field name and
 * an assignable value matter. Calls go in the order merger, then an optional dirtyMarker, then
 * merge.
 */
package com.pelsatec.config;

import com.pelsatec.PelsaTecException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills the unset (null) fields of a config from the same-named fields of other configs.
 * The first source that has the field set wins.
 */
public final class ConfigMerger {

    @NotNull
    private final Object[] sources;

    @NotNull
    private MutableBoolean dirtyMarker = new MutableBoolean();

    private ConfigMerger(@NotNull Object[] sources) {
        this.sources = sources;
    }

    @NotNull
    public static ConfigMerger merger(@NotNull Object... sources) {
        return new ConfigMerger(sources);
    }

    /**
     * @param dirtyMarker set to true when the merge changes the target
     */
    @NotNull
    public ConfigMerger dirtyMarker(@NotNull MutableBoolean dirtyMarker) {
        this.dirtyMarker = dirtyMarker;
        return this;
    }

    public void merge(@NotNull Object target) {
        try {
            for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                for (Field targetField : clazz.getDeclaredFields()) {
                    if (Modifier.isStatic(targetField.getModifiers()) || targetField.isSynthetic()) {
                        continue;
                    }
                    targetField.setAccessible(true);
                    // Fields already set are never overwritten, including boxed false or 0.
                    // Primitive fields box to non-null and are always skipped.
                    if (targetField.get(target) != null) {
                        continue;
                    }
                    for (Object source : sources) {
                        Object value = fieldValue(source, targetField.getName());
                        // A source value of the wrong type is passed over and the next source is
                        // tried, for example a String offered to an Integer field.
                        if (value != null && targetField.getType().isInstance(value)) {
                            targetField.set(target, value);
                            dirtyMarker.setTrue();
                            break;
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new PelsaTecException("Unable to merge configs", e);
        }
    }

    @Nullable
    private static Object fieldValue(@NotNull Object source, @NotNull String name) throws IllegalAccessException {
        for (Class<?> clazz = source.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                // A static field of that name ends the search as unset, even if a superclass has
                // an instance field with the same name.
                if (Modifier.isStatic(field.getModifiers())) {
                    return null;
                }
                field.setAccessible(true);
                return field.get(source);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
