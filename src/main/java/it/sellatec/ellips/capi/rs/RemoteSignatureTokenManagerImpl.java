package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenManager;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;

import org.slf4j.Logger;

/**
 * Implementation of the abstract class TokenManager. Provide access to remote
 * signature token and allow selection of certificates.
 *
 *
 */
public class RemoteSignatureTokenManagerImpl implements TokenManager {
    /**
     * All token managers log through the shared CAPI logger name.
     */
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Empty constructor
     */
    public RemoteSignatureTokenManagerImpl() {
    }

    /**
     * Retrieve the instance of the current provider if the key is of type
     * Sellatec_PrivateKey
     *
     * @param privKey The key in use to check
     * @return the current provider if the key is of type Sellatec_PrivateKey,
     * null otherwise
     */
    @Override
    public Provider retrieveProviderForKey(PrivateKey privKey) {
        // Only keys of type Sellatec_PrivateKey are claimed, and they all map to the single shared
        // Sellatec provider. Any other key, or null, gives null.
        if (privKey instanceof Sellatec_PrivateKey) {
            return SellatecSingleton.getSellatecProvider();
        }

        return null;
    }

    /**
     * Retrieve the instance of the corresponding token according to the alias
     * given
     *
     * @param alias The string alias
     * @return An instance of the corresponding token or null if the alias don't
     * match any token
     */
    @Override
    public TokenSpi retrieveTokenByAlias(String alias) {
        try {
            return Token.getTokenSpi(alias);
        } catch (CapiException e) {
            // The CapiException is turned into null, so callers must check the result instead of
            // catching an exception.
            logger.info("Nessun Token Trovato per questo alias.");
            return null;
        }
    }

    /**
     * Initialize the corresponding token according to the type given
     *
     * @param type The token type string
     * @return An instance of the corresponding token or null if any token match
     * the given type
     */
    @Override
    public TokenSpi initToken(String type) {
        // Matching is exact and case-sensitive. A null type throws NullPointerException, and any
        // unknown name returns null. Every call creates a fresh token that is not yet initialized.
        if (type.equals("RemoteSignatureToken")) {
            logger.debug("trying to load Remote Signature Token...");
            return new RemoteSignatureToken();
        } else if (type.equals("RemoteSignatureTokenV2")) {
            logger.debug("trying to load Remote Signature Token V2...");
            return new RemoteSignatureTokenV2();
        } else if (type.equals("ARSSSignatureToken")) {
            logger.debug("trying to load ARSS Signature Token...");
            return new ARSSSignatureToken();
        } else if (type.equals("ARSSAutomaticSignatureToken")) {
            logger.debug("trying to load automatic ARSS Signature Token...");
            return new ARSSAutomaticSignatureToken();
        } else if (type.equals("ARSSSignatureTokenV2")) {
            logger.debug("trying to load ARSS Signature Token V2...");
            return new ARSSSignatureTokenV2();
        } else if (type.equals("ARSSAutomaticSignatureTokenV2")) {
            logger.debug("trying to load automatic ARSS Signature Token V2...");
            return new ARSSAutomaticSignatureTokenV2();
        } else if (type.equals("HsmBeToken")) {
            logger.debug("trying to load Hsm BackEnd Token...");
            return new HsmBeToken();
        }
        return null;
    }
}
