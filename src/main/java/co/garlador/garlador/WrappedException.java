package co.garlador.garlador;

/**
 * Wraps an exception thrown by the app's own code (a filter or callback), so it is passed on to the
 * app instead of being taken for an SDK error.
 */
class WrappedException extends RuntimeException {

    /**
     * Takes only unchecked causes; the original stays reachable through getCause().
     */
    WrappedException(RuntimeException cause) {
        super(cause);
    }
}
