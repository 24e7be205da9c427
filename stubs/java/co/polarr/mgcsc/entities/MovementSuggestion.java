/*
 * Stand-in for the composition-guide SDK's suggestion (co.polarr.mgcsc.entities). See
 * apis.PolarrMGCInterface.
 */
package co.polarr.mgcsc.entities;

public class MovementSuggestion {
    public float moveX;
    public float moveY;
    public float angle;
    public int status;
}
