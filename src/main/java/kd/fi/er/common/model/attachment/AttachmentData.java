/*
 * Plain data object for one attachment: every field is public and has a setter but no getter, and
 * the setters only assign, with no checks.
 */
package kd.fi.er.common.model.attachment;

/**
 * 附件面板上的一个附件（上传时的字段）
 */
public class AttachmentData {

    /**
     * createdate, lastModified and size are longs that stay 0 until set, while the string fields
     * stay null until set.
     */
    public String client;
    public long createdate;
    public String entityNum;
    public long lastModified;
    public String name;
    public long size;
    public String status;
    public String type;
    public String uid;
    public String url;

    public void setClient(String client) {
        this.client = client;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
