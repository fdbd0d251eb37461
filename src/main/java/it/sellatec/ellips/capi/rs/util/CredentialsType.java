package it.sellatec.ellips.capi.rs.util;

/**
 * Kind of credential the REST sendCredential call asks the service to send.
 */
public enum CredentialsType {
	SMS, CALL, APP
}
