/*
 * Holds two fixed integer identifiers grouped under the name images.
 */
package app.resources.ids;

public final class ImageIds {
    
    public static final int firstImageId = 2131165623;
    
    public static final int secondImageId = 2131165624;
}
