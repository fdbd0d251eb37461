/*
 * Open-session reply. Its sessionid stays null unless the JSON reply supplies one.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmOpenSessionReturn extends HsmUtilsReturn {
	private String sessionid = null;

	public String getSessionid( ) {
		return this.sessionid;
	}

	public void setSessionid( final String sessionid ) {
		this.sessionid = sessionid;
	}
}
