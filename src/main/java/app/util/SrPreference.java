package app.util;

/**
 * Earlier name of Prefs, kept for the callers that still use it; every method is Prefs'.
 */
public class SrPreference extends Prefs {
}
