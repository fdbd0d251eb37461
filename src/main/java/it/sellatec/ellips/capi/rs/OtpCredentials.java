/*
 * Carries one one-time password as extended credentials; it is set at construction and returned
 * unchanged.
 */
package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.ExtendedCredentials;

public class OtpCredentials implements ExtendedCredentials {
    private String otp;
    public OtpCredentials(String otp) {
        this.otp = otp;
    }
    /**
     * @return the otp
     */
    public String getOtp() {
        return otp;
    }    
}
