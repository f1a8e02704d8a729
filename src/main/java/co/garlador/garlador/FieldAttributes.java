package co.garlador.garlador;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * Wraps a field so that exclusion decisions can be made on it.
 */
public final class FieldAttributes {

    private final Field field;

    /**
     * Wraps the given field, which must not be null.
     * @param field field to be wrapped
     */
    public FieldAttributes(Field field) {
        // Fails at construction so a null field never gets wrapped.
        Objects.requireNonNull(field);
        this.field = field;
    }
}
