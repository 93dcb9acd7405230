/*
 * Holds seven mutable public static int identifiers; stringA stands apart from the consecutive run
 * stringB to stringG.
 */
package com.moloco.sdk;

public abstract class StringIds {
  public static int stringA = 2131886155;
  public static int stringB = 2131886345;
  public static int stringC = 2131886346;
  public static int stringD = 2131886347;
  public static int stringE = 2131886348;
  public static int stringF = 2131886349;
  public static int stringG = 2131886350;
}
