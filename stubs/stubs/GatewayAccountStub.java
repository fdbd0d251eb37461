package stubs;

import java.io.IOException;

/**
 * STAND-IN for the account operations of the signing gateway (JSON): TO BE WRITTEN.
 */
public class GatewayAccountStub {

	private final StubData data;
	private final GatewayStub gateway;

	public GatewayAccountStub( final StubData data, final GatewayStub gateway ) {
		this.data = data;
		this.gateway = gateway;
	}

	/**
	 * @return the reply to serialize as JSON, or null for an operation not served here
	 */
	Object handle( final String op, final byte[] request ) throws IOException {
		return null;
	}
}
