package co.garlador.garlador;

/**
 * Decides which fields and classes are left out when objects are converted to JSON.
 */
public interface FieldExclusion {
    /**
     * Checks whether the field should be left out when the object is converted to JSON
     * @param f field to check
     * @return boolean result of check
     */
    boolean shouldSkipField(FieldAttributes f);

    /**
     * Checks whether the class should be left out when the object is converted to JSON
     * @param clazz class to check
     * @return boolean result of check
     */
    boolean shouldSkipClass(Class<?> clazz);
}
