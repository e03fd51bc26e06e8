// Stand-in for the agent behind its API; its static members do the agent's part here.
package com.newrelic.api.agent;

import java.text.MessageFormat;
import java.util.logging.Level;

public final class StandInAgent implements Agent, TracedMethod, Logger {

	static final StandInAgent AGENT = new StandInAgent();
	private static final ThreadLocal<Transaction> TRANSACTION = new ThreadLocal<>();
	private static final ThreadLocal<String> METRIC_NAME = new ThreadLocal<>();

	/** Starts a transaction on the current thread. */
	public static Transaction startTransaction() {
		TRANSACTION.set(new StandInTransaction());
		return TRANSACTION.get();
	}

	/** The current thread's transaction, null where it has none. */
	public static Transaction currentTransaction() {
		return TRANSACTION.get();
	}

	/** The last metric name set on the current thread. */
	public static String metricName() {
		return METRIC_NAME.get();
	}

	@Override
	public TracedMethod getTracedMethod() {
		return this;
	}

	/** Outside a transaction the one returned gives only inactive tokens. */
	@Override
	public Transaction getTransaction() {
		Transaction transaction = TRANSACTION.get();
		return transaction != null ? transaction : () -> new StandInToken(null);
	}

	@Override
	public Logger getLogger() {
		return this;
	}

	@Override
	public void setMetricName(String... metricNameParts) {
		METRIC_NAME.set(String.join("/", metricNameParts));
	}

	@Override
	public void log(Level level, String pattern, Object... parts) {
		log(level, null, pattern, parts);
	}

	@Override
	public void log(Level level, Throwable t, String pattern, Object... parts) {
		System.err.println(level + ": " + MessageFormat.format(pattern, parts));
		if (t != null) {
			t.printStackTrace();
		}
	}

	private static final class StandInTransaction implements Transaction {
		@Override
		public Token getToken() {
			return new StandInToken(this);
		}
	}

	private static final class StandInToken implements Token {
		// Null once expired, or from the start where there was no transaction.
		private Transaction transaction;

		StandInToken(Transaction transaction) {
			this.transaction = transaction;
		}

		@Override
		public boolean linkAndExpire() {
			if (isActive()) {
				TRANSACTION.set(transaction);
			}
			return expire();
		}

		@Override
		public boolean expire() {
			boolean active = isActive();
			transaction = null;
			return active;
		}

		@Override
		public boolean isActive() {
			return transaction != null;
		}
	}
}
