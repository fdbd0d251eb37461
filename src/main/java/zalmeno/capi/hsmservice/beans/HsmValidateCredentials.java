/*
 * Credential-validation request carrying only the inherited user and password.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmValidateCredentials 
extends HsmData 
{

}
