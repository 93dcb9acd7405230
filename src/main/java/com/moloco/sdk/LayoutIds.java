/*
 * Holds thirty-nine public static int identifiers in an abstract holder class. None is final, so
 * every read goes to the field itself, and a reassignment is seen by all later readers.
 */
package com.moloco.sdk;

public abstract class LayoutIds {
  public static int layoutA = 2131165852;
  public static int layoutB = 2131165853;
  /**
   * The values are not contiguous: this one is five past layoutB, so an identifier cannot be
   * computed from its neighbour.
   */
  public static int layoutC = 2131165858;
  public static int layoutD = 2131165859;
  public static int layoutE = 2131165860;
  public static int layoutF = 2131165861;
  public static int layoutG = 2131165862;
  public static int layoutH = 2131165863;
  public static int layoutI = 2131165864;
  public static int layoutJ = 2131165865;
  public static int layoutK = 2131165866;
  public static int layoutL = 2131165867;
  public static int layoutM = 2131165868;
  public static int layoutN = 2131165869;
  public static int layoutO = 2131165870;
  public static int layoutP = 2131165871;
  public static int layoutQ = 2131165872;
  public static int layoutR = 2131165873;
  public static int layoutS = 2131165874;
  public static int layoutT = 2131165875;
  public static int layoutU = 2131165876;
  public static int layoutV = 2131165877;
  public static int layoutW = 2131165878;
  public static int layoutX = 2131165879;
  public static int layoutY = 2131165880;
  public static int layoutZ = 2131165881;
  public static int layoutExtraA = 2131165882;
  public static int layoutExtraB = 2131165883;
  public static int layoutExtraC = 2131165884;
  public static int layoutExtraD = 2131165885;
  public static int layoutExtraE = 2131165886;
  public static int layoutExtraF = 2131165887;
  public static int layoutExtraG = 2131165888;
  public static int layoutExtraH = 2131165889;
  public static int layoutExtraI = 2131165890;
  public static int layoutExtraJ = 2131165891;
  /**
   * Another gap: this value is eight past layoutExtraJ.
   */
  public static int layoutExtraK = 2131165899;
  public static int layoutExtraL = 2131165900;
  public static int layoutExtraM = 2131165901;
}
