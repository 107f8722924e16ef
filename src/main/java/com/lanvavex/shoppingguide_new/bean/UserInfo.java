/*
 * Plain holder for seventeen string fields about an operator, client and department, with no logic
 * beyond direct getters and setters. Every getter returns null until its setter is called, and
 * setters accept any value, including null or empty, without checks.
 */
package com.lanvavex.shoppingguide_new.bean;

public class UserInfo {
    private String ClienCode;
    private String ClientOperaterID;
    private String JobName;
    private String Flag;
    private String DeptName;
    private String ClientName;
    /**
     * OperaterID and ClientOperaterID are separate fields with separate accessors; setting one
     * leaves the other untouched.
     */
    private String OperaterID;
    private String ClientImgUrl;
    /**
     * ClientSecret and ClientKey are stored as plain strings like every other field here, with no
     * special handling in the accessors.
     */
    private String ClientSecret;
    private String OperaterUrl;
    private String ClientKey;
    private String Name;
    private String Tel;
    private String Movephone;
    private String LinkMan;
    private String Job;
    private String DeptCode;

    /**
     * Accessors appear in a different order from the fields; that order has no effect on behavior.
     */
    public String getDeptCode() {
        return DeptCode;
    }

    /**
     * Because the fields start with capitals, the lowercase parameter does not shadow them, so the
     * bare assignment writes the field. Renaming a parameter to exactly match its field would turn
     * this into a self-assignment that leaves the field unchanged.
     */
    public void setDeptCode(String deptCode) {
        DeptCode = deptCode;
    }

    public String getClientKey() {
        return ClientKey;
    }

    public void setClientKey(String clientKey) {
        ClientKey = clientKey;
    }

    public String getOperaterID() {
        return OperaterID;
    }

    public void setOperaterID(String operaterID) {
        OperaterID = operaterID;
    }

    public String getClientName() {
        return ClientName;
    }

    public void setClientName(String clientName) {
        ClientName = clientName;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getTel() {
        return Tel;
    }

    public void setTel(String tel) {
        Tel = tel;
    }

    public String getMovephone() {
        return Movephone;
    }

    public void setMovephone(String movephone) {
        Movephone = movephone;
    }

    public String getLinkMan() {
        return LinkMan;
    }

    public void setLinkMan(String linkMan) {
        LinkMan = linkMan;
    }

    public String getJob() {
        return Job;
    }

    public void setJob(String job) {
        Job = job;
    }

    public String getClientSecret() {
        return ClientSecret;
    }

    public void setClientSecret(String clientSecret) {
        ClientSecret = clientSecret;
    }

    public String getOperaterUrl() {
        return OperaterUrl;
    }

    public void setOperaterUrl(String operaterUrl) {
        OperaterUrl = operaterUrl;
    }

    public String getClientImgUrl() {
        return ClientImgUrl;
    }

    public void setClientImgUrl(String clientImgUrl) {
        ClientImgUrl = clientImgUrl;
    }

    public String getClienCode() {
        return ClienCode;
    }

    public void setClienCode(String clienCode) {
        ClienCode = clienCode;
    }

    public String getClientOperaterID() {
        return ClientOperaterID;
    }

    public void setClientOperaterID(String clientOperaterID) {
        ClientOperaterID = clientOperaterID;
    }

    public String getJobName() {
        return JobName;
    }

    public void setJobName(String jobName) {
        JobName = jobName;
    }

    public String getFlag() {
        return Flag;
    }

    public void setFlag(String flag) {
        Flag = flag;
    }

    public String getDeptName() {
        return DeptName;
    }

    public void setDeptName(String deptName) {
        DeptName = deptName;
    }
}
