/*
 * Contract for components that can be reset and report a name.
 */
package co.garlador.garlador;

interface Stateful {

    void reset();

    String getName();
}
