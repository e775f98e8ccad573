/*
 * Holds one piece of message content as a mutable bean. It has a numeric content type with
 * optional text, link, local path, format and length, plus a second group of fields for named,
 * sized, progress-tracked content with a checksum and two URLs. Each constructor fills a different
 * subset of fields and leaves the rest at Java defaults (0 or null), so a reader must know which
 * constructor built an instance before trusting a field. Getters and setters read and write the
 * fields directly, with no validation and no derived values.
 */
package com.galrazo.carclub.model;

public class IMContent {

    /**
     * id and imId are set only by the two constructors that take them as their first arguments, or
     * by the setters; every other constructor leaves both at 0.
     */
    private int id;
    private int imId;
    private int contentType;
    private String text;
    private String link;
    private String path;
    private String format;
    /**
     * length and contentSize are separate fields: some constructors fill one, some the other, some
     * both, and no code keeps them equal.
     */
    private long length;

    private String contentName;
    private long contentSize;
    private int progress;
    private String checkSum;
    private String thumUrl;
    private String oriUrl;
    /**
     * Sets contentType, then copies text only when the type is one of -1 through 8. Every case
     * does the same assignment, so for those ten values this acts like a plain assignment; for any
     * other value, e.g. 9, contentType becomes 9 but text stays null.
     */
    public IMContent(int contentType,String text) {
        this.contentType = contentType;
        switch (contentType) {
        case -1:
            this.text = text;
            break;
        case 0:
            this.text = text;
            break;
        case 1:
            this.text = text;
            break;
        case 2:
            this.text = text;
            break;

        case 3:
            this.text = text;
            break;
        case 4:
            this.text = text;
            break;
        case 5:
            this.text = text;
            break;
        case 6:
            this.text = text;
            break;
        case 7:
            this.text = text;
            break;
        case 8:
            this.text = text;
            break;
        }
    }

    /**
     * Fills only name, type, path and size; text, link, format, length, progress and checkSum keep
     * their defaults, so getText returns null and getProgress returns 0.
     */
    public IMContent(String contentName, int contentType, String path, long contentSize) {
        this.contentName = contentName;
        this.contentType = contentType;
        this.path = path;
        this.contentSize = contentSize;
    }

    /**
     * Uses the format/length pair and leaves contentName null and contentSize 0.
     */
    public IMContent(int contentType,String text,String link,String path,String format,long length, int progress, String checkSum) {
        this.contentType = contentType;
        this.text = text;
        this.link = link;
        this.path = path;
        this.format = format;
        this.length = length;
        this.progress = progress;
        this.checkSum = checkSum;
    }

    /**
     * Mirror of the previous form: fills contentSize and contentName, leaving format null and
     * length 0.
     */
    public IMContent(int contentType, String text, String link, String path, long contentSize,
            String contentName, int progress, String checkSum) {
        this.contentType = contentType;
        this.text = text;
        this.link = link;
        this.path = path;
        this.contentSize = contentSize;
        this.contentName = contentName;
        this.progress = progress;
        this.checkSum = checkSum;
    }

    /**
     * Fills both the format/length and name/size groups but not the two URLs or the ids.
     */
    public IMContent(int contentType, String text, String link, String path, String format,
            long length, String contentName, long contentSize, int progress,
            String checkSum) {
        this.contentType = contentType;
        this.text = text;
        this.link = link;
        this.path = path;
        this.format = format;
        this.length = length;
        this.contentName = contentName;
        this.contentSize = contentSize;
        this.progress = progress;
        this.checkSum = checkSum;
    }
    
    /**
     * Same as the previous form plus thumUrl and oriUrl; only id and imId stay at 0.
     */
    public IMContent(int contentType, String text, String link, String path, String format,
            long length, String contentName, long contentSize, int progress,
            String checkSum, String thumUrl, String oriUrl) {
        this.contentType = contentType;
        this.text = text;
        this.link = link;
        this.path = path;
        this.format = format;
        this.length = length;
        this.contentName = contentName;
        this.contentSize = contentSize;
        this.progress = progress;
        this.checkSum = checkSum;
        this.thumUrl = thumUrl;
        this.oriUrl = oriUrl;
    }

    /**
     * Takes both ids but only the first group of content fields; progress stays 0 and checkSum,
     * contentName and both URLs stay null.
     */
    public IMContent(int id, int imId, int contentType, String text, String link,
            String path, String format, long length) {
        this.id = id;
        this.imId = imId;
        this.contentType = contentType;
        this.text = text;
        this.link = link;
        this.path = path;
        this.format = format;
        this.length = length;
    }

/**
 * The only constructor that sets every field.
 */
public IMContent(int id, int imId, int contentType, String text, String link,
            String path, String format, long length, String contentName,
            long contentSize, int progress, String checkSum, String thumUrl, String oriUrl) {
        this.id = id;
        this.imId = imId;
        this.contentType = contentType;
        this.text = text;
        this.link = link;
        this.path = path;
        this.format = format;
        this.length = length;
        this.contentName = contentName;
        this.contentSize = contentSize;
        this.progress = progress;
        this.checkSum = checkSum;
        this.thumUrl = thumUrl;
        this.oriUrl = oriUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getImId() {
        return imId;
    }

    public void setImId(int imId) {
        this.imId = imId;
    }

    public int getContentType() {
        return contentType;
    }

    /**
     * No range check and no effect on text, so changing the type here does not repeat the
     * constructor's switch.
     */
    public void setContentType(int contenType) {
        this.contentType = contenType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Independent of contentSize; setting one does not update the other.
     */
    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public void setThumUrl(String url) {
        this.thumUrl = url;
    }
    public String getThumUrl() {
        return thumUrl;
    }

    public void setOriUrl(String url) {
        this.oriUrl = url;
    }
    public String getOriUrl() {
        return oriUrl;
    }
}
