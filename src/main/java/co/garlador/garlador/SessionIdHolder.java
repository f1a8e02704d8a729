/*
 * Holds a session token of 30 random characters, created at construction and replaced by reset;
 * getName returns the current token.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class SessionIdHolder implements Stateful {
    private volatile String token;

    SessionIdHolder() {
        this.reset();
    }

    @Override
    public void reset() {
        this.token = MiscUtils.randomString(30);
    }

    @Override
    @NonNull
    public String getName() {
        return token;
    }
}
