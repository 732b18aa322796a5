package fi.sylevik.netlab.util.func;

/**
 * A value that may be absent. Made only through the two factories.
 */
public final class Optional<T> {
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> getEmpty() {
        return new Optional<T>(null);
    }

    public static <T> Optional<T> get(T value) {
        return new Optional<T>(value);
    }
}
