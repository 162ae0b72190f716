/*
 * AnalyzerConfig variant that copies the instance fields of another config and always uses
 * AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_EXECUTABLE as the core jar.
 */
package com.pelsatec;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class UnitTestAnalyzerConfig extends AnalyzerConfig {

  /**
   * Fill non-static fields from other AnalyzerConfig instance.
   */
  public UnitTestAnalyzerConfig(@NotNull AnalyzerConfig other) {
    fillNonStaticFieldsFrom(other);
  }

  @Override
  @NotNull
  protected File getJavaCoreExecutableJar() throws PelsaTecException {
    return new File(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_EXECUTABLE);
  }

  @Override
  @NotNull
  public UnitTestAnalyzerConfig copy() {
    return new UnitTestAnalyzerConfig(this);
  }
}
