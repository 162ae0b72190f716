/*
 * Wraps a possibly null value so that chains of casts, filters and mappings end in an empty box
 * instead of throwing. A box is empty exactly when its item is null, so every factory and
 * transform sends null results to the one shared EMPTY instance. Each operation checks isEmpty
 * first and short-circuits, and only get throws, with NoSuchElementException. swap differs from
 * flatMap by receiving the box itself, so its mapper runs even when the box is empty.
 */
package com.pelsatec;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper utility to write composite cascades, preventing avoidable throws.
 * Unlike {@link Optional}, {@link Box#swap(Function)} passes the {@link Box} itself to the closure.
 */
public class Box<T> {
    /**
     * Shared by all element types; its null item is what makes it empty.
     */
    private static final Box<?> EMPTY = new Box<Void>(null);

    private final T item;

    private Box(final T item) {this.item = item;}

    public static @NotNull <T> Box<T> empty() {
        // The unchecked cast is harmless because EMPTY holds no item of any type.
        return (Box<T>) EMPTY;
    }

    public static @NotNull <T> Box<T> ofNullable(final @Nullable T item) {
        return item == null ? empty() : new Box<>(item);
    }

    public static @NotNull <T> Box<T> of(final @NotNull T item) {
        return ofNullable(Objects.requireNonNull(item));
    }

    public static @NotNull <T> Box<T> fromOptional(final @NotNull Optional<T> optional) {
        Objects.requireNonNull(optional);

        return optional.isPresent() ? of(optional.get()) : empty();
    }

    public @NotNull Optional<T> toOptional() {
        return isEmpty() ? Optional.empty() : Optional.of(item);
    }

    public @NotNull <R> Box<R> safeCast(final @NotNull Class<R> target) {
        Objects.requireNonNull(target);

        // Returns this same instance retyped, not a copy, once isInstance confirms the item fits;
        // a box holding a String cast to Integer gives empty.
        return isEmpty() || !target.isInstance(item) //
                ? empty()
                : (Box<R>) this;
    }

    public @NotNull Box<T> filter(final @NotNull Predicate<T> predicate) {
        Objects.requireNonNull(predicate);

        return isEmpty() || !predicate.test(item) ? empty() : this;
    }

    public @NotNull <R> Box<R> map(final @NotNull Function<T, R> mapper) {
        Objects.requireNonNull(mapper);

        // A mapper that returns null yields empty, so map never produces a box holding null.
        return isEmpty() ? empty() : ofNullable(mapper.apply(item));
    }

    public @NotNull <R> Box<R> flatMap(final @NotNull Function<T, Box<R>> mapper) {
        Objects.requireNonNull(mapper);

        if (isEmpty()) {
            return empty();
        }

        final var result = mapper.apply(item);

        return result == null ? empty() : result;
    }

    /**
     * Invoke this method in case of requirement to work with explicit {@link Box} within
     * closure or throwing of exceptions to propagate empty state further
     */
    public @NotNull <R> Box<R> swap(final @NotNull Function<Box<T>, Box<R>> mapper) {
        Objects.requireNonNull(mapper);

        // Unlike flatMap, the mapper is called on an empty box too.
        final var result = mapper.apply(this);

        return result == null ? empty() : result;
    }

    public boolean isEmpty() {return item == null;}

    public boolean isPresent() {return item != null;}

    public @NotNull T get() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }

        return item;
    }

    /**
     * Returns the argument only when empty, and the argument may itself be null.
     */
    public @Nullable T getOrDefault(final @Nullable T value) {
        return isEmpty() ? value : item;
    }
}
