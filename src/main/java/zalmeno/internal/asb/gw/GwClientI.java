/*
 * Declares the operations a gateway client offers: credential retrieval, sending and verification,
 * session opening and closing, temporary passwords, certificate listing, signing, audit, automatic
 * signature control, credential queries, OTP testing, decryption, password change and user
 * authentication info. Each remote method pairs one request object with a typed reply, and callers
 * code against this type while a subclass supplies the transport. The class holds no fields and
 * imposes no call order of its own.
 */
package zalmeno.internal.asb.gw;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;

import it.ralvanex.signservice.ArssAudit;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.AutomaticSignatureControl;
import it.ralvanex.signservice.AutomaticSignatureControlReturn;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CertsListRequestAuth;
import it.ralvanex.signservice.ChangePassword;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CreateSessionReturn;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;
import it.ralvanex.signservice.GWReturn;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;
import it.ralvanex.signservice.UserAuthenticationInfoRequest;
import it.ralvanex.signservice.UserAuthenticationInfoResponse;

import java.io.IOException;

/**
 * Abstract contract for the gateway calls, so a concrete subclass must implement every method
 * below. Each remote operation takes the gateway base URL as its first argument and declares
 * IOException, so every call site has to handle I/O failure.
 */
public abstract class GwClientI {

	/**
	 * Only calls Object's constructor; any state lives in subclasses.
	 */
	public GwClientI() {
		super();
	}

	public abstract RetriveCredentialReturn retrieve_credential(String baseUrl, RetriveCredential retrCredential) throws IOException;

	/**
	 * Returns a plain String rather than a typed result, so callers read the reply text
	 * themselves, as with verify_credential, verify_otp and arssaudit.
	 */
	public abstract String send_credential(String baseUrl, SendCredential credential) throws IOException;

	public abstract String verify_credential(String baseUrl, StrongCredential credential)throws IOException;

	/**
	 * Takes the same StrongCredential type as verify_credential, so one credential object can be
	 * passed to either.
	 */
	public abstract String verify_otp(String baseUrl, StrongCredential credential)throws IOException;
	
    public abstract String[] auth_methods(String baseUrl, Auth auth)throws IOException;
    
    /**
     * Accepts the same TempPwdRequestEx type as temppwd_ext, so one request object can serve both
     * calls.
     */
    public abstract CreateSessionReturn create_session(String baseUrl, TempPwdRequestEx request)throws IOException;
    
    /**
     * Returns the generic GWReturn, the same type test_otp and changePassword give back.
     */
    public abstract GWReturn close_session(String baseUrl, CloseSessionRequest request)throws IOException;

	public abstract TempPwdResponse temppwd(String baseUrl, TempPwdRequest request)throws IOException;

	public abstract TempPwdResponseEx temppwd_ext(String baseUrl, TempPwdRequestEx request)throws IOException;

	public abstract CertListResponse certlistop(String baseUrl, CertsListRequest request)throws IOException;

	/**
	 * Differs from certlistop only in taking CertsListRequestAuth, and both return
	 * CertListResponse, so results can be handled by one code path.
	 */
	public abstract CertListResponse certlistopauth(String baseUrl, CertsListRequestAuth request)throws IOException;

	public abstract SignResponse signop(String baseUrl, SignRequest request)throws IOException;

	/**
	 * Differs from signop only in taking a SessionSignRequest, and both return SignResponse.
	 */
	public abstract SignResponse signop2(String baseUrl, SessionSignRequest request)throws IOException;

	public abstract String arssaudit(String baseUrl, ArssAudit arssAudit)throws IOException;
	
	public abstract AutomaticSignatureControlReturn enable_automatic_signature(String baseUrl, AutomaticSignatureControl automaticControl)throws IOException;
	
	/**
	 * Unlike the remote operations, this setter and getInfoMiddlewareUrl take no base URL and
	 * declare no checked exception.
	 */
	public abstract void setEnforceMode(boolean enforce);

    /**
     * The URL comes from the implementation itself, since no argument is passed.
     */
    public abstract String getInfoMiddlewareUrl(); 
    
    public abstract CredentialListReturn credentials_query(String baseUrl, CredentialListQuery request) throws IOException;
    
    public abstract GWReturn test_otp(String baseUrl, TestCredential credential) throws IOException;
    
    /**
     * This is the only operation whose request and reply types come from the cipher service
     * package rather than the sign service one.
     */
    public abstract DecryptRet decrypt(String baseUrl, DecryptReq request) throws IOException;
    
    public abstract GWReturn changePassword(String baseUrl, ChangePassword request) throws IOException; 
    
    public abstract UserAuthenticationInfoResponse userAuthenticationInfo(String baseUrl,UserAuthenticationInfoRequest request) throws IOException;
}
