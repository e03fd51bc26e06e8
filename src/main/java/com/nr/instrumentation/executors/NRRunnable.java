package com.nr.instrumentation.executors;

import com.newrelic.api.agent.Token;
import com.newrelic.api.agent.Trace;

public class NRRunnable implements Runnable {

	private Runnable delegate;
	private Token token;

	public NRRunnable(Runnable delegate, Token token) {
		this.delegate = delegate;
		this.token = token;
	}

	@Override
	@Trace(async=true)
	public void run() {
		// Link the token once and clear it, so running the wrapper again does not link it again.
		if (token != null) {
			token.linkAndExpire();
			token = null;
		}
		delegate.run();
	}
}
