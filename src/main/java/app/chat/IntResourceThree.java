/*
 * Holds one integer resource identifier as a fixed compile-time constant.
 */
package app.chat;

public final class IntResourceThree {
    public static final int resId = 0x7f13000a;
}
