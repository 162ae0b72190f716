package com.pelsatec.timeout;

/**
 * Each call starts a fresh countdown. Checkers share the duration but not the start.
 */
public interface TimeoutCheckerFactory {

    /**
     * Create TimeoutChecker with current timestamp and timeout specified in factory
     * @return TimeoutChecker
     */
    TimeoutChecker timeoutCheckerWithCurrentTimestamp();
}
