/*
 * Open-session request that sends only the inherited user and password.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmOpenSession 
extends HsmData 
{

}
