package com.lanvavex.shoppingguide_new.data.model;

/**
 * Reply of the withdrawal password check: retcode "1" means the password matched; otherwise
 * retdata.verificationnum is the number of attempts left.
 */
public class CheckPasswordResult {

    private String retcode;
    private String retmsg;
    private RetdataBean retdata;

    public String getRetcode() {
        return retcode;
    }

    public String getRetmsg() {
        return retmsg;
    }

    public RetdataBean getRetdata() {
        return retdata;
    }

    public static class RetdataBean {
        private int verificationnum;

        public int getVerificationnum() {
            return verificationnum;
        }
    }
}
