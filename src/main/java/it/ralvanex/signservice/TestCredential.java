package it.ralvanex.signservice;

/**
 * Request of test_otp, carrying the application identity.
 */
public class TestCredential {
	private ApplicationAuth appidentity;

	public ApplicationAuth getAppidentity( ) {
		return this.appidentity;
	}

	public void setAppidentity( final ApplicationAuth appidentity ) {
		this.appidentity = appidentity;
	}
}
