package it.ralvanex.signservice;

/**
 * Reply of credentials_query.
 */
public class CredentialListReturn extends GWReturn {
}
