/*
 * Groups seventeen public static int identifiers in an abstract holder class. The fields are not
 * final, so readers get each field's current value at run time rather than a copy inlined as a
 * constant.
 */
package com.moloco.sdk;

public abstract class DrawableIds {
  public static int drawableA = 2131230913;
  public static int drawableB = 2131231010;
  public static int drawableC = 2131231012;
  public static int drawableD = 2131231013;
  public static int drawableE = 2131231014;
  public static int drawableF = 2131231024;
  public static int drawableG = 2131231184;
  public static int drawableH = 2131231185;
  public static int drawableI = 2131231186;
  public static int drawableJ = 2131231189;
  public static int drawableK = 2131231190;
  public static int drawableL = 2131231191;
  public static int drawableM = 2131231192;
  public static int drawableN = 2131231193;
  public static int drawableO = 2131231194;
  public static int drawableP = 2131231196;
  public static int drawableQ = 2131231197;
}
