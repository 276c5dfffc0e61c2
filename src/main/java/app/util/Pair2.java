/*
 * Immutable two-value holder with value-based equality. component1 and component2 support Kotlin
 * destructuring, and Companion.of is a factory for the constructor.
 */
package app.util;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Pair2<L, R> {
    public static final Companion Companion = new Companion(null);
    private final L first;
    private final R second;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final <L, R> Pair2<L, R> of(L first, R second) {
            return new Pair2<>(first, second);
        }
    }

    public Pair2(L first, R second) {
        this.first = first;
        this.second = second;
    }

    public final L getFirst() {
        return this.first;
    }

    public final R getSecond() {
        return this.second;
    }

    public final L component1() {
        return this.first;
    }

    public final R component2() {
        return this.second;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance returns true at once; any object that is not a Pair2 is never equal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair2)) {
            return false;
        }
        Pair2 pair2 = (Pair2) other;
        // Intrinsics.areEqual handles null, so two null members count as equal.
        if (!Intrinsics.areEqual(this.first, pair2.first)) {
            return false;
        }
        if (Intrinsics.areEqual(this.second, pair2.second)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        L left = this.first;
        int rightHash = 0;
        // Null members hash as 0, and the result is 31 * hash(first) + hash(second), so member
        // hashes 1 and 2 give 33.
        int hashCode = (left == null ? 0 : left.hashCode()) * 31;
        R right = this.second;
        if (right != null) {
            rightHash = right.hashCode();
        }
        return hashCode + rightHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, Pair2.of(1, "a") prints Pair(left=1, right=a).
        sb.append("Pair(left=");
        sb.append(this.first);
        sb.append(", right=");
        sb.append(this.second);
        sb.append(')');
        return sb.toString();
    }
}
