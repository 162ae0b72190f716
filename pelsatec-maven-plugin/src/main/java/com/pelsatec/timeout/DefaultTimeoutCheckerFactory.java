/*
 * Creates timeout checkers whose deadline is the creation time plus a fixed duration kept in
 * milliseconds.
 */
package com.pelsatec.timeout;

import java.time.Duration;
import java.util.function.Supplier;

public class DefaultTimeoutCheckerFactory implements TimeoutCheckerFactory {

    private final long timeoutMillis;

    public DefaultTimeoutCheckerFactory(Duration timeout) {
        this.timeoutMillis = timeout.toMillis();
    }

    @Override
    public TimeoutChecker timeoutCheckerWithCurrentTimestamp() {
        // The deadline is fixed here, so a 5 s timeout created at 1000 ms ends at 6000 ms.
        return new DefaultTimeoutChecker(System.currentTimeMillis() + timeoutMillis);
    }

    private static final class DefaultTimeoutChecker implements TimeoutChecker{

        private final long timeoutEndMillis;

        public DefaultTimeoutChecker(long timeoutEndMillis) {
            this.timeoutEndMillis = timeoutEndMillis;
        }

        @Override
        public <X extends Throwable> void assertNotTimeout(Supplier<X> throwableSupplier) throws X {
            // Because the test is >=, a check at exactly the deadline throws, and so does any
            // check with a zero timeout.
            if (System.currentTimeMillis() >= timeoutEndMillis) {
                throw throwableSupplier.get();
            }
        }
    }
}
