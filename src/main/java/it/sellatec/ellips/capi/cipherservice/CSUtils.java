/*
 * Queries a remote gateway for a credential list, trying the fast OTP first and then the strong
 * OTP when the first attempt returns null or throws. One gateway client is built per call, from
 * the default HTTP configuration, the given URL credentials and a trust store picked by the
 * request's domain, and both attempts reuse it. The caller gets the gateway's answer whenever one
 * arrives. Otherwise it gets a fresh result, which is marked KO with "Errore server" if an attempt
 * threw.
 */
package it.sellatec.ellips.capi.cipherservice;

import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;

import org.slf4j.Logger;

public class CSUtils {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    public static CredentialListReturn credentials_query(CredentialListQuery input, String fastOTP, String strongOTP, URLCredentials credentials, boolean debugUrl) {

        CredentialListReturn result = new CredentialListReturn();
        boolean fallback = false;
        GwClientI gw;
        CredentialListReturn output = null;

        // Vengono valutate le OTP (fast e strong) in ordine fisso. Non è configurabile L'ordine
        UrlClient client = new UrlClient(HTTP.defaultConfig, logger);
        // input must be non-null here, since its domain selects the trust store before any query
        // is sent.
        gw = GwClient.getInstance(client, logger, credentials, ArubaTrustStore.getTSRS(input.getDomain()), false, debugUrl, null);

        try {
            output = gw.credentials_query(fastOTP, input);
            // con risultato nullo si ritenta con la seconda OTP
            if (output == null) {
                fallback = true;
            }

        } catch (Exception e) {
            // These KO fields survive only if the strong-OTP attempt also yields no output. A
            // non-null output later replaces this whole object.
            result.setStatus("KO");
            result.setDescription("Errore server");
            logger.error("Errore Primario");
            logger.error(e.getMessage(), e);
            fallback = true;
        }
        if (fallback) {
            try {
                // Runs at most once, so no OTP is tried twice. If this also returns null without
                // throwing, the caller gets an empty result that is not marked KO.
                output = gw.credentials_query(strongOTP, input);
            } catch (Exception e) {
                result.setStatus("KO");
                result.setDescription("Errore server");
                logger.error("Errore Secondario");
                logger.error(e.getMessage(), e);
            }
        }

        if (output != null) {
            result = output;
        }
        return result;
    }
}
