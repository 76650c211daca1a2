/*
 * Stand-in for a compiler backport that the first commit lacks: String.join for platforms that do
 * not have it.
 */
package kotlin;

public final class UByte$$ExternalSyntheticBackport9 {

    private UByte$$ExternalSyntheticBackport9() {
    }

    public static String m(CharSequence separator, CharSequence[] parts) {
        return String.join(separator, parts);
    }
}
