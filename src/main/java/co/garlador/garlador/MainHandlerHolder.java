/*
 * Shares one atomically replaceable Handler reference, initially null, between implementors.
 */
package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

interface MainHandlerHolder {
  AtomicReference<Handler> mainHandler = new AtomicReference<>(null);
}
