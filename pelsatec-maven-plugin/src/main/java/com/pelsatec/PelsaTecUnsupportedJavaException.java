/*
 * Exception that carries the current and the minimum supported Java version next to its message,
 * so a handler can read both values without parsing the text.
 */
package com.pelsatec;

/**
 * Actual Java with wrong version.
 */
public class PelsaTecUnsupportedJavaException extends PelsaTecException {
	private static final long serialVersionUID = 1L;

	private final JavaVersion currentJavaVersion;

	private final JavaVersion minimalSupportedJavaVersion;

	public PelsaTecUnsupportedJavaException(String message, JavaVersion currentJavaVersion, JavaVersion minimalSupportedJavaVersion) {
		super(message);
		this.currentJavaVersion = currentJavaVersion;
		this.minimalSupportedJavaVersion = minimalSupportedJavaVersion;
	}

	public JavaVersion getCurrentJavaVersion() {
		return currentJavaVersion;
	}

	public JavaVersion getMinimalSupportedJavaVersion() {
		return minimalSupportedJavaVersion;
	}
}
