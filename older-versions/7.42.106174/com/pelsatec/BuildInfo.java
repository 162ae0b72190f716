/*
 * Holds the plugin's version string as a compile-time constant.
 */
package com.pelsatec;

public class BuildInfo {
  public static final String VERSION = "7.42.106174";
}
