/*
 * Static guards that return a non-null reference unchanged or throw: NullPointerException for
 * null, IllegalArgumentException for a false expression.
 */
package com.belsavik.mobilebenefits.preconditions;

public final class Preconditions {
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      // String.valueOf turns a null message into the text "null", so the exception is still built.
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  public static void checkArgument(boolean expression, Object errorMessage) {
    if (!expression) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
  }
}
