// Stand-in for the host platform's image record of a bill in the image system.
package kd.bos.image.pojo;

public class ImageInfo {

    private String billId;
    private String billNo;
    private String billtype;
    private String creator;
    private String orgId;
    private String imageScan;
    private String imageNo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getImageScan() {
        return imageScan;
    }

    public void setImageScan(String imageScan) {
        this.imageScan = imageScan;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
