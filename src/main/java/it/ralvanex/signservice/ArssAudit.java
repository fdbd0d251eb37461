package it.ralvanex.signservice;

/**
 * Request of the arssaudit gateway operation.
 */
public class ArssAudit {
}
