package co.garlador.garlador;

/**
 * Exception for an invalid view
 */
class InvalidViewException extends Exception {

    public InvalidViewException(String message) {
        super(message);
    }
}
