package zalmeno.enroll.bean;

/**
 * Subject alternative names of a certificate request; it has no members in use.
 */
public class GeneralNames {

}
