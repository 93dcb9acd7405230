/*
 * Holds four mutable public static int identifiers, menuA through menuD.
 */
package com.moloco.sdk;

public abstract class MenuIds {
  public static int menuA = 2131427335;
  public static int menuB = 2131427336;
  public static int menuC = 2131427337;
  public static int menuD = 2131427338;
}
