package com.nr.instrumentation.util.concurrent;

import com.newrelic.api.agent.Token;
import com.newrelic.api.agent.Trace;
import com.newrelic.api.agent.weaver.MatchType;
import com.newrelic.api.agent.weaver.NewField;
import com.newrelic.api.agent.weaver.Weave;
import com.newrelic.api.agent.weaver.WeaveAllConstructors;
import com.newrelic.api.agent.weaver.Weaver;
import com.nr.instrumentation.executors.Utils;

@Weave(type=MatchType.BaseClass, originalName="java.util.concurrent.ForkJoinTask")
public abstract class ForkJoinTask_instrumentation<V> {

	/**
	 * A token of the transaction the task was created in, null where there was none or once used.
	 */
	@NewField
	public Token token;

	/**
	 * Set by AsyncRun and AsyncSupply when their work arrived wrapped with a token of its own.
	 */
	@NewField
	public boolean alreadyWrapped = false;

	@WeaveAllConstructors
	public ForkJoinTask_instrumentation() {
		token = Utils.getActiveToken();
	}

	@Trace(async=true)
	protected boolean exec() {
		if (token != null) {
			// Wrapped work links its own token where it runs, so the task's token is only let go.
			if (alreadyWrapped) {
				token.expire();
			} else {
				token.linkAndExpire();
			}
			token = null;
		}
		return Weaver.callOriginal();
	}
}
