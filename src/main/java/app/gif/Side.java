/*
 * Two horizontal sides; allSides returns a new array holding both.
 */
package app.gif;

public enum Side {
    LEFT,
    RIGHT;


    public static  Side[] allSides() {
        return new Side[]{LEFT, RIGHT};
    }
}
