package com.pelsatec.timeout;

import com.pelsatec.PelsaTecTimeoutException;

import java.util.function.Supplier;

public interface TimeoutChecker {

    /**
     * @param throwableSupplier supplier for throwable
     * @param <X> Exception that can be thrown
     * @throws X if timeout
     */
    <X extends Throwable> void assertNotTimeout(Supplier<X> throwableSupplier) throws X;

    /**
     * @throws PelsaTecTimeoutException if timeout
     */
    default void assertNotTimeout() {
        // The default method declares no throws, so PelsaTecTimeoutException must be unchecked.
        assertNotTimeout(PelsaTecTimeoutException::new);
    }
}
