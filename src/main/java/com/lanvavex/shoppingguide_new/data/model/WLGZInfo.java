/*
 * Holds the parsed reply of a logistics tracking query: an integer retcode and a nested RetData
 * with the message, the courier state code and a list of time-stamped events. The fields have
 * getters and no setters, so their values come only from reflective deserialization.
 */
package com.lanvavex.shoppingguide_new.data.model;

import java.util.List;

/**
 * 物流跟踪: retcode 1 and retdata.message "ok" mean success; state is the courier state code and
 * data the tracking events.
 */
public class WLGZInfo {

    /**
     * An int here, unlike the String retcode of the other replies, so success is the number 1.
     */
    private int retcode;
    private RetData retdata;

    public int getRetcode() {
        return retcode;
    }

    public RetData getRetdata() {
        return retdata;
    }

    public static class RetData {
        private String message;
        private String state;
        private List<DataBean> data;

        public String getMessage() {
            return message;
        }

        public String getState() {
            return state;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            private String time;
            private String context;

            public String getTime() {
                return time;
            }

            public String getContext() {
                return context;
            }
        }
    }
}
