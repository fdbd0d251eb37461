/*
 * Base reply holding a code and a message. The HSM client sets code 0001 for its own failures.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmUtilsReturn {
	private String msg;
	private String code;

	public String getMsg( ) {
		return this.msg;
	}

	public void setMsg( final String msg ) {
		this.msg = msg;
	}

	public String getCode( ) {
		return this.code;
	}

	public void setCode( final String code ) {
		this.code = code;
	}
}
