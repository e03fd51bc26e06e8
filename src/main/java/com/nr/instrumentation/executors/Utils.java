package com.nr.instrumentation.executors;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Token;

import java.util.logging.Level;

public class Utils {

	/**
	 * A token of the current transaction, or null where there is none to carry; an inactive token
	 * is expired rather than kept.
	 */
	public static Token getActiveToken() {
		Token token = NewRelic.getAgent().getTransaction().getToken();
		if (token.isActive()) {
			return token;
		}
		token.expire();
		return null;
	}

	/**
	 * Null outside a transaction, so the caller keeps its own runnable.
	 */
	public static NRRunnable getWrapper(Runnable runnable) {
		Token token = getActiveToken();
		return token != null ? new NRRunnable(runnable, token) : null;
	}

	public static void logForkJoinTask(String message, Object... args) {
		NewRelic.getAgent().getLogger().log(Level.FINE, message, args);
	}

	/**
	 * The exception carries the call site into the log.
	 */
	public static void logForkJoinTask(Exception exception, String message, Object... args) {
		NewRelic.getAgent().getLogger().log(Level.FINE, exception, message, args);
	}
}
