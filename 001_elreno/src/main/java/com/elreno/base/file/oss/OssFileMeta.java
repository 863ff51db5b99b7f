package com.elreno.base.file.oss;

/**
 * OSS文件信息
 * 
 *
 */
public class OssFileMeta {
    
    /**
     * bucket名称
     */
    private String bucketName;
    
    /**
     * 存储对象
     */
    private String ossFilePath;

    /**
     * @return the bucketName
     */
    public String getBucketName() {
        // Returned exactly as set; nothing here checks or joins it with the path.
        return bucketName;
    }

    /**
     * @param bucketName the bucketName to set
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * @return the ossFilePath
     */
    public String getOssFilePath() {
        return ossFilePath;
    }

    /**
     * @param ossFilePath the ossFilePath to set
     */
    public void setOssFilePath(String ossFilePath) {
        this.ossFilePath = ossFilePath;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Fields are concatenated as they are, so an unset field prints as "null".
        return "OssFileMeta [bucketName=" + bucketName + ", ossFilePath=" + ossFilePath + "]";
    }

}
