package com.nr.instrumentation.executors;

import com.newrelic.api.agent.Token;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A token shared by several holders, with the count of those still holding it.
 */
public class TokenAndRefCount {

	public Token token;
	public AtomicInteger refCount;
}
