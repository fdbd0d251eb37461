package it.sellatec.ellips.capi.rs;

/**
 * The tests of ARSSSignatureTokenTest on the stand-in's REST form.
 */
class ARSSSignatureTokenRestTest extends ARSSSignatureTokenTest {

	@Override
	String url( ) {
		return server.getUrl( ) + "/arss/rest/ArubaSignService";
	}
}
