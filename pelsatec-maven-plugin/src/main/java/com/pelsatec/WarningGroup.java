package com.pelsatec;

/**
 * Groups of analyzer warnings that can be enabled with the "analysis-mode" setting.
 */
public enum WarningGroup {
    /**
     * Declaration order fixes ordinal(); reordering changes it.
     */
    GA,
    OWASP,
    UNKNOWN
}
