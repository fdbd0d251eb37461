package it.ralvanex.signservice;

/**
 * Reply of retrive_credential.
 */
public class RetriveCredentialReturn extends GWReturn {
}
