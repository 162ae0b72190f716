package com.pelsatec;

public class PelsaTecTimeoutException extends PelsaTecException {
  public static final long serialVersionUID = 42L;

  /**
   * Creates an exception with a default message.
   */
  public PelsaTecTimeoutException() {
    // Delegating to the message constructor keeps a single path to the superclass.
    this("Analysis aborted by timeout");
  }

  /**
   * Creates an exception with a custom message.
   */
  public PelsaTecTimeoutException(String message) {
    super(message);
  }

}
