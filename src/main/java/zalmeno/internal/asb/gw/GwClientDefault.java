/*
 * Sends signing, certificate-listing, session, temporary-password, credential, audit, OTP and
 * decrypt requests to a remote gateway as JSON, and turns the replies back into typed objects or
 * text. Each operation that contacts the gateway follows the same path. It checks the base URL's
 * scheme, serializes the request with a prebuilt Jackson writer, and posts it through one shared
 * RestClient to the base URL plus a fixed endpoint suffix, passing the stored URLCredentials. It
 * can then log the exchange, and it parses the reply with a prebuilt reader. The constructor
 * builds the mapper, writers, readers and RestClient once. setEnforceMode changes the scheme
 * policy between calls, and failures after the scheme check reach callers as a wrapping
 * IOException.
 */
package zalmeno.internal.asb.gw;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestResponse;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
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
import java.net.URL;
import java.security.KeyStore;

import org.slf4j.Logger;

/**
 * Concrete GwClientI whose gateway calls all go through one RestClient and one ObjectMapper
 * configured in the constructor. Apart from the enforceMode flag, an instance keeps nothing that
 * changes from call to call, so repeated calls with the same inputs take the same path.
 */
public class GwClientDefault extends GwClientI {

    /**
     * Static, so each constructor call replaces the logger used by every instance of this class,
     * not only by the one being built; the last construction decides where all instances log.
     */
    private static Logger logger = null;
    /**
     * Built once in the constructor from the UrlClient, key store and lenient flag; every request
     * method sends through this one client with sendRawJson.
     */
    private RestClient restClient = null;

    /**
     * Source of every writer and reader below. Its serialization and deserialization settings are
     * applied in the constructor before any of them is derived, because Jackson writers and
     * readers copy the mapper's configuration when they are created.
     */
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Untyped writer for request types without a dedicated writer; it serializes each object
     * according to its runtime class.
     */
    private ObjectWriter writer = null;
    /**
     * Writers bound to a declared type with writerFor serialize the value as that type, whatever
     * subclass is passed.
     */
    private ObjectWriter signRequestWriter = null;
    private ObjectWriter sessionSignRequestWriter = null;
    private ObjectWriter certsListRequestWriter = null;
    private ObjectWriter certsListRequestAuthWriter = null;
    private ObjectWriter automaticSignatureControlWriter = null;
    private ObjectWriter credentialQueryWriter = null;
    private ObjectWriter authWriter = null;
    private ObjectWriter testCredentialWriter = null;

    /**
     * One reader per reply class; each parses the raw reply bytes straight into the target type.
     */
    private ObjectReader certListResponseReader = null;
    private ObjectReader signResponseReader = null;
    private ObjectReader tempPwdResponseExReader = null;
    private ObjectReader tempPwdResponseReader = null;
    private ObjectReader automaticSignatureControlReturnReader = null;
    private ObjectReader retriveCredentialReturnReader = null;
    /**
     * Used by auth_methods. With single-value-as-array enabled on the mapper, a reply holding one
     * bare JSON string is also accepted and becomes a one-element array.
     */
    private ObjectReader stringArrayReader = null;
    private ObjectReader credentialListReturnReader = null;
    private ObjectReader gwReturnReader = null;
    private ObjectReader createSessionReturnReader = null;
    private ObjectReader decryptRetReader = null;

    /**
     * Set only from the zalmeno.asb.gw.debug system property while constructing; when true, each
     * gateway call logs its request and reply at info level.
     */
    private boolean debug = false;

    /**
     * Passed unchanged to every sendRawJson call; the one-argument constructor leaves it null.
     */
    private URLCredentials credentials;
    /**
     * When true, every base URL not starting with HTTPS is refused, localhost included. When
     * false, a plain URL is allowed only if its host is exactly localhost or 127.0.0.1.
     */
    private boolean enforceMode;

    /**
     * Delegates with no logger, so the library logger is fetched, and with no credentials, no key
     * store, lenient false and enforce mode on.
     */
    public GwClientDefault(UrlClient urlClient) throws CertDBException {
        this(urlClient, null, null, null, false, true);
    }

    /**
     * Affects only calls that start after it; a call already past its scheme check continues under
     * the old setting.
     */
    @Override
    public void setEnforceMode(boolean enforceMode) {
        this.enforceMode = enforceMode;
    }

    /**
     * Fixes the logger, credentials, scheme policy and transport, then configures the mapper and
     * derives every writer and reader, so the request methods only reuse ready objects.
     */
    public GwClientDefault(UrlClient urlClient, Logger logger, URLCredentials credentials, KeyStore keyStore, boolean lenient, boolean enforceMode) {
        // A logger supplied by the caller wins; otherwise the one named by
        // Constants.CAPI_LOGGER_NAME is fetched from the library factory.
        if (logger != null) {
            GwClientDefault.logger = logger;
        } else {
            GwClientDefault.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
        }

        // Kept as given, possibly null, and attached to every request.
        this.credentials = credentials;

        this.enforceMode = enforceMode;

        // keyStore and lenient go straight to RestClient, which decides how they are used; the
        // one-argument constructor passes null and false.
        this.restClient = new RestClient(urlClient, keyStore, lenient);

        // Fields left null in a request object are omitted from the JSON instead of being sent as
        // explicit nulls.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Lets a single JSON value fill an array or collection target; it must be set here, before
        // the readers below are derived, or they would not see it.
        this.mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

        // Jackson ObjectWriter and ObjectReader instances are immutable and may be shared across
        // threads, so building them once here saves per-call setup.
        this.writer = this.mapper.writer();
        // Request types given a dedicated writer are serialized as exactly that declared type;
        // every other request type goes through the untyped writer above.
        this.signRequestWriter = this.mapper.writerFor(SignRequest.class);
        this.sessionSignRequestWriter = this.mapper.writerFor(SessionSignRequest.class);
        this.certsListRequestWriter = this.mapper.writerFor(CertsListRequest.class);
        this.certsListRequestAuthWriter = this.mapper.writerFor(CertsListRequestAuth.class);
        this.automaticSignatureControlWriter = this.mapper.writerFor(AutomaticSignatureControl.class);
        this.credentialQueryWriter = this.mapper.writerFor(CredentialListQuery.class);
        this.authWriter = this.mapper.writerFor(Auth.class);
        this.testCredentialWriter = this.mapper.writerFor(TestCredential.class);

        // Some readers serve several methods: signop and signop2 share signResponseReader,
        // certlistop and certlistopauth share certListResponseReader, and close_session and
        // test_otp share gwReturnReader.
        this.certListResponseReader = this.mapper.readerFor(CertListResponse.class);
        this.signResponseReader = this.mapper.readerFor(SignResponse.class);
        this.tempPwdResponseExReader = this.mapper.readerFor(TempPwdResponseEx.class);
        this.tempPwdResponseReader = this.mapper.readerFor(TempPwdResponse.class);
        this.automaticSignatureControlReturnReader = this.mapper.readerFor(AutomaticSignatureControlReturn.class);
        this.retriveCredentialReturnReader = this.mapper.readerFor(RetriveCredentialReturn.class);
        this.stringArrayReader = this.mapper.readerFor(String[].class);
        this.credentialListReturnReader = this.mapper.readerFor(CredentialListReturn.class);
        this.gwReturnReader = this.mapper.readerFor(GWReturn.class);
        this.createSessionReturnReader = this.mapper.readerFor(CreateSessionReturn.class);
        this.decryptRetReader = this.mapper.readerFor(DecryptRet.class);

        // Read once per construction, so later changes to the property do not affect an existing
        // instance. equals is case-sensitive, so only the exact lowercase value true enables
        // logging; TRUE or 1 leave it off.
        if (System.getProperties().getProperty("zalmeno.asb.gw.debug") != null) {
            this.debug = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");
        }
    }

    @Override
    public SignResponse signop(String baseurl, SignRequest signRequest) throws IOException {
        // plain HTTP is refused in enforce mode and otherwise allowed only towards localhost
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            // Parsed only for non-HTTPS URLs, to read the host. The scheme test upper-cases the
            // string first, so https and HTTPS both pass. This code is outside the try, so a null
            // baseurl's NullPointerException, a MalformedURLException, and the refusals below
            // reach the caller without being wrapped.
            URL surl = new URL(baseurl);

            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        // Everything thrown inside, including the IOException raised below for a reply without
        // data, is caught and rethrown wrapped. Callers see the specific error only as the cause.
        try {
            // writeValueAsBytes produces UTF-8 encoded JSON, and fields that are null are left
            // out.
            byte[] requestData = this.signRequestWriter.writeValueAsBytes(signRequest);
            // The endpoint suffix is appended to baseurl as is, so the base URL must not already
            // end in the endpoint path.
            RestResponse response = this.restClient.sendRawJson(baseurl + "/signop", requestData, this.credentials);

            // Runs before the null check, so in debug mode an exchange that returned no data is
            // still logged before the call fails.
            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            // A null body means the RestClient produced no usable reply. Its message is logged and
            // used as the exception text, and the catch below then wraps it.
            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            // The whole body must parse as a SignResponse; a parse failure throws here and is
            // wrapped like a transport failure.
            return this.signResponseReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            // Keeps the original exception as the cause, so callers can tell transport,
            // empty-reply and parse failures apart through getCause.
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Same flow as signop, but it serializes a SessionSignRequest with its own writer and posts to
     * /signop2. The reply goes through the same SignResponse reader, so both endpoints must answer
     * in that shape.
     */
    @Override
    public SignResponse signop2(String baseurl, SessionSignRequest sessionSignRequest) throws IOException {
        // Same scheme guard as signop, checked before anything is serialized or sent.
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);

            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.sessionSignRequestWriter.writeValueAsBytes(sessionSignRequest);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/signop2", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.signResponseReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Posts a CertsListRequest to /certlistop and reads a CertListResponse with the reader shared
     * with certlistopauth.
     */
    @Override
    public CertListResponse certlistop(String baseurl, CertsListRequest certsListRequest) throws IOException {
        // Same scheme guard and unwrapped refusal as signop.
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);

            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.certsListRequestWriter.writeValueAsBytes(certsListRequest);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/certlistop", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.certListResponseReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Variant of certlistop that serializes a CertsListRequestAuth with its dedicated writer,
     * posts it to /certlistopauth and reads the same CertListResponse type.
     */
    @Override
    public CertListResponse certlistopauth(String baseurl, CertsListRequestAuth certsListRequestAuth) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.certsListRequestAuthWriter.writeValueAsBytes(certsListRequestAuth);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/certlistopauth", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.certListResponseReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Serializes the CloseSessionRequest with the untyped writer, so its runtime class decides
     * which properties are written. The reply is read as GWReturn, the same type test_otp returns.
     */
    @Override
    public GWReturn close_session(String baseurl, CloseSessionRequest closeSessionRequest) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(closeSessionRequest);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/close_session", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.gwReturnReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Sends a TempPwdRequestEx to /create_session and reads a CreateSessionReturn. temppwd_ext
     * takes the same request type but posts to its own endpoint and reads TempPwdResponseEx.
     */
    @Override
    public CreateSessionReturn create_session(String baseurl, TempPwdRequestEx tempPwdRequest) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            // Untyped writer: a subclass instance passed in would be written with its extra
            // properties too.
            byte[] requestData = this.writer.writeValueAsBytes(tempPwdRequest);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/create_session", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.createSessionReturnReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Posts a TempPwdRequest to /temppwd with the untyped writer and reads a TempPwdResponse.
     */
    @Override
    public TempPwdResponse temppwd(String baseurl, TempPwdRequest tempPwdRequest) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(tempPwdRequest);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/temppwd", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.tempPwdResponseReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Unlike the parsing calls, returns the reply body as text without interpreting it. The only
     * check on the body is that it is not null.
     */
    @Override
    public String arssaudit(String baseurl, ArssAudit arssAudit) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(arssAudit);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/arssaudit", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            // new String without a charset uses the platform default, so how non-ASCII reply text
            // is decoded depends on the JVM's settings.
            return new String(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Sends a TempPwdRequestEx to /temppwd_ext and reads a TempPwdResponseEx, using the untyped
     * writer like temppwd.
     */
    @Override
    public TempPwdResponseEx temppwd_ext(String baseurl, TempPwdRequestEx tempPwdRequest) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(tempPwdRequest);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/temppwd_ext", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.tempPwdResponseExReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Posts a SendCredential with the untyped writer and returns the reply body as text, decoded
     * like arssaudit's.
     */
    @Override
    public String send_credential(String baseurl, SendCredential sendCredential) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(sendCredential);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/send_credential", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return new String(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Sends a StrongCredential and returns the reply text. verify_otp takes the same request type
     * and differs only in the endpoint path.
     */
    @Override
    public String verify_credential(String baseurl, StrongCredential strongCredential) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(strongCredential);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/verify_credential", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return new String(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Same request type, writer and text decoding as verify_credential, posted to /verify_otp
     * instead.
     */
    @Override
    public String verify_otp(String baseurl, StrongCredential strongCredential) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(strongCredential);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/verify_otp", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return new String(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Serializes with the writer bound to AutomaticSignatureControl and parses the reply with the
     * AutomaticSignatureControlReturn reader. Scheme guard and error wrapping are the same as in
     * signop.
     */
    @Override
    public AutomaticSignatureControlReturn enable_automatic_signature(String baseurl, AutomaticSignatureControl automaticSignatureControl) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.automaticSignatureControlWriter.writeValueAsBytes(automaticSignatureControl);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/temppwd_ext", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.automaticSignatureControlReturnReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Sends a RetriveCredential with the untyped writer and parses a RetriveCredentialReturn,
     * posting to the path written on the request line below.
     */
    @Override
    public RetriveCredentialReturn retrieve_credential(String baseurl, RetriveCredential retriveCredential) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(retriveCredential);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/retrive_credential", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.retriveCredentialReturnReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Sends an Auth with its dedicated writer and reads a String array. For example, a reply of
     * ["A","B"] yields two elements, and a lone "A" yields one element because of the mapper's
     * single-value setting.
     */
    @Override
    public String[] auth_methods(String baseurl, Auth auth) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.authWriter.writeValueAsBytes(auth);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/auth_methods", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.stringArrayReader.readValue(response.getResponseData());
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    @Override
    public UserAuthenticationInfoResponse userAuthenticationInfo(String weburl, UserAuthenticationInfoRequest userAuthenticationInfoRequest) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getInfoMiddlewareUrl() {
        return "";
    }

    /**
     * Sends a CredentialListQuery with its dedicated writer and reads a CredentialListReturn. In
     * debug mode it also logs the request as text, in addition to the two info lines.
     */
    @Override
    public CredentialListReturn credentials_query(String baseurl, CredentialListQuery credentialListQuery) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.credentialQueryWriter.writeValueAsBytes(credentialListQuery);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/credentials_query", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
                // Decodes the request bytes with the platform default charset. The line appears
                // only when the logger's debug level is also enabled, besides the debug flag.
                logger.debug("{}", new String(requestData));
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.credentialListReturnReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Sends a TestCredential with its dedicated writer to /test_otp and reads a GWReturn. Its
     * debug logging matches credentials_query, including the decoded request at debug level.
     */
    @Override
    public GWReturn test_otp(String baseurl, TestCredential testCredential) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.testCredentialWriter.writeValueAsBytes(testCredential);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/test_otp", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
                logger.debug("{}", new String(requestData));
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            return this.gwReturnReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Sends a DecryptReq with the untyped writer to /decrypt and reads a DecryptRet. The scheme
     * guard, the empty-reply check and the wrapping of failures are the same as for the signing
     * calls.
     */
    @Override
    public DecryptRet decrypt(String baseurl, DecryptReq decryptReq) throws IOException {
        if (!baseurl.toUpperCase().startsWith("HTTPS")) {
            URL surl = new URL(baseurl);
            if (this.enforceMode) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            } else if (!surl.getHost().equals("localhost") && !surl.getHost().equals("127.0.0.1")) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            byte[] requestData = this.writer.writeValueAsBytes(decryptReq);
            RestResponse response = this.restClient.sendRawJson(baseurl + "/decrypt", requestData, this.credentials);

            if (this.debug) {
                logger.info("{}", requestData);
                logger.info("{}", response.getResponseData());
            }

            if (response.getResponseData() == null) {
                logger.error("Nessun risposta dal server: " + response.getMessage());
                throw new IOException(response.getMessage());
            }

            // A reply that does not match DecryptRet throws during parsing and reaches the caller
            // wrapped by the catch below, with the parse error as cause.
            return this.decryptRetReader.readValue(response.getResponseData());
        }
        catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    @Override
    public GWReturn changePassword(String weburl, ChangePassword changePassword) throws IOException {
        // not implemented
        return null;
    }
}
