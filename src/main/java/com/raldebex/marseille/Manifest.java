/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.raldebex.marseille;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.raldebex.marseille.permission.C2D_MESSAGE";
  }
}
