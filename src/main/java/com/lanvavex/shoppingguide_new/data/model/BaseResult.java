package com.lanvavex.shoppingguide_new.data.model;

/**
 * Reply of the save and write-off calls: retcode "1" means success, retmsg the message.
 */
public class BaseResult {

    private String retcode;
    private String retmsg;

    public String getRetcode() {
        return retcode;
    }

    public String getRetmsg() {
        return retmsg;
    }
}
