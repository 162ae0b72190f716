/*
 * Defers a supplier call until the first get and then keeps its result; the hasResult flag lets a
 * null result be kept too, so the supplier runs at most once.
 */
package com.pelsatec;

import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class Lazy<T> implements Supplier<T> {

    private final Supplier<T> function;
    private T result = null;
    private boolean hasResult = false;

    public Lazy(@NotNull Supplier<T> fn) {
        this.function = fn;
    }

    @NotNull
    public static <T> Lazy<T> of(@NotNull T value) {
        return new Lazy<>(() -> value);
    }

    @NotNull
    public static <T> Lazy<T> of(@NotNull Supplier<T> fn) {
        return new Lazy<>(fn);
    }

    @NotNull
    public <U> Lazy<U> map(@NotNull Function<? super T, U> fn) {
        // The mapped Lazy calls this one's get, so both share a single evaluation of the original
        // supplier.
        return new Lazy<>(() -> fn.apply(get()));
    }

    /**
     * Memoize result
     */
    @Override
    public T get() {
        if (!hasResult) {
            result = function.get();
            hasResult = true;
        }

        return result;
    }
}
