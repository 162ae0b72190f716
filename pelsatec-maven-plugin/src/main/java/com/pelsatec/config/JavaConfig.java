package com.pelsatec.config;

/**
 * Marker interface for java-related configuration.
 */
public interface JavaConfig {
}
