package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * <p>
 * Sottoclasse della classe {@link it.sellatec.ellips.capi.rs.ARSSSignatureTokenV2 ARSSSignatureTokenV2}
 * che permette di utilizzare lo stesso OTP per tutte le firme nella stessa sessione.
 * </p>
 */
public class ARSSAutomaticSignatureTokenV2 extends ARSSSignatureTokenV2 {


    @Override
    public void openSession(boolean authmode, String sessionOTP) throws CapiException {
        // Only the first OTP of an open session is stored; later calls leave it unchanged.
        if (!isSessionOpen()) {
            this.sessionOtp = sessionOTP;
        }
    }

}
