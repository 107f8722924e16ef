package com.lanvavex.shoppingguide_new.data.model;

import java.util.List;

/**
 * Reply of the ID card image check: retCode "0" means the image was read, retImgUrl is where the
 * server keeps the image, and the first output's dataValue holds the read fields as a JSON
 * string (ZhengMianBean for the front, BeiMianBean for the back).
 */
public class CheckImageResult {

    private String retCode;
    private String retMsg;
    private String retImgUrl;
    private RetDataBean retData;

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public String getRetImgUrl() {
        return retImgUrl;
    }

    public RetDataBean getRetData() {
        return retData;
    }

    public static class RetDataBean {
        private List<OutputsBean> outputs;

        public List<OutputsBean> getOutputs() {
            return outputs;
        }
    }

    public static class OutputsBean {
        private OutputValueBean outputValue;

        public OutputValueBean getOutputValue() {
            return outputValue;
        }
    }

    public static class OutputValueBean {
        private String dataValue;

        public String getDataValue() {
            return dataValue;
        }
    }

    /**
     * 身份证正面
     */
    public static class ZhengMianBean {
        private String name;
        private String sex;
        private String nationality;
        private String birth;
        private String address;
        private String num;

        public String getName() {
            return name;
        }

        public String getSex() {
            return sex;
        }

        public String getNationality() {
            return nationality;
        }

        public String getBirth() {
            return birth;
        }

        public String getAddress() {
            return address;
        }

        public String getNum() {
            return num;
        }
    }

    /**
     * 身份证背面
     */
    public static class BeiMianBean {
        private String issue;
        private String start_date;
        private String end_date;

        public String getIssue() {
            return issue;
        }

        public String getStart_date() {
            return start_date;
        }

        public String getEnd_date() {
            return end_date;
        }
    }
}
