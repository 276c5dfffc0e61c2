/*
 * Holds two fixed integer identifiers grouped under the name buttons.
 */
package app.resources.ids;

public final class ButtonIds {
    
    public static final int firstButtonId = 2131099890;
    
    public static final int secondButtonId = 2131099891;
}
