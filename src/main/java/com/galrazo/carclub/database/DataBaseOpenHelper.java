/*
 * Builds and maintains the local SQLite database named by dbname, which has seven tables for chat
 * messages, message content, activities, info items, notifications, posts and post attributes.
 * SQLiteOpenHelper calls onCreate the first time the database is opened and onUpgrade when the
 * stored version is lower than the one passed to the constructor. Every upgrade drops all seven
 * tables and rebuilds them, so all local rows are lost whatever the old version was. onOpen turns
 * on SQLite foreign-key checks so that content.imid must match an existing IM.id.
 */
package com.galrazo.carclub.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * One row per chat message. The isread, sendtype, isplay and messagetype columns default to
	 * the text '0', which SQLite's integer affinity stores as the integer 0.
	 */
	private static final String CREATE_IM = "CREATE TABLE IF NOT EXISTS IM("
			+ "id integer primary key autoincrement," + "sender varchar(32),"
			+ "receiver varchar(32)," + "loginUid varchar(32),"
			+ "creattime long," + "isread integer default '0',"
			+ "sendtype integer default '0'," + "isplay integer default '0',"
			+ "messagetype integer default '0')";
	/**
	 * Each content row belongs to an IM row through imid. The reference is only checked on
	 * connections where onOpen has enabled foreign keys. contenttype starts at -1 when no value is
	 * given.
	 */
	private static final String CREATE_CONTENT = "CREATE TABLE IF NOT EXISTS content("
			+ "id integer primary key autoincrement,"
			+ "imid integer,"
			+ "contenttype integer default '-1',"
			+ "text varchar(512),"
			+ "link varchar(64),"
			+ "path varchar(64),"
			+ "format varchar(8),"
			+ "length long,"
			+ "contentname varchar(32)," + "contentSize long," + "progress integer,"+"checksum varchar(32),"+"thumurl varchar(64)," +"oriurl varchar(64),"+ "FOREIGN KEY(imid) REFERENCES IM(id)" + ")";

	/**
	 * Activity rows keyed by guid, with counters and the user's read, joined and favourite flags
	 * all starting at 0.
	 */
	private static final String CREATE_ACTIVE = "CREATE TABLE IF NOT EXISTS active("
			+ "id integer primary key autoincrement,"
			+ "guid integer default 0,"
			+ "title varchar(512),"
			+ "description varchar(5000),"
			+ "createtime integer default 0,"
			+ "signstarttime integer default 0,"
			+ "signendtime integer default 0,"
			+ "starttime integer default 0,"
			+ "endtime integer default 0,"
			+ "car varchar(512),"
			+ "status integer default 0,"
			+ "tag varchar(512),"
			+ "joinednumber integer default 0,"
			+ "maxnumber integer default 0,"
			+ "collectednumber integer default 0,"
			+ "browsenumber integer default 0,"
			+ "top integer default 0,"
			+ "pic varchar(512),"
			+ "shareurl varchar(512),"
			+ "isread integer default 0,"
			+ "isjoined integer default 0,"
			+ "isfavs integer default 0" + ")";
	/**
	 * uid is UNIQUE, so inserting a second info row with an existing uid violates the constraint
	 * instead of adding a duplicate.
	 */
	private static final String CREATE_INFO = "CREATE TABLE IF NOT EXISTS info("
			+ "id integer primary key autoincrement," + "uid long UNIQUE,"
			+ "title varchar(512)," + "createtime long,"
			+ "description varchar(5000)," + "abstracts varchar(512),"
			+ "tags varchar(512)," + "pictureurl varchar(512),"
			+ "browsenum integer default 0," + "top integer default 0,"
			+ "isread integer default 0" + ")";
	/**
	 * Notification rows carry loginuid, so each logged-in user's notifications can be filtered
	 * apart.
	 */
	private static final String CREATE_NOTIFY = "CREATE TABLE IF NOT EXISTS notify("
			+ "id integer primary key autoincrement,"
			+ "nid VARCHAR(64),"
			+ "ts LONG,"
			+ "type INTEGER DEFAULT(0),"
			+ "aid VARCHAR(64),"
			+ "aname VARCHAR(128),"
			+ "title VARCHAR(128),"
			+ "describe VARCHAR(2000),"
			+ "picurl VARCHAR(128),"
			+ "url VARCHAR(128),"
			+ "msgtype INTEGER DEFAULT(0),"
			+ "isread INTEGER DEFAULT(0),"
			+ "loginuid VARCHAR(64)" + ")";
	private static final String CREATE_POST = "CREATE TABLE IF NOT EXISTS post ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "guid INTEGER DEFAULT(0),"
			+ "nickname VARCHAR(200),"
			+ "uid VARCHAR(50),"
			+ "avatar VARCHAR(500),"
			+ "time_created INTEGER DEFAULT(0),"
			+ "descrption VARCHAR(500),"
			+ "comment_count INTEGER DEFAULT(0),"
			+ "recommend_count INTEGER DEFAULT(0),"
			+ "audio VARCHAR(500),"
			+ "audio_len INTEGER DEFAULT(0),"
			+ "pic VARCHAR(1000),"
			+ "pic_small VARCHAR(1000),"
			+ "pic_medium VARCHAR(1000),"
			+ "sharelink VARCHAR(500),"
			+"color INTEGER DEFAULT(0),"
			+ "isread INTEGER DEFAULT(0)"
			+ ")";
	/**
	 * Per-post margin values keyed by guid, kept separate from the post table.
	 */
	private static final String CREATE_POSTATTR = "CREATE TABLE IF NOT EXISTS postattr ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "guid INTEGER DEFAULT(0),"
			+ "marginleft INTEGER DEFAULT(0),"
			+ "marginright INTEGER DEFAULT(0)" + ")";
	/**
	 * Raising version above the value stored on the device makes onUpgrade wipe and recreate every
	 * table on the next open.
	 */
	private static String dbname = "CARCLUB";
	private static int version = 7;

	public DataBaseOpenHelper(Context context) {
		super(context, dbname, null, version);
	}

	/**
	 * The caller chooses the file name, cursor factory and version, so this helper can open a
	 * database other than the default one.
	 */
	public DataBaseOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite keeps foreign-key enforcement off by default and sets it per connection, so it is
		// switched on each time a writable connection opens.
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_IM);
		db.execSQL(CREATE_CONTENT);
		db.execSQL(CREATE_ACTIVE);
		db.execSQL(CREATE_INFO);
		db.execSQL(CREATE_NOTIFY);
		db.execSQL(CREATE_POST);
		db.execSQL(CREATE_POSTATTR);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The oldVersion and newVersion arguments are ignored, so going from 6 to 7 discards data
		// exactly as going from 1 to 7 does.
		db.execSQL("DROP TABLE IF EXISTS IM");
		db.execSQL("DROP TABLE IF EXISTS content");
		db.execSQL("DROP TABLE IF EXISTS active");
		db.execSQL("DROP TABLE IF EXISTS info");
		db.execSQL("DROP TABLE IF EXISTS notify");
		db.execSQL("DROP TABLE IF EXISTS post");
		db.execSQL("DROP TABLE IF EXISTS postattr");
		// Reuses the same creation statements, so an upgraded database ends up with the same
		// schema as a new install.
		onCreate(db);
	}

}
