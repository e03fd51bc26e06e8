package com.nr.instrumentation.executors;

import com.newrelic.api.agent.Token;
import com.newrelic.api.agent.Trace;

import java.util.function.Supplier;

public class NRSupplier<T> implements Supplier<T> {

	private Supplier<T> delegate;
	private Token token;

	public NRSupplier(Supplier<T> delegate, Token token) {
		this.delegate = delegate;
		this.token = token;
	}

	@Override
	@Trace(async=true)
	public T get() {
		// Link the token once and clear it, so calling the wrapper again does not link it again.
		if (token != null) {
			token.linkAndExpire();
			token = null;
		}
		return delegate.get();
	}
}
