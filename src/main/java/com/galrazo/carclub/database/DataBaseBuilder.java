/*
 * Keeps a local SQLite cache of the club app's data: chat messages (IM rows, each with content
 * rows), club activities, car info articles, push notifications, posts and post color attributes.
 * The shared instance wraps a DataBaseOpenHelper. Nearly every public method opens a writable
 * database into the shared db field, runs its insert, update, delete or query, and then closes the
 * helper. The database methods are synchronized, so one call's open/close pair does not interleave
 * with another's on the same instance. Private helpers such as insertIM, insertContent,
 * deleteContent, updateIMIsReadById and getIMByReceiver2 do not open anything; they rely on a
 * caller that already has db open. Content text fields are stored as Base64 of 3DES output, and
 * chat reads fold joined IM/content rows back into messages.
 */
package com.galrazo.carclub.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galrazo.carclub.model.CarInfo;
import com.galrazo.carclub.model.ChatEntity;
import com.galrazo.carclub.model.ClubActive;
import com.galrazo.carclub.model.ClubPost;
import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.model.IMContent;
import com.galrazo.carclub.model.NotifyMessage;
import com.galrazo.carclub.utils.Base64Utils;
import com.galrazo.carclub.utils.DesSecurity;
import com.galrazo.carclub.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * @Title DataBaseBuilder.java
 * @Package com.galrazo.carclub.database
 * @Description 数据缓存
 */
public class DataBaseBuilder {

    /**
     * Built once per DataBaseBuilder; open() asks it for a writable database and close() shuts it,
     * so each public call reopens and closes the database.
     */
    private DataBaseOpenHelper dbOpenHelper;

    /**
     * Filled by the first getInstance call and returned on every later call, so the helper keeps
     * the Context passed on that first call.
     */
    private static DataBaseBuilder dataBaseBuilder;

    /**
     * A builder made directly with this constructor gets its own helper and db field, and its
     * synchronized methods lock a different object from the shared instance.
     */
    public DataBaseBuilder(Context context) {
        dbOpenHelper = new DataBaseOpenHelper(context);
    }

    /**
     * The context argument is used only when no instance exists yet; later calls return the
     * existing one unchanged.
     */
    public static DataBaseBuilder getInstance(Context context) {
        if (dataBaseBuilder == null) {
            dataBaseBuilder = new DataBaseBuilder(context);
        }
        return dataBaseBuilder;
    }

    // ///////////////////////////////////////
    // STATIC PUBLIC PARAMETERS FOR OTHER CLASS
    // //////////////////////////////////////
    public static final String LOGIN_UID = "loginUid";

    /**
     * Values stored in the messagetype column. getAllNotRead2 groups unread rows of this type by
     * sender, rows of G_IM_TYPE by receiver, and rows of P_IM_TYPE by sender again.
     */
    public static final int U_IM_TYPE = 100;
    public static final int G_IM_TYPE = 101;
    public static final int P_IM_TYPE = 102;

    // ///////////////////////////////////////
    // PRIVATE PARAMETER OF IM TABLE
    // ///////////////////////////////////////
    private static final String IM_TABLE = "IM";

    /**
     * getIM2, getIMByUser and getIMByUser2 read the joined IM columns by position (0 id, 1 sender,
     * 2 receiver, 4 creattime, 5 isread, 6 sendtype, 7 isplay), so the IM table's column order
     * must match those indexes.
     */
    private static final String IM_ID = "id";
    private static final String SENDER = "sender";
    private static final String RECEIVER = "receiver";
    /**
     * Besides its own column, creattime is part of the duplicate check in selectIsIMExist and is
     * the lookup key of getIMId.
     */
    private static final String IM_TIME = "creattime";
    private static final String IM_ISREAD = "isread";
    private static final String IM_SENDTYPE = "sendtype";
    private static final String IM_ISPLAY = "isplay";
    private static final String MESSAGE_TYPE = "messagetype";

    // ///////////////////////////////////////
    // PRIVATE PARAMETER OF CONTENT TABLE
    // ///////////////////////////////////////
    private static final String CONTENT_TABLE = "content";

    /**
     * Holds the id of the IM row a content row belongs to. insertContent writes it, deleteContent
     * and the content updates filter on it, and the chat reads left join IM to content on A.id =
     * B.imid.
     */
    private static final String FOREIGN_IM_ID = "imid";
    private static final String CONTENT_TYPE = "contenttype";
    /**
     * text, link, path, contentname, checksum, thumurl and oriurl pass through encrypt on every
     * write and decrypt on every read. contenttype, format, length, contentSize and progress are
     * stored as given.
     */
    private static final String TEXT = "text";
    private static final String LINK = "link";
    private static final String PATH = "path";
    private static final String FORMAT = "format";
    private static final String LENGTH = "length";
    public static final String CONTENT_NAME = "contentname";
    public static final String CONTENT_SIZE = "contentSize";
    public static final String CONTENT_PROGRESS = "progress";
    public static final String CONTENT_CHECKSUM = "checksum";
    public static final String CONTENT_THUMURL = "thumurl";
    public static final String CONTENT_ORIURL = "oriurl";

    // ///////////////////////////////////////
    // PARAMETER OF ACTIVE TABLE
    // ///////////////////////////////////////
    public static final String ACTIVE_TABLE = "active";

    /**
     * updateClubActive, updateClubActiveJoined and isActiveInDB match on this column by appending
     * the number unquoted to the where clause. getLastestClubActiveUid aggregates over it.
     */
    public static final String ACTIVE_GUID = "guid";
    public static final String ACTIVE_TITLE = "title";
    public static final String ACTIVE_DESCRIPTION = "description";
    public static final String ACTIVE_CREATETIME = "createtime";
    public static final String ACTIVE_SIGNUP_STARTTIME = "signstarttime";
    public static final String ACTIVE_SIGNUP_ENDTIME = "signendtime";
    public static final String ACTIVE_ACTIVITY_STARTTIME = "starttime";
    public static final String ACTIVE_ACTIVITY_ENDTIME = "endtime";
    public static final String ACTIVE_CAR_TYPE = "car";
    public static final String ACTIVE_STATUS = "status";
    public static final String ACTIVE_TAGS = "tag";
    /**
     * insertClubActive never writes isread, isjoined, isfavs or shareurl. The first three are set
     * only by the update methods, and getFavsClubActive and getJoinedClubActive filter on isfavs=1
     * and isjoined=1.
     */
    public static final String ACTIVE_ISREAD = "isread";
    public static final String ACTIVE_ISJOINED = "isjoined";
    public static final String ACTIVE_ISFAVS = "isfavs";
    public static final String ACTIVE_JOINED_NUMBER = "joinednumber";
    public static final String ACTIVE_MAX_NUMBER = "maxnumber";
    public static final String ACTIVE_COLLECTED_NUMBER = "collectednumber";
    public static final String ACTIVE_BROWSE_NUMBER = "browsenumber";
    public static final String ACTIVE_SHAREURL = "shareurl";
    public static final String ACTIVE_PIC = "pic";
    /**
     * deleteAllActive and getClubActive filter on top unless the toptype argument is 2.
     */
    public static final String ACTIVE_TOP = "top";

    // ///////////////////////////////////////
    // PARAMETER OF INFO TABLE
    // ///////////////////////////////////////
    public static final String INFO_TABLE = "info";

    /**
     * isInfoInDB looks rows up by uid and getLastestCarInfoUid takes its maximum. updateCarInfo
     * instead matches the row's id column.
     */
    public static final String INFO_UID = "uid";
    public static final String INFO_TITLE = "title";
    public static final String INFO_CREATETIME = "createtime";
    public static final String INFO_DESCRIPTION = "description";
    public static final String INFO_ABSTRACT = "abstracts";
    public static final String INFO_TAGS = "tags";
    public static final String INFO_PICTUREURL = "pictureurl";
    public static final String INFO_BROWSENUM = "browsenum";
    public static final String INFO_TOP = "top";
    public static final String INFO_ISREAD = "isread";

    // ///////////////////////////////////////
    // PARAMETER OF NOTIFY TABLE
    // ///////////////////////////////////////
    public static final String NOTIFY_TABLE = "notify";
    /**
     * deleteNotify matches this id column. The duplicate check in selectIsNotifyExist uses nid
     * together with ts.
     */
    public static final String NOTIFY_ID = "id";
    public static final String NOTIFY_NID = "nid";
    /**
     * getNotify orders its pages by this timestamp, newest first.
     */
    public static final String NOTIFY_TIMESTAMP = "ts";
    public static final String NOTIFY_PAYLOAD_TYPE = "type";
    public static final String NOTIFY_ACTIVE_ID = "aid";
    public static final String NOTIFY_ACTIVE_NAME = "aname";
    public static final String NOTIFY_TITLE = "title";
    public static final String NOTIFY_DESCRIBE = "describe";
    public static final String NOTIFY_PICURL = "picurl";
    public static final String NOTIFY_URL = "url";
    public static final String NOTIFY_TOPIC_TYPE = "msgtype";
    public static final String NOTIFY_ISREAD = "isread";
    public static final String NOTIFY_LOGIN_UID = "loginuid";

    // ///////////////////////////////////////
    // PARAMETER OF POST TABLE
    // ///////////////////////////////////////
    public static final String POST_TABLE = "post";
    public static final String POST_ID = "id";
    /**
     * getClubPost pages on guid with a strict less-than bound, orders by time_created, and joins
     * postattr on guid.
     */
    public static final String POST_GUID = "guid";
    public static final String POST_UID = "uid";
    public static final String POST_NICKNAME = "nickname";
    public static final String POST_AVATAR = "avatar";
    public static final String POST_CREATE_TIME = "time_created";
    public static final String POST_DESCRPTION = "descrption";
    public static final String POST_COMMENT_COUNT = "comment_count";
    public static final String POST_RECOMMEND_COUNT = "recommend_count";
    public static final String POST_AUDIO = "audio";
    public static final String POST_AUDIO_LEN = "audio_len";
    public static final String POST_PIC = "pic";
    public static final String POST_PIC_SMALL = "pic_small";
    public static final String POST_PIC_MEDIUM = "pic_medium";
    /**
     * insertClubPost fills the color column from the post's getAttrid value.
     */
    public static final String POST_SHARE = "sharelink";
    public static final String POST_COLOR = "color";
    public static final String POST_ISREAD = "isread";

    // ///////////////////////////////////////
    // PARAMETER OF POST ATTR TABLE
    // ///////////////////////////////////////
    public static final String POSTATTR_TABLE = "postattr";
    /**
     * Post attributes are keyed by guid. insertPostattr writes only that column, and shrinkColorDB
     * trims the table by descending guid.
     */
    public static final String POSTATTR_ID = "id";
    public static final String POSTATTR_GUID = "guid";
    public static final String POSTATTR_MARGINL = "marginleft";
    public static final String POSTATTR_MARGINR = "marginright";

    /**
     * Set by open() and used only between an open() and the matching close() inside one call.
     * After close() it still refers to the database the helper has closed.
     */
    private SQLiteDatabase db;

    /**
     * Any failure to get the writable database propagates out of the calling public method as an
     * SQLException, before any statement runs.
     */
    private synchronized void open() throws SQLException {
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the database held in db, so each public method must call open()
     * again before using db.
     */
    private synchronized void close() {
        dbOpenHelper.close();
    }

    // //////////////////////////////////////////////////
    // ///////////// INSERT METHOD ////////////////
    // //////////////////////////////////////////////////
    /**
     * 向IM表插入消息。
     * 
     * @param sender
     * @param receiver
     * @param loginUid
     * @param creattime
     * @param isread
     * @param sendtype
     * @param isPlay
     * @param messagetype
     * @return
     */
    private synchronized long insertIM(String sender, String receiver,
            String loginUid, long creattime, int isread, int sendtype,
            int isPlay, int messagetype) {
        // Needs db already open; only saveIMToDatabase calls it. The value returned is
        // SQLiteDatabase.insert's new row id, or -1 when the insert fails.
        ContentValues initialValues = new ContentValues();
        initialValues.put(SENDER, sender);
        initialValues.put(RECEIVER, receiver);
        initialValues.put(LOGIN_UID, loginUid);
        initialValues.put(IM_TIME, creattime);
        initialValues.put(IM_ISREAD, isread);
        initialValues.put(IM_SENDTYPE, sendtype);
        initialValues.put(IM_ISPLAY, isPlay);
        initialValues.put(MESSAGE_TYPE, messagetype);

        return db.insert(IM_TABLE, null, initialValues);
    }

    /**
     * 插入IM消息content
     * 
     * @param imid
     * @param content
     * @return
     */
    private synchronized long insertContent(int imid, IMContent content) {
        // Needs db already open. The seven string fields go through encrypt, so a null or empty
        // field is stored as an empty string rather than NULL.
        ContentValues initialValues = new ContentValues();
        // 表外键关联
        initialValues.put(FOREIGN_IM_ID, imid);
        // 内容格式，内容，文件格式，文件名，文件大小
        initialValues.put(CONTENT_TYPE, content.getContentType());
        initialValues.put(TEXT, encrypt(content.getText()));
        initialValues.put(LINK, encrypt(content.getLink()));
        initialValues.put(PATH, encrypt(content.getPath()));
        initialValues.put(FORMAT, content.getFormat());
        initialValues.put(LENGTH, content.getLength());
        initialValues.put(CONTENT_NAME, encrypt(content.getContentName()));
        initialValues.put(CONTENT_SIZE, content.getContentSize());
        initialValues.put(CONTENT_PROGRESS, content.getProgress());
        initialValues.put(CONTENT_CHECKSUM, encrypt(content.getCheckSum()));
        initialValues.put(CONTENT_THUMURL, encrypt(content.getThumUrl()));
        initialValues.put(CONTENT_ORIURL, encrypt(content.getOriUrl()));

        return db.insert(CONTENT_TABLE, null, initialValues);
    }

    /**
     * 将IM消息及其所有content存入数据库，返回IM的id
     * 
     * @param im
     * @param loginUid
     * @return
     */
    public synchronized long saveIMToDatabase(IM im, String loginUid) {
        // Opens first because insertIM and insertContent write through db without opening it
        // themselves.
        open();
        // With a null im nothing is inserted and 0 is returned.
        long id = 0;
        if (im != null) {
            // The read and played flags become integers through IM.booleanToInt before they are
            // stored.
            id = insertIM(im.getSender(), im.getReceiver(), loginUid,
                    im.getCreattime(), IM.booleanToInt(im.isIsread()),
                    im.getSendtype(), IM.booleanToInt(im.isPlay()),
                    im.getMessagetype());
            // Each content row is tagged with the IM's new row id, narrowed to int. If insertIM
            // returned -1, the contents are written with imid -1.
            List<IMContent> contents = im.getContent();
            if (contents != null) {
                for (int i = 0; i < contents.size(); i++) {
                    insertContent((int) id, contents.get(i));
                }
            }
            close();
        }
        return id;
    }

    /**
     * 插入Active信息
     * 
     * @param clubactive
     * @return
     */
    public synchronized long insertClubActive(ClubActive clubactive) {
        // The activity's fields are copied column by column. The row id that insert returns, or -1
        // on failure, is passed back after close().
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(ACTIVE_GUID, clubactive.getGuid());
        initialValues.put(ACTIVE_TITLE, clubactive.getTitle());
        initialValues.put(ACTIVE_DESCRIPTION, clubactive.getDescription());
        initialValues.put(ACTIVE_CREATETIME, clubactive.getCreate_time());
        initialValues.put(ACTIVE_SIGNUP_STARTTIME,
                clubactive.getSignup_start_time());
        initialValues.put(ACTIVE_SIGNUP_ENDTIME,
                clubactive.getSignup_end_time());
        initialValues.put(ACTIVE_ACTIVITY_STARTTIME,
                clubactive.getActivity_start_time());
        initialValues.put(ACTIVE_ACTIVITY_ENDTIME,
                clubactive.getActivity_end_time());
        initialValues.put(ACTIVE_CAR_TYPE, clubactive.getCar_type());
        initialValues.put(ACTIVE_STATUS, clubactive.getStatus());
        initialValues.put(ACTIVE_TAGS, clubactive.getTags());
        initialValues.put(ACTIVE_JOINED_NUMBER, clubactive.getJoined_number());
        initialValues.put(ACTIVE_MAX_NUMBER, clubactive.getMax_number());
        initialValues.put(ACTIVE_COLLECTED_NUMBER,
                clubactive.getCollected_number());
        initialValues.put(ACTIVE_BROWSE_NUMBER, clubactive.getBrowse_number());
        initialValues.put(ACTIVE_TOP, clubactive.getTop());
        initialValues.put(ACTIVE_PIC, clubactive.getPic());

        long id = db.insert(ACTIVE_TABLE, null, initialValues);
        close();
        return id;
    }

    /**
     * 按guid更新Active的已读、已参加、已收藏状态
     */
    public synchronized boolean updateClubActive(ClubActive clubactive) {
        // Only the three state flags are rewritten. The row is found by the guid value appended to
        // the where clause, and the result is true when at least one row changed.
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(ACTIVE_ISREAD, clubactive.getIsread());
        initialValues.put(ACTIVE_ISJOINED, clubactive.getIsjoined());
        initialValues.put(ACTIVE_ISFAVS, clubactive.getIsfavs());

        boolean res = false;
        res = db.update(ACTIVE_TABLE, initialValues,
                ACTIVE_GUID + " = " + clubactive.getGuid(), null) > 0;
        close();
        return res;
    }

    /**
     * A null where clause updates every activity row. The result is true whenever the table holds
     * at least one row.
     */
    public synchronized boolean updateClubActiveNotJoined() {
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(ACTIVE_ISJOINED, 0);

        boolean res = false;
        res = db.update(ACTIVE_TABLE, initialValues, null, null) > 0;
        close();
        return res;
    }

    /**
     * The id argument is compared with the guid column, not with the table's row id.
     */
    public synchronized boolean updateClubActiveJoined(int id) {
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(ACTIVE_ISJOINED, 1);

        boolean res = false;
        res = db.update(ACTIVE_TABLE, initialValues, ACTIVE_GUID + "=" + id,
                null) > 0;
        close();
        return res;
    }

    /**
     * 插入CarInfo信息
     * 
     * @param carinfo
     * @return
     */
    public synchronized long insertCarInfo(CarInfo carinfo) {
        // The new row id, or -1 on failure, is returned after the helper is closed.
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(INFO_UID, carinfo.getUid());
        initialValues.put(INFO_TITLE, carinfo.getTitle());
        initialValues.put(INFO_CREATETIME, carinfo.getCreatetime());
        initialValues.put(INFO_DESCRIPTION, carinfo.getDescription());
        initialValues.put(INFO_ABSTRACT, carinfo.getAbstracts());
        initialValues.put(INFO_TAGS, carinfo.getTags());
        initialValues.put(INFO_PICTUREURL, carinfo.getPictureurl());
        initialValues.put(INFO_BROWSENUM, carinfo.getBrowsenum());
        initialValues.put(INFO_TOP, carinfo.getTop());
        initialValues.put(INFO_ISREAD, carinfo.getIsread());

        long id = db.insert(INFO_TABLE, null, initialValues);
        close();

        return id;
    }

    /**
     * 针对一条info更新
     */
    public synchronized boolean updateCarInfo(CarInfo carinfo) {
        // Only isread and browsenum are written back. The row is matched on its own id column
        // (carinfo.getId()), not on uid.
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(INFO_ISREAD, carinfo.getIsread());
        initialValues.put(INFO_BROWSENUM, carinfo.getBrowsenum());

        boolean res = false;
        res = db.update(INFO_TABLE, initialValues, "id=" + carinfo.getId(),
                null) > 0;
        close();
        return res;
    }

    // //////////////////////////////////////////////////
    // ///////////// UPDATE METHOD ////////////////
    // //////////////////////////////////////////////////
    /**
     * 由id对IM表进行更新。
     * 
     * @param id
     * @param sender
     * @param receiver
     * @param loginUid
     * @param creattime
     * @param isread
     * @return
     */
    public synchronized boolean updateIM(int id, String sender,
            String receiver, String loginUid, String creattime, String isread) {
        // Rewrites sender, receiver, login uid, time and read flag for the row with this id;
        // sendtype, isplay and messagetype keep their stored values. Putting IM_ID sets the key to
        // the same id it is matched on.
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(IM_ID, id);
        initialValues.put(SENDER, sender);
        initialValues.put(RECEIVER, receiver);
        initialValues.put(LOGIN_UID, loginUid);
        initialValues.put(IM_TIME, creattime);
        initialValues.put(IM_ISREAD, isread);

        boolean res = false;
        res = db.update(IM_TABLE, initialValues, IM_ID + "=" + id, null) > 0;
        close();
        return res;
    }

    /**
     * 更新所有State为送出状态的IM状态
     * */
    public synchronized boolean updateAllIMSendType(int sendType) {
        // Only rows whose sendtype is currently 2 change. For example, calling this with 3 turns
        // every 2 into 3 and leaves rows holding other values alone.
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(IM_SENDTYPE, sendType);

        boolean res = false;
        res = db.update(IM_TABLE, initialValues, IM_SENDTYPE + "=2", null) > 0;
        close();
        return res;
    }

    /**
     * Sets the send type of a single IM row, matched by its id.
     */
    public synchronized boolean updateIMSendType(long id, int sendType) {
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(IM_SENDTYPE, sendType);

        boolean res = false;
        res = db.update(IM_TABLE, initialValues, IM_ID + "=" + id, null) > 0;

        close();
        return res;
    }

    /**
     * 该id的消息是否已读。
     * 
     * @param id
     * @param isread
     * @return
     */
    private synchronized boolean updateIMIsReadById(long id, boolean isread) {
        // Needs db already open; the only caller is getIM2 while it is reading a page of messages.
        ContentValues initialValues = new ContentValues();
        initialValues.put(IM_ISREAD, IM.booleanToInt(isread));

        return db.update(IM_TABLE, initialValues, IM_ID + "=" + id, null) > 0;
    }

    /**
     * 设置IM语音为已播放
     * 
     * @param id
     * @param isPlay
     * @return
     */
    public synchronized boolean updateIMIsPlayById(long id, int isPlay) {
        // The isPlay value is stored as given, with no boolean conversion.
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(IM_ISPLAY, isPlay);

        boolean res = false;
        res = db.update(IM_TABLE, initialValues, IM_ID + "=" + id, null) > 0;
        close();
        return res;
    }

    /**
     * 将一个Instation的所有未读消息变成已读。
     * 
     * @param sender
     * @param loginUser
     * @param isread
     * @return
     */
    public synchronized boolean updateIMIsReadByUid(String sender,
            String loginUser, boolean isread) {
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(IM_ISREAD, IM.booleanToInt(isread));

        // loginUser is bound twice, once for the login uid and once for the receiver. Only
        // messages that sender sent directly to the logged-in user are changed.
        String whereClause = LOGIN_UID + " = ? AND " + RECEIVER + " = ? AND "
                + SENDER + " = ?";
        String[] whereArgs = new String[] { loginUser, loginUser, sender };

        boolean res = false;
        res = db.update(IM_TABLE, initialValues, whereClause, whereArgs) > 0;
        close();
        return res;
    }

    /**
     * 将当前登录用户所有和receiver联系人收到的未读消息都置为已读。
     * 
     * @param loginUser
     * @param receiverid
     * @param isread
     * @return
     */
    public synchronized boolean updateIMIsRead(String loginUser,
            String receiverid, boolean isread) {
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(IM_ISREAD, IM.booleanToInt(isread));

        // Unlike updateIMIsReadByUid, there is no sender filter. Every row of this login whose
        // receiver is receiverid changes, whoever sent it.
        String whereClause = LOGIN_UID + " = ? AND " + RECEIVER + " = ?";
        String[] whereArgs = new String[] { loginUser, receiverid };

        boolean res = false;
        res = db.update(IM_TABLE, initialValues, whereClause, whereArgs) > 0;
        close();
        return res;
    }

    /**
     * Progress is always written. The checksum and path are written, encrypted, only when
     * non-null, so passing null keeps the stored value. Every content row of the IM is changed,
     * because the match is on imid.
     */
    public synchronized boolean updateIMContentById(int imId, int progress, String checkSum,
            String filePath) {
        boolean res = false;
        open();
        ContentValues values = new ContentValues();
        values.put(CONTENT_PROGRESS, progress);
        if (checkSum != null) {
            values.put(CONTENT_CHECKSUM, DataBaseBuilder.this
                    .encrypt(checkSum));
        }
        if (filePath != null) {
            values.put(PATH, DataBaseBuilder.this.encrypt(filePath));
        }
        String clauses = FOREIGN_IM_ID + " = ?";
        // The IM id is bound as a string argument rather than appended to the clause.
        String[] clausesArgs = { imId + "" };

        res = db.update(CONTENT_TABLE, values, clauses, clausesArgs) > 0;
        close();
        return res;
    }

    /**
     * 更新指定IM的某类content的文本地址，并清空本地路径
     * 
     * @param did
     * @param contenttype
     * @param picurl
     * @return
     */
    public synchronized boolean updateContentURL(long did, int contenttype,
            String picurl) {
        // The encrypted URL goes into the text column, and the path is set to an empty string,
        // which decrypt reads back as an empty string. Only content rows of this IM with the given
        // contenttype are touched.
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(TEXT, encrypt(picurl));
        initialValues.put(PATH, "");

        boolean res = false;
        res = db.update(CONTENT_TABLE, initialValues, FOREIGN_IM_ID + "="
                + did + " AND " + CONTENT_TYPE + "=" + contenttype, null) > 0;
        close();
        LogUtils.e("updateContentURL_res", res + "");
        return res;
    }

    /**
     * 更新指定IM的某类content的链接、缩略图地址和原图地址
     * 
     * @param did
     * @param contenttype
     * @param link
     * @param thumUrl
     * @param oriUrl
     * @return
     */
    public synchronized boolean updateContentURL(long did, int contenttype,
            String link, String thumUrl, String oriUrl) {
        // A null link, thumUrl or oriUrl is stored as an empty string because encrypt maps null to
        // "". Calling this therefore also clears any of those three that the caller leaves null.
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(LINK, encrypt(link));
        initialValues.put(CONTENT_THUMURL, encrypt(thumUrl));
        initialValues.put(CONTENT_ORIURL, encrypt(oriUrl));

        boolean res = false;
        res = db.update(CONTENT_TABLE, initialValues, FOREIGN_IM_ID + "="
                + did + " AND " + CONTENT_TYPE + "=" + contenttype, null) > 0;
        close();
        return res;
    }

    // //////////////////////////////////////////////////
    // ////////////// DELETE METHOD ///////////////
    // //////////////////////////////////////////////////
    /**
     * 由id对IM表进行刪除。
     * 
     * @param id
     * @return
     */
    public synchronized boolean deleteIM(long id) {
        // The IM's content rows are removed first, through the same open db. The result reflects
        // only whether the IM row itself was deleted.
        open();
        deleteContent(id);
        boolean res = db.delete(IM_TABLE, IM_ID + "=" + id, null) > 0;
        close();
        return res;
    }

    /**
     * 刪除receiver_id为某个id的所有消息及内容。
     * 
     * @param receiver_id
     * @return
     */
    public synchronized boolean deleteAllIMByReceiverId(String receiver_id) {
        open();
        // The same clause and arguments are used for the query and for the final delete, so the
        // content cleanup and the IM delete cover the same rows.
        String account = RECEIVER + "=?";
        String[] args = { receiver_id };
        Cursor cur = null;

        if (receiver_id != null) {
            cur = db.query(IM_TABLE, null, account, args, null, null, null);
        }

        // Column 0 of each matched IM row is taken as its id and used to delete that IM's content
        // rows before the IM rows go.
        while (cur.moveToNext()) {
            // 该IM中子对象Content
            deleteContent(cur.getLong(0));

        }
        cur.close();

        boolean res = db.delete(IM_TABLE, account, args) > 0;
        close();
        return res;
    }

    /**
     * 由imid对Content表进行刪除。
     * 
     * @param imid
     * @return
     */
    private synchronized boolean deleteContent(long imid) {
        // Needs db already open. It removes every content row tagged with this imid and reports
        // whether any existed.
        return db.delete(CONTENT_TABLE, FOREIGN_IM_ID + "=" + imid, null) > 0;
    }

    // ////////////////////////////////////////////////
    // ////////////// SELECT METHOD /////////////
    // ////////////////////////////////////////////////
    /**
     * 查询该消息是否已经存在
     * 
     * @param im
     * @return
     */
    public synchronized boolean selectIsIMExist(IM im) {
        // A message counts as already stored when a row has the same sender, receiver, creattime
        // and messagetype. The numeric fields are bound as strings.
        open();
        // Because of the left join, an IM with several content rows yields several rows, but only
        // whether the count is above zero matters here.
        String table = IM_TABLE + " as A left join " + CONTENT_TABLE
                + " as B on A.id=B." + FOREIGN_IM_ID;
        String whereClause = SENDER + " = ? AND " + RECEIVER + " = ? AND "
                + IM_TIME + " = ? AND " + MESSAGE_TYPE + " = ?";
        String[] whereAruge = new String[] { im.getSender(), im.getReceiver(),
                im.getCreattime() + "", im.getMessagetype() + "" };
        Cursor cur = db.query(table, new String[] { "A." + IM_ID }, whereClause,
                whereAruge, null, null, null);

        // Both return paths close the cursor and the helper before leaving.
        if (cur != null) {
            if (cur.getCount() > 0) {
                LogUtils.w("select IM", "exists");
                cur.close();
                close();
                return true;
            }
            cur.close();
        }
        close();

        return false;
    }

    /**
     * 获取当前用户所有的未读消息的数量 异步通知要研究一下
     * 
     * @param loginUid
     * @return
     */
    public synchronized int getAllNotRead(String loginUid) {
        // Counts unread IM rows, not conversations, for this login. getAllNotRead2 returns this
        // count together with a conversation count.
        open();
        int num = 0;

        String whereClause = LOGIN_UID + " = ? AND " + IM_ISREAD + " = "
                + IM.booleanToInt(false);
        String[] whereArgs = new String[] { loginUid };
        Cursor cur = db.query(IM_TABLE, new String[] { IM_ID }, whereClause,
                whereArgs, null, null, null);

        if (cur != null) {
            num = cur.getCount();
            close();
        }
        return num;
    }

    /**
     * 获取当前用户所有会话列表的未读消息 异步通知要研究一下
     * 
     * @param receiver_type
     * @param loginUid
     * @return
     */
    public synchronized int[] getAllNotRead2(String receiver_type,
            String loginUid) {
        // numb[0] receives the conversation figure and numb[1] the number of unread rows.
        int numb[] = new int[2];
        // dialognum starts at 1, so with any unread rows numb[0] is one more than the number of
        // distinct conversation keys that differ from receiver_type.
        int dialognum = 1, count = 0;
        String sender = "", receiver = "", publicAccount = "";

        open();

        String whereClause = LOGIN_UID + " = ? AND " + IM_ISREAD + " = "
                + IM.booleanToInt(false);
        String[] whereArgs = new String[] { loginUid };
        // Sorted so that each conversation's rows come together and count once.
        Cursor cur = db.query(IM_TABLE, new String[] { IM_ID, SENDER,
                RECEIVER, MESSAGE_TYPE }, whereClause, whereArgs, null, null,
                MESSAGE_TYPE + ", " + SENDER + ", " + RECEIVER);

        if (cur != null) {
            count = cur.getCount();
            while (cur.moveToNext()) {
                // Single-chat rows are keyed by sender. A new sender adds one unless it equals
                // receiver_type, and a repeated sender is skipped. For unread senders a, a, b with
                // receiver_type "b", dialognum becomes 2 and the result is {2, 3}.
                if (cur.getInt(3) == U_IM_TYPE) {
                    String temph = cur.getString(1);
                    if (!sender.equals(temph)) {
                        sender = temph;
                        if (!temph.equals(receiver_type)) {
                            dialognum++;
                        }
                    } else {
                        continue;
                    }
                } else if (cur.getInt(3) == G_IM_TYPE) {
                    String tempr = cur.getString(2);// 群聊的消息id
                    if (!receiver.equals(tempr)) {
                        receiver = tempr;
                        if (!tempr.equals(receiver_type)) {
                            dialognum++;
                        }
                    } else {
                        continue;
                    }
                } else if (cur.getInt(3) == P_IM_TYPE) {
                    String tempp = cur.getString(1);// 公众账号
                    if (!publicAccount.equals(tempp)) {
                        publicAccount = tempp;
                        if (!tempp.equals(receiver_type)) {
                            dialognum++;
                        }
                    } else {
                        continue;
                    }
                }

            }
        }
        close();
        // With no unread rows both slots are 0, even though dialognum starts at 1.
        numb[0] = count > 0 ? dialognum : 0;
        numb[1] = count;
        return numb;
    }

    /**
     * 获取当前登录用户与某个receiver之间的未读消息的数量
     * 
     * @param loginUser
     * @param receiver
     * @return
     */
    public synchronized int getFriendNotRead(String loginUser, String receiver) {
        // When either argument is null, the database is never opened and 0 is returned.
        int num = 0;

        if (loginUser != null && receiver != null) {
            open();
            // Counts every unread row of this login whose receiver matches, whatever the sender.
            String whereClause = LOGIN_UID + " = ? AND " + RECEIVER + " = ? AND "
                    + IM_ISREAD + " = " + IM.booleanToInt(false);
            String[] whereArgs = new String[] { loginUser, receiver };
            Cursor cur = db.query(IM_TABLE, null, whereClause, whereArgs,
                    null, null, null);
            if (cur != null) {
                num = cur.getCount();
                cur.close();
            }
            close();
        }
        return num;
    }

    /**
     * 获取某个联系人的发给当前收件人的未读条数
     * 
     * @param loginUid
     * @param sender
     * @param receiver
     */
    public synchronized int getFriendNotRead(String loginUid,
            String sender, String receiver) {
        int num = 0;

        // Any null argument returns 0 without opening the database. Otherwise rows must match the
        // login, sender and receiver and be unread.
        if (loginUid != null && sender != null && receiver != null) {
            open();
            String whereClause = LOGIN_UID + " = ? AND " + SENDER + " = ? AND "
                    + RECEIVER + " = ? AND " + IM_ISREAD + " = "
                    + IM.booleanToInt(false);
            String[] whereArgs = new String[] { loginUid, sender, receiver };
            Cursor cur = db.query(IM_TABLE, null, whereClause, whereArgs,
                    null, null, null);
            if (cur != null) {
                num = cur.getCount();
                cur.close();
            }
            close();
        }
        return num;
    }

    // 方法2
    public synchronized List<ChatEntity> getIM2(String receiver, String loginUid,
            int beginnum, int pagesize) {
        // Rebuilds chat messages from one page of joined rows. The page limit counts joined rows,
        // so an IM with three content rows takes three of the pagesize slots.
        open();
        ArrayList<ChatEntity> chats = new ArrayList<ChatEntity>();
        Cursor cur = getIMByReceiver2(receiver, loginUid, beginnum, pagesize);
        if (cur != null) {
            boolean isinlauncher = isInLauncher();

            int id;
            IM newim = null;
            List<IMContent> content = null;
            while (cur.moveToNext()) {
                id = cur.getInt(0);
                // Rows of one IM are adjacent because the query orders by id. A different id
                // finishes the message being built: it is converted to a ChatEntity and added, and
                // a new IM is started.
                if (newim == null || id != newim.getId()) {
                    if (newim != null) {
                        ChatEntity chatEntity = ChatEntity
                                .IMToChatEnitity(newim, loginUid);
                        chats.add(chatEntity);
                        // A finished message is marked read only when it is not played and
                        // isInLauncher is true. The marking goes through the private updater that
                        // uses the already-open db.
                        if (!newim.isPlay() && isinlauncher) {
                            updateIMIsReadById(newim.getId(), true);
                        }
                    }
                    // 获取新的IM对象
                    newim = new IM(id, cur.getString(1), cur.getString(2),
                            cur.getLong(4), IM.intToBoolean(cur.getInt(5)),
                            cur.getInt(6), IM.intToBoolean(cur.getInt(7)));

                    // 获取新的List<IMContent>
                    content = new ArrayList<IMContent>();
                    // Positions 12, 13, 14, 17, 20, 21 and 22 go through decrypt, matching the
                    // seven fields insertContent encrypts. The other content positions are read as
                    // stored.
                    content.add(new IMContent(cur.getInt(9), cur.getInt(10), cur
                            .getInt(11), decrypt(cur.getString(12)),
                            decrypt(cur.getString(13)), decrypt(cur.getString(14)),
                            cur.getString(15), cur.getLong(16),
                            decrypt(cur.getString(17)), cur.getLong(18),
                            cur.getInt(19), decrypt(cur.getString(20)),
                            decrypt(cur.getString(21)), decrypt(cur.getString(22))));
                    newim.setContent(content);

                } else {
                    if (content == null) {
                        content = new ArrayList<IMContent>();
                    }
                    // A further row with the same id adds another content item to the list already
                    // attached to the current IM.
                    content.add(new IMContent(cur.getInt(9), cur.getInt(10), cur
                            .getInt(11), decrypt(cur.getString(12)),
                            decrypt(cur.getString(13)), decrypt(cur.getString(14)),
                            cur.getString(15), cur.getLong(16),
                            decrypt(cur.getString(17)), cur.getLong(18),
                            cur.getInt(19), decrypt(cur.getString(20)),
                            decrypt(cur.getString(21)), decrypt(cur.getString(22))));
                }
            }
            // The last IM built in the loop is never followed by a new id, so it is converted and
            // added here.
            if (newim != null) {
                ChatEntity chatEntity = ChatEntity.IMToChatEnitity(newim,
                        loginUid);
                chats.add(chatEntity);
                if (!newim.isPlay() && isinlauncher) {
                    updateIMIsReadById(newim.getId(), true);
                }
            }
            if (chats.size() > 0) {
                chats.trimToSize();
            }
            cur.close();
        }
        close();

        return chats;
    }

    /**
     * Returns false on every call, so the read-marking branches in getIM2 are not taken.
     */
    private boolean isInLauncher() {
        return false;
    }

    /**
     * 输入发送者Id和接受者Id,获取一条IM
     */
    public synchronized IM getIMByUser(String receiver, String loginUid, int beginnum,
            int pagesize) {
        // Returns only the first joined row of the requested page: the IM with the highest id
        // after skipping beginnum rows, with just that row's content item. The result is null when
        // there are no rows or either id is null.
        open();
        Cursor cur = getIMByReceiver2(receiver, loginUid, beginnum, pagesize);
        IM newim = null;

        if (cur != null) {
            isInLauncher();

            int id = 0;
            if (cur.moveToFirst()) {
                id = cur.getInt(0);
                if (newim == null || id != newim.getId()) {

                    // 获取新的IM对象
                    newim = new IM(id, cur.getString(1), cur.getString(2),
                            cur.getLong(4), IM.intToBoolean(cur.getInt(5)),
                            cur.getInt(6), IM.intToBoolean(cur.getInt(7)));

                    // 获取新的List<IMContent>
                    List<IMContent> content = new ArrayList<IMContent>();
                    content.add(new IMContent(cur.getInt(9), cur.getInt(10), cur
                            .getInt(11), decrypt(cur.getString(12)),
                            decrypt(cur.getString(13)), decrypt(cur.getString(14)),
                            cur.getString(15), cur.getLong(16),
                            decrypt(cur.getString(17)), cur.getLong(18),
                            cur.getInt(19), decrypt(cur.getString(20)),
                            decrypt(cur.getString(21)), decrypt(cur.getString(22))));
                    newim.setContent(content);
                }

            }

        }
        close();

        return newim;
    }

    /**
     * 输入发送者Id和接受者Id,通知条目的显示内容
     */
    public synchronized IM getIMByUser2(String receiver, String loginUid, int beginnum,
            int pagesize) {
        // Same as getIMByUser, except the content text at position 12 is not decrypted and an
        // empty string is used in its place. The other fields are still decrypted.
        open();
        Cursor cur = getIMByReceiver2(receiver, loginUid, beginnum, pagesize);
        IM newim = null;

        if (cur != null) {
            isInLauncher();

            int id = 0;
            if (cur.moveToFirst()) {
                id = cur.getInt(0);
                if (newim == null || id != newim.getId()) {

                    // 获取新的IM对象
                    newim = new IM(id, cur.getString(1), cur.getString(2),
                            cur.getLong(4), IM.intToBoolean(cur.getInt(5)),
                            cur.getInt(6), IM.intToBoolean(cur.getInt(7)));

                    // 获取新的List<IMContent>
                    List<IMContent> content = new ArrayList<IMContent>();
                    content.add(new IMContent(cur.getInt(9),
                            cur.getInt(10), cur.getInt(11), "",
                            decrypt(cur.getString(13)), decrypt(cur.getString(14)),
                            cur.getString(15), cur.getLong(16),
                            decrypt(cur.getString(17)), cur.getLong(18),
                            cur.getInt(19), decrypt(cur.getString(20)),
                            decrypt(cur.getString(21)), decrypt(cur.getString(22))));
                    newim.setContent(content);
                }

            }

        }
        close();

        return newim;
    }

    /**
     * 根据Instation获取与指定用户的聊天记录。
     * 
     * @param receiver_id
     * @param loginUid
     * @return
     */
    private synchronized Cursor getIMByReceiver2(String receiver_id,
            String loginUid, int beginnum, int pagesize)
            throws SQLException {
        // Needs db already open, and the caller closes the returned cursor. When either argument
        // is null no query runs and null is returned.
        Cursor cur = null;
        if (receiver_id != null && loginUid != null) {
            String table = IM_TABLE + " as A left join " + CONTENT_TABLE
                    + " as B on A.id=B." + FOREIGN_IM_ID;
            // Matches both directions of a conversation for this login: messages from receiver_id
            // to the user and from the user to receiver_id.
            String whereClause = LOGIN_UID + " = ? AND ((" + SENDER
                    + " = ? AND " + RECEIVER + " = ?) OR (" + SENDER
                    + " = ? AND " + RECEIVER + " = ?))";
            String[] whereArgs = new String[] { loginUid, receiver_id,
                    loginUid, loginUid, receiver_id };

            // The limit string is SQLite's offset,count form. For example, beginnum 20 and
            // pagesize 10 skip 20 joined rows, newest id first, and return the next 10.
            cur = db.query(table, null, whereClause, whereArgs, null, null,
                    IM_ID + " desc", beginnum + "," + pagesize);
        }
        return cur;
    }

    /**
     * 通过creattime获取IM的id
     * 
     * @param creattime
     * @return
     */
    public synchronized int getIMId(long creattime) {
        // Returns -1 when no IM has this creattime. When several do, the loop keeps the id of the
        // last row the cursor yields.
        open();
        int id = -1;
        String whereClause = IM_TIME + " = " + creattime + "";
        Cursor cur = db.query(true, IM_TABLE, new String[] { IM_ID },
                whereClause, null, null, null, null, null);

        if (cur != null) {
            while (cur.moveToNext()) {
                id = cur.getInt(0);
            }
            cur.close();
        }
        close();
        return id;
    }

    /**
     * A null or empty value returns "" without encrypting. Otherwise the UTF-8 bytes are
     * 3DES-encrypted in ECB mode and Base64-encoded. Any exception is printed and "" is returned,
     * so a failed encryption stores an empty string.
     */
    private String encrypt(String value) {
        String temp = "";
        try {
            if (value != null && !value.equals("")) {
                byte[] tmpt = DesSecurity.des3EncodeECB(value
                        .getBytes("UTF-8"));
                temp = Base64Utils.encode(tmpt);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Reverses encrypt: the value is Base64-decoded, 3DES-decrypted and read as UTF-8. Null, empty
     * or undecodable input yields "", and exceptions are only printed.
     */
    private String decrypt(String value) {
        String temp = "";
        try {
            if (value != null && !value.equals("")) {
                byte[] tmpt = Base64Utils.decode(value);
                tmpt = DesSecurity.ees3DecodeECB(tmpt);
                temp = new String(tmpt, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * 获取CarInfo列表，以top作为条件
     * 
     * @param beginnum
     * @param toptype
     * @param pagesize
     * @return
     */
    public synchronized ArrayList<CarInfo> getCarInfo(int beginnum, int toptype,
            int pagesize) {
        open();

        String selection = null;
        String[] selectionArgs = null;
        // toptype为2时不按top筛选，否则只取top等于toptype的数据
        if (toptype != 2) {
            selection = INFO_TOP + " = ?";
            selectionArgs = new String[] { toptype + "" };
        }

        // Newest rows come first by id. beginnum is the offset and pagesize the row count, as in
        // "40,20".
        Cursor cur = db.query(INFO_TABLE, null, selection, selectionArgs,
                null, null, "id DESC", beginnum + "," + pagesize);

        ArrayList<CarInfo> infolist = new ArrayList<CarInfo>();

        if (cur != null) {
            while (cur.moveToNext()) {
                // Positions 0–10 are passed to CarInfo in order, so the info table's column order
                // has to line up with that constructor.
                CarInfo info = new CarInfo(cur.getInt(0), cur.getInt(1),
                        cur.getString(2), cur.getLong(3), cur.getString(4),
                        cur.getString(5), cur.getString(6), cur.getString(7),
                        cur.getInt(8), cur.getInt(9), cur.getInt(10));
                infolist.add(info);
            }
            cur.close();
        }
        close();

        return infolist;
    }

    /**
     * 获取ClubActive列表，以top作为条件
     * 
     * @param beginnum
     * @param toptype
     * @param pagesize
     * @return
     */
    public synchronized ArrayList<ClubActive> getClubActive(int beginnum, int toptype,
            int pagesize) {
        open();

        String selection = null;
        String[] selectionArgs = null;
        // 应该整理到该方法之外
        // toptype为2时不按top筛选，否则只取top等于toptype的数据
        if (toptype != 2) {
            selection = ACTIVE_TOP + " = ?";
            selectionArgs = new String[] { toptype + "" };
        }

        // The paging is the same offset,count scheme as getCarInfo, newest id first.
        Cursor cur = db.query(ACTIVE_TABLE, null, selection, selectionArgs,
                null, null, "id DESC", beginnum + "," + pagesize);

        ArrayList<ClubActive> activelist = new ArrayList<ClubActive>();

        if (cur != null) {
            new ClubActive();
            int guid;

            while (cur.moveToNext()) {
                guid = cur.getInt(0);

                // Columns 0–21 are passed in order to the 22-argument ClubActive constructor. The
                // strings sit at positions 2, 3, 9, 11, 17 and 18, and the rest are read as int.
                ClubActive Active = new ClubActive(guid, cur.getInt(1),
                        cur.getString(2), cur.getString(3), cur.getInt(4),
                        cur.getInt(5), cur.getInt(6), cur.getInt(7),
                        cur.getInt(8), cur.getString(9), cur.getInt(10),
                        cur.getString(11), cur.getInt(12), cur.getInt(13),
                        cur.getInt(14), cur.getInt(15), cur.getInt(16),
                        cur.getString(17), cur.getString(18), cur.getInt(19),
                        cur.getInt(20), cur.getInt(21));
                activelist.add(Active);
            }
            // trimToSize drops the list's spare capacity only when it has entries.
            if (activelist.size() > 0) {
                activelist.trimToSize();
            }

        }
        close();

        return activelist;
    }

    /**
     * 获取所有收藏的活动
     * */
    public synchronized ArrayList<ClubActive> getFavsClubActive() {
        open();

        // Returns every favourited activity, newest id first, with no paging.
        Cursor cur = db.query(ACTIVE_TABLE, null, ACTIVE_ISFAVS
                + "=1", null, null, null, "id DESC");

        ArrayList<ClubActive> activelist = new ArrayList<ClubActive>();

        if (cur != null) {
            ClubActive newactive = null;
            int guid;

            while (cur.moveToNext()) {
                guid = cur.getInt(0);
                // A new object is built only when column 0 differs from the id of the previous
                // one, so consecutive rows sharing that value produce a single entry.
                if (newactive == null || newactive.getId() != guid) {
                    if (newactive != null)
                        activelist.add(newactive);

                    // 获取新的ClubActive对象
                    newactive = new ClubActive(guid, cur.getInt(1),
                            cur.getString(2), cur.getString(3), cur.getInt(4),
                            cur.getInt(5), cur.getInt(6), cur.getInt(7),
                            cur.getInt(8), cur.getString(9), cur.getInt(10),
                            cur.getString(11), cur.getInt(12), cur.getInt(13),
                            cur.getInt(14), cur.getInt(15), cur.getInt(16),
                            cur.getString(17), cur.getString(18), cur.getInt(19),
                            cur.getInt(20), cur.getInt(21));
                }

            }
            // The last activity built is not followed by a change of id, so it is added after the
            // loop.
            if (newactive != null) {
                activelist.add(newactive);
            }
            if (activelist.size() > 0) {
                activelist.trimToSize();
            }
        }
        close();

        return activelist;
    }

    /**
     * 获取所有已参加的活动
     * */
    public synchronized ArrayList<ClubActive> getJoinedClubActive() {
        open();

        // Returns every joined activity with no paging, folded by column 0 the same way as
        // getFavsClubActive.
        Cursor cur = db.query(ACTIVE_TABLE, null, ACTIVE_ISJOINED
                + "=1", null, null, null, "id DESC");

        ArrayList<ClubActive> activelist = new ArrayList<ClubActive>();

        if (cur != null) {
            ClubActive newactive = null;
            int guid;

            while (cur.moveToNext()) {
                guid = cur.getInt(0);
                if (newactive == null || newactive.getId() != guid) {
                    if (newactive != null)
                        activelist.add(newactive);

                    // 获取新的ClubActive对象
                    newactive = new ClubActive(guid, cur.getInt(1),
                            cur.getString(2), cur.getString(3), cur.getInt(4),
                            cur.getInt(5), cur.getInt(6), cur.getInt(7),
                            cur.getInt(8), cur.getString(9), cur.getInt(10),
                            cur.getString(11), cur.getInt(12), cur.getInt(13),
                            cur.getInt(14), cur.getInt(15), cur.getInt(16),
                            cur.getString(17), cur.getString(18), cur.getInt(19),
                            cur.getInt(20), cur.getInt(21));
                }

            }
            if (newactive != null) {
                activelist.add(newactive);
            }
            if (activelist.size() > 0) {
                activelist.trimToSize();
            }
        }
        close();

        return activelist;
    }

    /**
     * 获取最新AVTIVE的GUID
     * */
    public synchronized long getLastestClubActiveUid() {
        open();

        long guid = -1;
        String columns[] = new String[1];
        // Selects min(guid). An aggregate with no GROUP BY returns exactly one row, so the loop
        // runs once and -1 remains only if the cursor yields nothing.
        columns[0] = "min(guid)";
        Cursor cur = db.query(ACTIVE_TABLE, columns, null, null, null, null,
                null);
        if (cur != null) {
            while (cur.moveToNext()) {
                guid = cur.getInt(0);
            }
        }
        close();
        return guid;
    }

    /**
     * 获取最新INFO的GUID
     * */
    public synchronized long getLastestCarInfoUid() {
        open();

        long guid = -1;
        String columns[] = new String[1];
        // Takes the largest uid in the info table, read as a long from the single aggregate row.
        columns[0] = "max(" + INFO_UID + ")";
        Cursor cur = db.query(INFO_TABLE, columns, null, null, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                guid = cur.getLong(0);
            }
        }
        close();
        return guid;
    }

    /**
     * 判断Active是否在数据库中已经存在
     * 
     * @param guid
     * @return
     */
    public synchronized boolean isActiveInDB(int guid) {
        open();
        boolean res = false;

        // The result is true as soon as the cursor has a first row, meaning at least one activity
        // has this guid.
        Cursor cur = db.query(ACTIVE_TABLE, null, ACTIVE_GUID + " =" + guid,
                null, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                res = true;
            } else {
                res = false;
            }
        }
        close();
        return res;
    }

    /**
     * 判断Info是否在数据库中存在
     * 
     * @param guid
     * @return
     */
    public synchronized boolean isInfoInDB(int guid) {
        open();
        boolean res = false;

        // Existence is checked on the uid column, the same column getLastestCarInfoUid aggregates
        // over.
        Cursor cur = db.query(INFO_TABLE, null, INFO_UID + " =" + guid, null,
                null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                res = true;
            } else {
                res = false;
            }
        }
        close();
        return res;
    }

    /**
     * 删除Active表数据
     * 
     * @return
     */
    public synchronized boolean deleteAllActive(int toptype) {
        open();
        String whereClause = null;
        // toptype 2 leaves the where clause null, so every activity row is deleted. Any other
        // value deletes only rows whose top equals it.
        if (toptype != 2) {
            whereClause = ACTIVE_TOP + "=" + toptype;
        }
        boolean res = false;
        res = db.delete(ACTIVE_TABLE, whereClause, null) > 0;
        close();
        return res;
    }

    /**
     * 删除Info表数据
     * 
     * @return
     */
    public synchronized boolean deleteAllInfo(int toptype) {
        open();
        String whereClause = null;
        // The toptype rule is the same as deleteAllActive: 2 deletes every info row, and any other
        // value deletes only that top value.
        if (toptype != 2) {
            whereClause = INFO_TOP + "=" + toptype;
        }
        boolean res = false;
        res = db.delete(INFO_TABLE, whereClause, null) > 0;
        close();
        return res;
    }

    // 通知推送数据

    /**
     * 查询该通知是否已经存在
     * 
     * @param message
     * @return
     */
    public synchronized boolean selectIsNotifyExist(NotifyMessage message) {
        open();
        String table = NOTIFY_TABLE;
        // A notification counts as stored when both nid and ts match. The timestamp is bound as a
        // string.
        String whereClause = NOTIFY_NID + " = ? AND " + NOTIFY_TIMESTAMP + " = ?";
        LogUtils.e("selectIsNotifyExist", message.getNid() + "|" + message.getTs());
        String[] whereAruge = new String[] { message.getNid(),
                message.getTs() + "" };
        Cursor cur = db.query(table, new String[] { NOTIFY_NID }, whereClause,
                whereAruge, null, null, null);

        if (cur != null) {
            if (cur.getCount() > 0) {
                LogUtils.w("select Notify", "exists");
                cur.close();
                close();
                return true;
            }
            cur.close();
        }
        close();

        return false;
    }

    /**
     * 向notify表插入通知。
     * 
     * nid,ts,type,aid,aname,title,describe,picurl,url,messagetype,isread,loginuid
     */
    private synchronized long insertNotify(String nid, long ts,
            int type, String aid, String aname, String title,
            String describe, String picurl, String url, int messagetype,
            int isread, String loginuid) {
        // Needs db already open. Unlike IM content, notification fields are stored as given,
        // without encryption.
        ContentValues initialValues = new ContentValues();
        initialValues.put(NOTIFY_NID, nid);
        initialValues.put(NOTIFY_TIMESTAMP, ts);
        initialValues.put(NOTIFY_PAYLOAD_TYPE, type);
        initialValues.put(NOTIFY_ACTIVE_ID, aid);
        initialValues.put(NOTIFY_ACTIVE_NAME, aname);

        initialValues.put(NOTIFY_TITLE, title);
        initialValues.put(NOTIFY_DESCRIBE, describe);
        initialValues.put(NOTIFY_PICURL, picurl);
        initialValues.put(NOTIFY_URL, url);
        initialValues.put(NOTIFY_TOPIC_TYPE, messagetype);
        initialValues.put(NOTIFY_ISREAD, isread);
        initialValues.put(NOTIFY_LOGIN_UID, loginuid);

        return db.insert(NOTIFY_TABLE, null, initialValues);
    }

    /**
     * 将通知以当前登录用户存储到数据库中
     * 
     * @param im
     * @param loginUid
     * @return
     */
    public synchronized long saveNotifyToDatabase(NotifyMessage im,
            String loginUid) {
        // A null message inserts nothing and returns 0. Otherwise the row id from insertNotify is
        // returned, with the read flag converted by NotifyMessage.booleanToInt.
        open();
        long id = 0;
        if (im != null) {
            id = insertNotify(im.getNid(), im.getTs(), im.getType(),
                    im.getAid(), im.getAname(), im.getTitle(),
                    im.getDescribe(), im.getPicurl(), im.getUrl(),
                    im.getMessagetype(),
                    NotifyMessage.booleanToInt(im.isIsread()), loginUid);
            close();
        }
        return id;
    }

    /**
     * 查询获得未读Notify消息
     * */
    public synchronized int getNotReadNotify(String type, String loginUid) {
        open();
        int num = 0;

        // A null type counts unread notifications of every type for the login. A non-null type
        // narrows the count to that type.
        if (type == null) {
            String whereClause = NOTIFY_LOGIN_UID + " = ? AND " + NOTIFY_ISREAD
                    + " = " + NotifyMessage.booleanToInt(false);
            String[] whereArgs = new String[] { loginUid };
            Cursor cur = db.query(NOTIFY_TABLE, new String[] { NOTIFY_ID },
                    whereClause, whereArgs, null, null, null);

            if (cur != null) {
                num = cur.getCount();
            }
        } else {
            String whereClause = NOTIFY_PAYLOAD_TYPE + " = ? AND "
                    + NOTIFY_LOGIN_UID + " = ? AND " + NOTIFY_ISREAD + " = "
                    + NotifyMessage.booleanToInt(false);
            String[] whereArgs = new String[] { type, loginUid };
            Cursor cur = db.query(NOTIFY_TABLE, new String[] { NOTIFY_ID },
                    whereClause, whereArgs, null, null, null);

            if (cur != null) {
                num = cur.getCount();
            }
        }

        close();
        return num;
    }

    /**
     * 获取通知列表
     * 
     * @param type
     * @param loginUid
     * @param beginnum
     * @param pagesize
     * @return
     */
    public synchronized List<NotifyMessage> getNotify(String type, String loginUid, int beginnum,
            int pagesize) {
        open();
        LogUtils.e("getNotify", type + "||" + loginUid + "||" + beginnum + "||"
                + pagesize);
        List<NotifyMessage> messages = new ArrayList<NotifyMessage>();

        // type and loginUid are both bound, so only one type's notifications for this login are
        // listed.
        String whereClause = NOTIFY_PAYLOAD_TYPE + " = ? AND " + NOTIFY_LOGIN_UID
                + " = ?";
        String[] whereArgs = new String[] { type, loginUid };
        // Newest timestamp first, with the offset,count limit form. For example, beginnum 0 and
        // pagesize 15 give the 15 most recent.
        Cursor cur = db.query(NOTIFY_TABLE, null, whereClause, whereArgs, null,
                null, NOTIFY_TIMESTAMP + " DESC", beginnum + ","
                        + pagesize);

        if (cur != null) {
            NotifyMessage message;
            while (cur.moveToNext()) {
                // Positions 0–11 are passed in order to NotifyMessage, and the read flag at
                // position 11 becomes a boolean.
                message = new NotifyMessage(cur.getInt(0), cur.getString(1),
                        cur.getLong(2), cur.getInt(3), cur.getString(4),
                        cur.getString(5), cur.getString(6), cur.getString(7),
                        cur.getString(8), cur.getString(9), cur.getInt(10),
                        NotifyMessage.intToBoolean(cur.getInt(11)));
                messages.add(message);
            }

        }
        close();
        return messages;
    }

    /**
     * 获取未读通知列表
     * 
     * @param type
     * @param loginUid
     * @return
     */
    public synchronized List<NotifyMessage> getNotReadNotifyList(String type,
            String loginUid) {
        open();

        List<NotifyMessage> messages = new ArrayList<NotifyMessage>();

        String whereClause = NOTIFY_PAYLOAD_TYPE + " = ? AND " + NOTIFY_LOGIN_UID
                + " = ? AND " + NOTIFY_ISREAD + " = "
                + NotifyMessage.booleanToInt(false);

        String[] whereArgs = new String[] { type, loginUid };

        // Returns every unread notification of the type for the login, unsorted and without
        // paging.
        Cursor cur = db.query(NOTIFY_TABLE, null, whereClause, whereArgs, null,
                null, null);

        if (cur != null) {
            NotifyMessage message;
            while (cur.moveToNext()) {
                message = new NotifyMessage(cur.getInt(0), cur.getString(1),
                        cur.getLong(2), cur.getInt(3), cur.getString(4),
                        cur.getString(5), cur.getString(6), cur.getString(7),
                        cur.getString(8), cur.getString(9), cur.getInt(10),
                        NotifyMessage.intToBoolean(cur.getInt(11)));
                messages.add(message);
            }

        }
        close();
        return messages;
    }

    /**
     * 将某类型的所有未读通知变成已读。
     * 
     * @param type
     * @param loginUser
     * @param isread
     * @return
     */
    public synchronized boolean updateNotifyIsRead(String type, String loginUser,
            boolean isread) {
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(NOTIFY_ISREAD, NotifyMessage.booleanToInt(isread));

        // Only rows that are still unread are touched. With isread true, the result is true
        // exactly when at least one unread notification of that type existed.
        String whereClause = NOTIFY_PAYLOAD_TYPE + " = ? AND " + NOTIFY_LOGIN_UID
                + " = ? AND " + NOTIFY_ISREAD + " = "
                + NotifyMessage.booleanToInt(false);
        String[] whereArgs = new String[] { type, loginUser };

        boolean res = false;
        res = db.update(NOTIFY_TABLE, initialValues, whereClause, whereArgs) > 0;
        close();
        return res;
    }

    /**
     * 由id对notify表进行刪除。
     * 
     * @param nid
     * @return
     */
    public synchronized boolean deleteNotify(int nid) {
        open();
        boolean res = false;
        // The nid argument is compared with the id column, not with the nid column.
        res = db.delete(NOTIFY_TABLE, NOTIFY_ID + "=" + nid, null) > 0;
        close();
        return res;
    }

    /**
     * 插入帖子实体
     * 
     * @param clubpost
     * @return
     */
    public synchronized long insertClubPost(ClubPost clubpost) {
        // The post's fields are copied column by column. The color column takes getAttrid, and the
        // new row id (or -1) is returned.
        open();

        ContentValues initialValues = new ContentValues();

        initialValues.put(POST_GUID, clubpost.getGuid());
        initialValues.put(POST_NICKNAME, clubpost.getNickname());
        initialValues.put(POST_UID, clubpost.getUid());
        initialValues.put(POST_AVATAR, clubpost.getAvatar());
        initialValues.put(POST_CREATE_TIME, clubpost.getTime_created());
        initialValues.put(POST_DESCRPTION, clubpost.getDescription());
        initialValues.put(POST_COMMENT_COUNT, clubpost.getComment_count());
        initialValues.put(POST_RECOMMEND_COUNT, clubpost.getRecommend_count());
        initialValues.put(POST_AUDIO, clubpost.getAudio());
        initialValues.put(POST_AUDIO_LEN, clubpost.getAudio_len());
        initialValues.put(POST_PIC, clubpost.getPic());
        initialValues.put(POST_PIC_SMALL, clubpost.getPic_small());
        initialValues.put(POST_PIC_MEDIUM, clubpost.getPic_medium());
        initialValues.put(POST_SHARE, clubpost.getSharelink());
        initialValues.put(POST_COLOR, clubpost.getAttrid());
        initialValues.put(POST_ISREAD, clubpost.getIsread());

        long id = db.insert(POST_TABLE, null, initialValues);
        close();
        return id;
    }

    /**
     * 插入颜色属性
     * 
     * @param guid
     */
    public synchronized long insertPostattr(int guid) {
        // Only guid is set; marginleft and marginright are not written here.
        open();

        ContentValues initialValues = new ContentValues();
        initialValues.put(POSTATTR_GUID, guid);

        long id = db.insert(POSTATTR_TABLE, null, initialValues);
        close();
        return id;
    }

    /**
     * 查找帖子是否已经被插入
     * 
     * @param guid
     * @return
     */
    public synchronized boolean isPostInDB(int guid) {
        open();

        boolean res = false;

        // The result is true when at least one post row has this guid.
        Cursor cur = db
                .query(POST_TABLE, null, POST_GUID + " =" + guid, null, null,
                        null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                res = true;
            } else {
                res = false;
            }
        }
        close();
        return res;
    }

    /**
     * 查找帖子颜色属性是否已经被插入
     * 
     * @param guid
     * @return
     */
    public synchronized boolean isPostattrInDB(int guid) {
        open();

        boolean res = false;

        // The result is true when an attribute row already exists for this guid.
        Cursor cur = db.query(POSTATTR_TABLE, null, POSTATTR_GUID + " =" + guid,
                null, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                res = true;
            } else {
                res = false;
            }
        }
        close();
        return res;
    }

    /**
     * 删除Post表数据
     * 
     * @return
     */
    public synchronized boolean deleteAllPost() {
        open();

        boolean res = false;
        // A null where clause removes every post row. The postattr table is left as it is.
        res = db.delete(POST_TABLE, null, null) > 0;
        close();
        return res;
    }

    /**
     * 根据guid获取帖子数据，
     * 
     * @param beginnum
     *            数据库开始的小于的第一个id 0表示最大的Id值
     * @param pagesize
     *            数据大小
     * @return
     */
    public synchronized ArrayList<ClubPost> getClubPost(String uid, int beginnum,
            int pagesize) {
        // beginnum 0 means no guid bound, so the newest page is returned. A non-zero beginnum
        // keeps only posts whose guid is below it. For example, uid "7" and beginnum 500 give "uid
        // = ? AND A.guid < ?" with {"7", "500"}.
        open();

        String selection;
        String[] selectionArgs;
        if (uid == null) {
            if (beginnum == 0) {
                selection = null;
                selectionArgs = null;
            } else {
                // 应该整理到该方法之外
                selection = "A." + POST_GUID + " < ?";
                selectionArgs = new String[] { beginnum + "" };
            }
        } else {
            if (beginnum == 0) {
                selection = POST_UID + " = ?";
                selectionArgs = new String[] { uid };
            } else {
                // 应该整理到该方法之外
                selection = POST_UID + " = ? AND A." + POST_GUID + " < ?";
                selectionArgs = new String[] { uid, beginnum + "" };
            }
        }
        // A left join keeps posts that have no attribute row; their attribute columns come back as
        // NULL.
        String table = POST_TABLE + " as A left join " + POSTATTR_TABLE
                + " as B on A." + POST_GUID + "=B." + POSTATTR_GUID;

        // Only the limit is given, with no offset: paging relies on the guid bound, and results
        // are ordered by creation time, newest first.
        Cursor cur = db.query(table, null, selection, selectionArgs, null,
                null, POST_CREATE_TIME + " DESC", pagesize + "");

        ArrayList<ClubPost> postlist = new ArrayList<ClubPost>();

        if (cur != null) {
            new ClubPost();
            int guid;

            while (cur.moveToNext()) {
                guid = cur.getInt(0);

                // Columns 0–14 go to ClubPost in order, followed by positions 17 and then 16 as
                // the last two arguments.
                ClubPost post = new ClubPost(guid, cur.getInt(1),
                        cur.getString(2), cur.getString(3), cur.getString(4),
                        cur.getInt(5), cur.getString(6), cur.getInt(7),
                        cur.getInt(8), cur.getString(9), cur.getInt(10),
                        cur.getString(11), cur.getString(12),
                        cur.getString(13), cur.getString(14), cur.getInt(17),
                        cur.getInt(16));
                postlist.add(post);
            }
            if (postlist.size() > 0) {
                postlist.trimToSize();
            }
        }
        close();

        return postlist;
    }

    public synchronized void shrinkColorDB(int postnumb) {
        // Deletes only when the table holds more than postnumb rows. It then removes the rows past
        // the first postnumb when ordered by guid descending, keeping those with the highest guid.
        // With 120 rows and postnumb 100, the 20 lowest-guid rows go; with 80 rows, nothing is
        // deleted.
        String sql = "delete from " + POSTATTR_TABLE + " where (select count("
                + POSTATTR_ID + ")" + " from " + POSTATTR_TABLE + ")> "
                + postnumb + " and " + POSTATTR_ID + " in (select "
                + POSTATTR_ID + " from " + POSTATTR_TABLE + " order by "
                + POSTATTR_GUID + " desc limit (select count(" + POSTATTR_ID
                + ")" + " from " + POSTATTR_TABLE + ") offset " + postnumb
                + " )";
        open();

        // execSQL runs the raw statement directly on the open database, with no bound arguments
        // and no returned count.
        db.execSQL(sql);
        close();
    }
}
