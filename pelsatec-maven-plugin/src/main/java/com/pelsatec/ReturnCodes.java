package com.pelsatec;

/**
 * Holder for return codes.
 */
public final class ReturnCodes {

  /**
   * The private constructor blocks instantiation. Success is zero and every failure code lies
   * between 50 and 55, so new codes should avoid clashing values.
   */
  private ReturnCodes() {
  }

  /**
   * Analyzer is executed successfully
   */
  public static final int OK = 0;

  /**
   * Exit status for internal exceptions
   */
  public static final int COMMON_ERROR = 50;

  /**
   * Invalid analyzer options provided
   */
  public static final int INVALID_CONFIG = 51;

  /**
   * Invalid or expired license
   */
  public static final int INVALID_LICENSE = 52;

  /**
   * Analyzer warnings were detected
   */
  public static final int FAIL_ON_WARNINGS = 53;

  /**
   * Enterprise license restrictions
   */
  public static final int ENTERPRISE_RESTRICTIONS = 54;

  /**
   * All source files were excluded from the analysis
   */
  public static final int ALL_FILES_EXCLUDED = 55;
}
