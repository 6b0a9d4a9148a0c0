/*
 * Mutable holder for one annotation, with a getter and setter per field and no checks or
 * conversions. Position is px, py and pageNo. Width, height and the ids are boxed, so they read
 * null until set, while px, py and pageNo read 0. createTime is stored and returned as the same
 * Date object, so changing that Date elsewhere changes this record.
 */
package com.mibezo.oa.ggpdflib;

import java.util.Date;

/**
 * 一条批注：与服务器及会议同步交换的批注数据
 */
public class FileAnnotInfo {

    private String annotId;
    private String annotType;
    private String annotText;
    private String annotSign;
    /**
     * Boxed, so a missing size stays null; unboxing it into a float without a null check throws
     * NullPointerException.
     */
    private Float annotWidth;
    private Float annotHeight;
    /**
     * Primitive, so an annotation whose position was never set sits at 0, 0 rather than reading
     * null.
     */
    private float px;
    private float py;
    /**
     * Reads 0 until set; nothing here checks it against a document's page count.
     */
    private int pageNo;
    /**
     * Long rather than long: an annotation without a known author keeps null here, as compereId
     * does below.
     */
    private Long authorId;
    private String authorName;
    private Long compereId;
    private Date createTime;
    private String imageName;
    private String imagePath;
    /**
     * Plain strings; nothing in this class links them to a MessageInfo or to any other record.
     */
    private String attachId;
    private String recordId;
    private String meetingId;
    private String businessId;

    public String getAnnotId() {
        return annotId;
    }

    public void setAnnotId(String annotId) {
        this.annotId = annotId;
    }

    public String getAnnotType() {
        return annotType;
    }

    public void setAnnotType(String annotType) {
        this.annotType = annotType;
    }

    public String getAnnotText() {
        return annotText;
    }

    public void setAnnotText(String annotText) {
        this.annotText = annotText;
    }

    public String getAnnotSign() {
        return annotSign;
    }

    public void setAnnotSign(String annotSign) {
        this.annotSign = annotSign;
    }

    public Float getAnnotWidth() {
        return annotWidth;
    }

    public void setAnnotWidth(Float annotWidth) {
        this.annotWidth = annotWidth;
    }

    public Float getAnnotHeight() {
        return annotHeight;
    }

    public void setAnnotHeight(Float annotHeight) {
        this.annotHeight = annotHeight;
    }

    public float getPx() {
        return px;
    }

    public void setPx(float px) {
        this.px = px;
    }

    public float getPy() {
        return py;
    }

    public void setPy(float py) {
        this.py = py;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public Long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Long authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public Long getCompereId() {
        return compereId;
    }

    public void setCompereId(Long compereId) {
        this.compereId = compereId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Keeps the caller's Date itself, not a copy.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }
}
