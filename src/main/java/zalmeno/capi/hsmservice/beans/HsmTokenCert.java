/*
 * Token-certificates request carrying only the inherited user and password.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmTokenCert 
extends HsmData 
{

}
