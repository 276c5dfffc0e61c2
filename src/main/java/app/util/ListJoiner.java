package app.util;

import ic.CollectionsKt;

import java.util.List;

import tc.Intrinsics;

public final class ListJoiner {
    public static final ListJoiner INSTANCE = new ListJoiner();

    private ListJoiner() {
    }

    /**
     * The result comes wholly from CollectionsKt.E. Only the list and the delimiter vary between
     * calls.
     */
    public final String joinStrings(List<String> strings, String delimiter) {
        Intrinsics.e(strings, "strings");
        Intrinsics.e(delimiter, "delimiter");
        return CollectionsKt.E(strings, delimiter, null, null, 0, null, null, 62, null);
    }
}
