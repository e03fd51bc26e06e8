// Stand-in for the agent's API; the agent supplies the real one.
package com.newrelic.api.agent;

public interface Transaction {

	Token getToken();
}
