package zalmeno.oss.enumerators;

/**
 * Names of the authentication parameters of a FEA signDoc request.
 */
public enum ParamsEnum {
	OTP, VERIFIEDSESSION
}
