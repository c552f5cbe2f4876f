/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package uk.co.telrovo.examcountdown;

public final class Manifest {
  public static final class permission {

    public static final String C2D_MESSAGE =
        "uk.co.telrovo.examcountdown.permission.C2D_MESSAGE";
  }
}
