/*
 * Holds one mutable public static int identifier, appBarLayoutId.
 */
package com.moloco.sdk;

public abstract class AttrIds {
  public static int appBarLayoutId = 2130968976;
}
