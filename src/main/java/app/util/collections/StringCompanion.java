package app.util.collections;

/**
 * The String companion object of compiled Kotlin (kotlin.jvm.internal.StringCompanionObject).
 */
public final class StringCompanion {
    public static final StringCompanion INSTANCE = new StringCompanion();

    private StringCompanion() {
    }
}
