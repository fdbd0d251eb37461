package it.ralvanex.signservice;

/**
 * Reply of the gateway to an automatic signature control request.
 */
public class AutomaticSignatureControlReturn extends GWReturn {
}
