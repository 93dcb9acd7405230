/*
 * Holds two mutable public static int identifiers, idA and idB.
 */
package com.moloco.sdk;

public abstract class IdIds {
  public static int idA = 2131362396;
  public static int idB = 2131362397;
}
