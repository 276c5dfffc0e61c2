package app.util;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ListJoiner {
    public static final ListJoiner INSTANCE = new ListJoiner();

    private ListJoiner() {
    }

    /**
     * The result comes wholly from joinToString. Only the list and the delimiter vary between
     * calls.
     */
    public final String joinStrings(List<String> strings, String delimiter) {
        Intrinsics.checkNotNullParameter(strings, "strings");
        Intrinsics.checkNotNullParameter(delimiter, "delimiter");
        return CollectionsKt.joinToString(strings, delimiter, "", "", -1, "...", null);
    }
}
