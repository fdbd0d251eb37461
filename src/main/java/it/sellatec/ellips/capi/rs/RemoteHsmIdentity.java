package it.sellatec.ellips.capi.rs;

/**
 * Holder for HSM login credentials. HsmBeToken requires userid and password to be non-null and
 * never reads delegatedBy.
 */
public class RemoteHsmIdentity {

    private String userid;
    private String password;
    private RemoteHsmIdentity delegatedBy;

    /**
     * @return the userid
     */
    public String getUserid() {
        return userid;
    }

    /**
     * @param userid the userid to set
     */
    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the delegatedBy
     */
    public RemoteHsmIdentity getDelegatedBy() {
        return delegatedBy;
    }

    /**
     * @param delegatedBy the delegatedBy to set
     */
    public void setDelegatedBy(RemoteHsmIdentity delegatedBy) {
        this.delegatedBy = delegatedBy;
    }
}
