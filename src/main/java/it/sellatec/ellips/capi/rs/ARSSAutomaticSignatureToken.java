package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * <p>
 * Sottoclasse della classe {@link it.sellatec.ellips.capi.rs.ARSSSignatureToken ARSSSignatureToken}
 * che permette di utilizzare lo stesso OTP per tutte le firme nella stessa sessione.
 * </p>
 */
@Deprecated
public class ARSSAutomaticSignatureToken extends ARSSSignatureToken {

    @Override
    public void openSession(boolean authmode, String sessionOTP) throws CapiException {
        // While isSessionOpen() reports true, the first OTP is kept for every signature and later
        // OTPs are ignored.
        if (!isSessionOpen()) {
            this.sessionOtp = sessionOTP;
        }
    }

}
