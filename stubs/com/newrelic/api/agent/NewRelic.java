// Stand-in for the agent's API; the agent supplies the real one.
package com.newrelic.api.agent;

public final class NewRelic {

	private NewRelic() {}

	public static Agent getAgent() {
		return StandInAgent.AGENT;
	}
}
