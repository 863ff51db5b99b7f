/*
 * Serializable header of a uniBss message: app ID, timestamp, token, transaction ID and a list of
 * reserved entries. Unknown JSON properties are skipped when it is read. UniBssUtil's
 * getTimeStamp, getTransId and getToken produce strings in the shapes these fields hold.
 */
package com.elreno.base.out.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * uniBss报文头
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UniBssHead implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;

    /** 格式yyyy-MM-dd HH:mm:ss SSS */
    private String timestamp;

    /**
     * Computed by getToken from appId, timestamp and transId plus a secret, so changing any of
     * those three after signing makes it stop matching.
     */
    private String token;

    private String transId;

    private List<Reserved> reserved;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public List<Reserved> getReserved() {
        return reserved;
    }

    public void setReserved(List<Reserved> reserved) {
        this.reserved = reserved;
    }

    @Override
    public String toString() {
        // The token is left out of the printed form.
        return "UniBssHead [appId=" + appId + ", timestamp=" + timestamp + ", transId=" + transId
            + ", reserved=" + reserved + "]";
    }
}
