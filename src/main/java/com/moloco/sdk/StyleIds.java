/*
 * Holds one mutable public static int identifier, styleA.
 */
package com.moloco.sdk;

public abstract class StyleIds {
  public static int styleA = 2131951962;
}
