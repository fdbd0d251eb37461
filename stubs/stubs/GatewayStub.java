package stubs;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the signing gateway (JSON): TO BE WRITTEN. Operations it does not serve itself go
 * to GatewayAccountStub.
 */
public class GatewayStub implements HttpHandler {

	private final StubData data;
	private final GatewayAccountStub account;

	public GatewayStub( final StubData data ) {
		this.data = data;
		this.account = new GatewayAccountStub( data, this );
	}

	@Override
	public void handle( final HttpExchange ex ) throws IOException {
		String op = StubServer.operation( ex );
		byte[] request = StubServer.body( ex );
		Object reply = this.account.handle( op, request );
		if ( reply == null ) {
			StubServer.reply( ex, 404, "text/plain", new byte[0] );
			return;
		}
		StubServer.replyJson( ex, reply );
	}
}
