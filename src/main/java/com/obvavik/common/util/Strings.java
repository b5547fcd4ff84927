/*
 * Null-tolerant emptiness check: a null string and "" both count as empty.
 */
package com.obvavik.common.util;

import org.eclipse.jdt.annotation.Nullable;

/**
 * String utilities.
 */
public final class Strings {

  private Strings() {
  }

  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }
}
