/*
 * Holds four integer resource identifiers as compile-time constants, in ascending numeric order.
 */
package app.resources;

// Resource IDs
public final class ResourceIds
{
    public static final int firstId = 2131755012;
    public static final int secondId = 2131755295;
    public static final int thirdId = 2131755307;
    public static final int fourthId = 2131755308;
}
