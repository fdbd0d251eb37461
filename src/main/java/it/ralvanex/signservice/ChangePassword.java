package it.ralvanex.signservice;

/**
 * Request of change_password: the current credential and the new password.
 */
public class ChangePassword {
	private StrongCredential credential;
	private String newpassword;

	public StrongCredential getCredential( ) {
		return this.credential;
	}

	public void setCredential( final StrongCredential credential ) {
		this.credential = credential;
	}

	public String getNewpassword( ) {
		return this.newpassword;
	}

	public void setNewpassword( final String newpassword ) {
		this.newpassword = newpassword;
	}
}
