/*
 * Immutable, serializable pair compared by value. Two pairs are equal when both components match
 * under Objects.equals, and null components are allowed.
 */
package app.util.lazy;

import java.io.Serializable;

import java.util.Objects;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair other = (Pair) o;
        if (!Objects.equals(first, other.first)) return false;
        if (!Objects.equals(second, other.second)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Null components hash as 0, and multiplying the first by 31 keeps swapped pairs apart.
        // For example, first 2 and second 3 give 65, while first 3 and second 2 give 95.
        int hash = (first == null ? 0 : first.hashCode()) * 31;
        return hash + (second != null ? second.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
