/*
 * Stand-in for the iAppPDF viewer SDK's annotation record (the real SDK is a licensed renderer that
 * cannot be had here): a plain holder of the fields the project reads and writes.
 */
package com.kinggrid.pdfservice;

public class Annotation {

    private String annotId;
    private String authorName;
    private String annoContent;
    private String unType;
    private String styleName;

    public String getAnnotId() {
        return annotId;
    }

    public void setAnnotId(String annotId) {
        this.annotId = annotId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAnnoContent() {
        return annoContent;
    }

    public void setAnnoContent(String annoContent) {
        this.annoContent = annoContent;
    }

    public String getUnType() {
        return unType;
    }

    public String getStyleName() {
        return styleName;
    }
}
