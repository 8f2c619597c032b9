/*
 * Holds four integer resource identifiers as public compile-time constants for use by other
 * classes.
 */
package app.resourceids;

public final class ResourceIds {

    public static final int resourceIdOne = 2131886085;

    public static final int resourceIdTwo = 2131886605;

    public static final int resourceIdThree = 2131886617;

    public static final int resourceIdFour = 2131886618;
}
