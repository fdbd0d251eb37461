package zalmeno.internal.asb.gw;

import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class GwClient {

	/**
	 * These are read once, at class load, so later changes to the properties are ignored. Only
	 * GwClientInfo uses them.
	 */
	private static String user = System.getProperty("zalmeno.asb.infomiddleware.user");
	private static String pwd = System.getProperty("zalmeno.asb.infomiddleware.pwd");
	
	
    /**
     * Without a userid this overload always yields GwClientGson.
     */
    public static GwClientI getInstance( UrlClient urlClient, Logger log, 
			URLCredentials urlCred, KeyStore ks, boolean allCerts, boolean enforceRemoteMode ) {
    	return GwClient.getInstance(urlClient, log, urlCred, ks, allCerts, enforceRemoteMode,null);
    	
    }
	
	/**
	 * Metodo di factory per l'oggetto GwClientI, corretto per utilizzare GwClientInfo o GwClientGson
	 * @param urlClient il client url per le connessioni
	 * @param log il logger da utilizzare
	 * @param urlCred le credenziali sul gateway
	 * @param ks il truststore da usare
	 * @param allCerts usa tutti i certificati come TA
	 * @param enforceRemoteMode consente solo connessioni HTTPS
	 * @param userid l'utente che determina il tipo di client
	 */
	public static GwClientI getInstance( UrlClient urlClient, Logger log, 
			URLCredentials urlCred, KeyStore ks, boolean allCerts, boolean enforceRemoteMode,
			String userid ) {
		// By default a userid is "I" or "A" followed by 16 letters or digits, 17 characters in
		// all. A non-empty userformat property replaces this pattern.
		String regular_exp = "^(I|A)[a-zA-Z0-9]{16}$";
		if( System.getProperty("zalmeno.asb.infomiddleware.userformat")!=null &&  !"".equals(System.getProperty("zalmeno.asb.infomiddleware.userformat"))){
			regular_exp=System.getProperty("zalmeno.asb.infomiddleware.userformat")	;		
		}
		Pattern p = Pattern.compile(regular_exp);

		// Only a matching userid that starts with "I", with the infomiddleware url property set,
		// gets GwClientInfo, and it gets the property credentials instead of urlCred. Every other
		// case, including a null or empty userid, gets GwClientGson.
		if (userid != null && !"".equals(userid)){
			Matcher m = p.matcher(userid);
			if (m.matches()){
				if (System.getProperty("zalmeno.asb.infomiddleware.url") != null && !"".equals(System.getProperty("zalmeno.asb.infomiddleware.url"))){
					if (userid.startsWith("I")){
				
						URLCredentials infoCred = new URLCredentials(user,pwd,null,null);
						return new GwClientInfo(urlClient, log, infoCred, ks, allCerts, enforceRemoteMode );
					}else{
						return new GwClientGson(urlClient, log, urlCred, ks, allCerts, enforceRemoteMode );

					}
				}
				return new GwClientGson(urlClient, log, urlCred, ks, allCerts, enforceRemoteMode );
			}
			return new GwClientGson(urlClient, log, urlCred, ks, allCerts, enforceRemoteMode );
		}
		return new GwClientGson(urlClient, log, urlCred, ks, allCerts, enforceRemoteMode );
	}


	
}
