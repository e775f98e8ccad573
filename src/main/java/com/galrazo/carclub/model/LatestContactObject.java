/*
 * Describes one row of a recent-conversations list: conversation id, display name, kind,
 * timestamp, latest message text, message count, icon URL and a pin value. The TYPE_ constants
 * list the values expected in type, but nothing checks type against them. Both constructors set
 * the same fields except istop, which the seven-argument form leaves at 0.
 */
package com.galrazo.carclub.model;

public class LatestContactObject {
    public static final int TYPE_CONTACTS = 0;// 好友聊天记录
    public static final int TYPE_GROUP = 1;// 群聊天记录
    public static final int TYPE_PA = 2;// 公共账号
    public static final int TYPE_GROUP_NOTIFY = 3;// 群通知
    private String cid;// 会话id
    private String name;// 备注，昵称
    private int type;
    private long time;// 时间
    private String newestText;// 最新消息
    /**
     * Read and written through getChatCount and setChatCount, not a getCount/setCount pair.
     */
    private int count;// 消息条数
    private String userIcon;// 用户头像或者群头像url
    /**
     * Stored as a long rather than a boolean; the class only holds the number, so 0 is simply what
     * the shorter constructor leaves.
     */
    private long istop;//置顶

    public LatestContactObject(String cid, String name, int type, long time,
            String newestText, int count, String userIcon) {
        this.cid = cid;
        this.name = name;
        this.type = type;
        this.time = time;
        this.newestText = newestText;
        this.count = count;
        this.userIcon = userIcon;
    }
    public LatestContactObject(String cid, String name, int type, long time,
            String newestText, int count, String userIcon,long istop) {
        this.cid = cid;
        this.name = name;
        this.type = type;
        this.time = time;
        this.newestText = newestText;
        this.count = count;
        this.userIcon = userIcon;
        this.istop = istop;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getNewestText() {
        return newestText;
    }

    public void setNewestText(String newestText) {
        this.newestText = newestText;
    }

    public int getChatCount() {
        return count;
    }

    public void setChatCount(int chatCount) {
        this.count = chatCount;
    }

    /**
     * Static shortcuts returning constants; only TYPE_CONTACTS and TYPE_GROUP have one, TYPE_PA
     * and TYPE_GROUP_NOTIFY do not.
     */
    public static int getTypeContacts() {
        return TYPE_CONTACTS;
    }

    public static int getTypeGroup() {
        return TYPE_GROUP;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserIcon() {
        return userIcon;
    }
    public long getIstop() {
        return istop;
    }
    public void setIstop(long istop) {
        this.istop = istop;
    }

}
