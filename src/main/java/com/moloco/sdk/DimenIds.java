/*
 * Holds six public static int identifiers; none is final, so any code can reassign them.
 */
package com.moloco.sdk;

public abstract class DimenIds {
  public static int dimenA = 2131099874;
  public static int dimenB = 2131099875;
  public static int dimenC = 2131099876;
  public static int dimenD = 2131099877;
  public static int dimenE = 2131099878;
  public static int dimenF = 2131099879;
}
