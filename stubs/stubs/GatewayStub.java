package stubs;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the signing gateway (JSON): TO BE WRITTEN.
 */
public class GatewayStub implements HttpHandler {

	private final StubData data;

	public GatewayStub( final StubData data ) {
		this.data = data;
	}

	@Override
	public void handle( final HttpExchange ex ) throws IOException {
		StubServer.reply( ex, 404, "text/plain", new byte[0] );
	}
}
