/*
 * Starts the JavaFX toolkit for the tests and runs actions on its thread, handing each result or
 * exception back to the calling thread.
 */
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Il toolkit JavaFX per i test e l'esecuzione sul suo thread.
 */
class Fx {

	static void avvia () {
		try {
			Platform.startup ( () -> { } );
		} catch ( IllegalStateException giaAvviato ) {
			// gia' avviato in questa JVM
		}
		// Keeps the toolkit alive after every window is hidden, so later tests in the same JVM can
		// still open windows.
		Platform.setImplicitExit ( false );
	}

	static <T> T fx ( Callable<T> azione ) throws Exception {
		CompletableFuture<T> risultato = new CompletableFuture<> ();
		Platform.runLater ( () -> {
			try {
				risultato.complete ( azione.call () );
			} catch ( Throwable e ) {
				risultato.completeExceptionally ( e );
			}
		} );
		try {
			// Must not be called from the JavaFX thread: the queued action cannot run while that
			// thread waits here, so the call would only end at the timeout.
			return risultato.get ( 60, TimeUnit.SECONDS );
		} catch ( java.util.concurrent.TimeoutException e ) {
			Thread.getAllStackTraces ().forEach ( ( t, st ) -> {
				if ( t.getName ().contains ( "JavaFX Application" ) ) {
					for ( StackTraceElement el : st ) System.err.println ( "FXDUMP " + el );
				}
			} );
			throw e;
		}
	}
}
