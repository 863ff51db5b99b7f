/*
 * Serializable holder for a single media info string attached to a uniBss message.
 */
package com.elreno.base.out.bo;

import java.io.Serializable;

/**
 * uniBss报文附件
 */
public class UniBssAttached implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 媒体信息 */
    private String mediaInfo;

    public String getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(String mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
