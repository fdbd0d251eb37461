package it.ralvanex.signservice;

/**
 * Request of the enable_automatic_signature gateway operation.
 */
public class AutomaticSignatureControl {
}
