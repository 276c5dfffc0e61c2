/*
 * Holds two fixed integer identifiers grouped under the name text.
 */
package app.resources.ids;

public final class TextIds {
    
    public static final int firstTextId = 2131231035;
    
    public static final int secondTextId = 2131231036;
}
