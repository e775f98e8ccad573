/*
 * Application-wide entry point for local storage that hands almost every call to a DataBaseBuilder
 * bound to the application context. Chat messages, info items, activities, notifications and posts
 * are each read and written through one-line forwarding methods. A few methods add their own
 * logic: paged chat and notification lists are reversed before they are returned, the "last" entry
 * is the first row of a one-row page, and send-status updates only touch content URLs for certain
 * content and send types. Callers reach the single shared instance through getInstance.
 */
package com.galrazo.carclub.database;

import android.content.Context;

import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.CarInfo;
import com.galrazo.carclub.model.ChatEntity;
import com.galrazo.carclub.model.ClubActive;
import com.galrazo.carclub.model.ClubPost;
import com.galrazo.carclub.model.IM;
import com.galrazo.carclub.model.NotifyMessage;
import com.galrazo.carclub.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseControler {

	/**
	 * Holds the one shared instance. It stays null until getInstance is first called.
	 */
	private static DatabaseControler databaseControl;
	private DataBaseBuilder dataBaseBuilder;

	private DatabaseControler() {
		// The builder is obtained with MyApp's context, so callers never have to supply a Context
		// to reach the database.
		dataBaseBuilder = DataBaseBuilder.getInstance(MyApp.getContext());
	}

	/**
	 * Builds the controller on the first call and returns that same object on every later call.
	 */
	public static DatabaseControler getInstance() {
		if (databaseControl == null)
			databaseControl = new DatabaseControler();
		return databaseControl;
	}

	/**
	 * @decription 获得所有未读
	 * */
	public int getIMAllNotRead(String loginUid) {
		return dataBaseBuilder.getAllNotRead(loginUid);
	}

	/**
	 * @decription 获取好友的连续聊天的未读消息
	 * */
	public int getIMNotRead(String sender, String receiver, String loginId) {
		// The login id is passed first here, ahead of sender and receiver, to match the builder's
		// parameter order.
		return dataBaseBuilder.getFriendNotRead(loginId, sender, receiver);
	}

	public int getIMNotRead(String loginUid, String receiver) {
		return dataBaseBuilder.getFriendNotRead(loginUid, receiver);
	}

	/**
	 * 保存数据到数据库中
	 */
	public long saveIMToDB(IM theSendIm, String loginUid) {

		return dataBaseBuilder.saveIMToDatabase(theSendIm, loginUid);
	}

	/**
	 * 取得聊天分页数据 加这个方法是把条目顺序反向
	 * 
	 * @param imType
	 * @param objectId
	 * @param currentUser
	 * @param beginnum
	 * @param pagesize
	 */
	public List<ChatEntity> getChatEntitys(int imType, String objectId,
			String currentUser, int beginnum, int pagesize) {
		LogUtils.e("getChatEntitys", objectId + "|" + currentUser + "|"
				+ beginnum + "|" + pagesize);
		// With beginnum 0 and pagesize 20, up to 20 entries come back from the builder and are
		// flipped end to end. A null or empty list is returned unchanged.
		List<ChatEntity> chatEntitys = dataBaseBuilder.getIM2(objectId,
				currentUser, beginnum, pagesize);
		if (chatEntitys != null && chatEntitys.size() > 0)
			Collections.reverse(chatEntitys);

		return chatEntitys;
	}

	/**
	 * 取得最后一条会话数据
	 * 
	 * @param objectId
	 * @param currentUser
	 */
	public ChatEntity getLastEntity(String objectId, String currentUser) {
		ChatEntity res = null;
		// Asks for a page of size 1 at offset 0, so the result is whichever row the builder puts
		// first, or null when it returns nothing.
		List<ChatEntity> chatEntitys = dataBaseBuilder.getIM2(objectId,
				currentUser, 0, 1);
		if (chatEntitys != null && chatEntitys.size() > 0) {
			res = chatEntitys.get(0);
		}
		return res;
	}

	/**
	 * 取得聊天分页数据
	 * 
	 * @param contacts
	 * @param loginUser
	 * @param beginnum
	 * @param pagesize
	 */
	public IM getIMByUser(String contacts, String loginUser, int beginnum,
			int pagesize) {

		return dataBaseBuilder.getIMByUser(contacts, loginUser, beginnum,
				pagesize);
	}

	public IM getIMByUser2(String contacts, String loginUser, int beginnum,
			int pagesize) {

		return dataBaseBuilder.getIMByUser2(contacts, loginUser, beginnum,
				pagesize);
	}

	public void deleteIM(long Imid) {
		dataBaseBuilder.deleteIM(Imid);
	}

	/**
	 * @tip 更改数据库中正在发送的消息的状态
	 * */
	public void updateDatabaseForSendType() {
		// Passes the constant 1 as the send type for every stored message at once.
		dataBaseBuilder.updateAllIMSendType(1);
	}

	/**
	 * 
	 * @param context
	 * @param id
	 * @param contenttype
	 * @param picurl
	 * @param sendtype
	 * @decription 更新消息，包括了url的更新和发送状态的更新
	 */

	public void updateTheSendMessage(Context context, long id,
			int contenttype, String picurl, int sendtype) {

		// The send type is always written first. Content URLs change only when contenttype is
		// nonzero and sendtype is 0, so contenttype 2 with sendtype 1 updates only the send type.
		dataBaseBuilder.updateIMSendType(id, sendtype);
		if (contenttype != 0 && sendtype == 0) {
			LogUtils.e("updateContentURL", picurl + "www");
			dataBaseBuilder.updateContentURL(id, contenttype, picurl);
		}
	}

	public void updateTheSendMessage(Context context, long id,
			int contenttype, String link, String thumUrl, String oriUrl,
			int sendtype) {

		dataBaseBuilder.updateIMSendType(id, sendtype);
		// Unlike the overload above, the link and image URLs are written for any nonzero
		// contenttype, whatever the send type is.
		if (contenttype != 0) {
			dataBaseBuilder.updateContentURL(id, contenttype, link, thumUrl,
					oriUrl);
		}
	}

	public void updateIMSendType(Context context, long id, int issendfailed) {
		dataBaseBuilder.updateIMSendType(id, issendfailed);
	}

	/**
	 * 更新语音播放的状态 是否播放
	 * */
	public void updateAudioIsPlay(long Id, int isPlay) {
		dataBaseBuilder.updateIMIsPlayById(Id, isPlay);
	}

	// @decription 设置已经读
	public void updateIMIsRead(String sender, String receiver, boolean isread) {
		dataBaseBuilder.updateIMIsReadByUid(sender, receiver, isread);
	}

	/**
	 * 设置群聊数据已读
	 * 
	 * @param loginUid
	 * @param receiver
	 * @param isread
	 */
	public void updateGroupIMIsRead(String loginUid, String receiver,
			boolean isread) {
		dataBaseBuilder.updateIMIsRead(loginUid, receiver, isread);
	}

	public void updateIMContentById(int id, int progress, String checkSum,
			String filePath) {
		dataBaseBuilder.updateIMContentById(id, progress, checkSum, filePath);
	}

	/**
	 * 保存数据到信息表格中
	 * */
	public long saveCarInfoToDB(CarInfo carinfo) {
		return dataBaseBuilder.insertCarInfo(carinfo);
	}

	/**
	 * 保存活动到数据库中
	 * */
	public long savedClubAtiveToDB(ClubActive clubactive) {
		return dataBaseBuilder.insertClubActive(clubactive);
	}

	/**
	 * 更新已读的信息
	 * */

	public boolean updateCarInfoReaded(CarInfo carinfo) {
		return dataBaseBuilder.updateCarInfo(carinfo);
	}

	/**
	 * 更新是否收藏和是否参与过的状态
	 * */
	public boolean updateClubActiveState(ClubActive clubactive) {
		return dataBaseBuilder.updateClubActive(clubactive);
	}

	public ArrayList<CarInfo> getCarInfo(int beginnum, int toptype, int pagesize) {
		return dataBaseBuilder.getCarInfo(beginnum, toptype, pagesize);
	}

	public ArrayList<ClubActive> getClubActive(int beginnum, int toptype,
			int pagesize) {
		return dataBaseBuilder.getClubActive(beginnum, toptype, pagesize);
	}

	public ArrayList<ClubActive> getFavsClubActive() {
		return dataBaseBuilder.getFavsClubActive();
	}

	public ArrayList<ClubActive> getJoinedClubActive() {
		return dataBaseBuilder.getJoinedClubActive();
	}

	public long getLastesClubActiveUid() {
		return dataBaseBuilder.getLastestClubActiveUid();
	}

	public long getLastesCarInfoUid() {
		return dataBaseBuilder.getLastestCarInfoUid();
	}

	public boolean isActiveInDB(int guid) {
		return dataBaseBuilder.isActiveInDB(guid);
	}

	public boolean isInfoInDB(int guid) {
		return dataBaseBuilder.isInfoInDB(guid);
	}

	public boolean deleteAllActive(int toptype) {
		return dataBaseBuilder.deleteAllActive(toptype);
	}

	public boolean deleteAllInfo(int toptype) {
		return dataBaseBuilder.deleteAllInfo(toptype);
	}
	
	
	// -------------推送通知----------------------
	/**
	 * 获取最后一条通知
	 * */
	public NotifyMessage getLastNotify(String type,String currentUser) {
		NotifyMessage res = null;
		// Same one-row, offset-0 page as getLastEntity, but read from the notification records
		// filtered by type and user.
		List<NotifyMessage> messages = dataBaseBuilder.getNotify(type, currentUser, 0, 1);
		if(messages != null && messages.size()>0){
			res = messages.get(0);
		}
		return res;
	}
	
	/**
	 * 获取未读通知的数量
	 * */
	public int getNotReadNotify(String type,String currentUser){
		return dataBaseBuilder.getNotReadNotify(type, currentUser);
	}
	
	/**
	 * 取得通知记录
	 * */
	public List<NotifyMessage> getNotify(String type,String currentUser,int beginnum,int pagesize){
		List<NotifyMessage> res = dataBaseBuilder.getNotify(type, currentUser, beginnum, pagesize);
		// Reversing only when there is more than one element gives the same result as reversing
		// any non-empty list, because a one-element list is unchanged by reversal.
		if(res!=null&&res.size()>1){
			Collections.reverse(res);
		}
		return res;
	}
	/**
	 * 获取所有未读通知
	 * */
	public List<NotifyMessage> getNotReadNotifyList(String type,String currentUser){
		return dataBaseBuilder.getNotReadNotifyList(type, currentUser);
	}
	
	/**
	 * 设置通知已读状态
	 * */
	public void updateNotifyIsRead(String type, String currentUser,boolean isread) {
		dataBaseBuilder.updateNotifyIsRead(type, currentUser, isread);
}
	/**
	 * 删除指定通知
	 * @param id
	 */
	public void deleteNotify(int id) {
		dataBaseBuilder.deleteNotify(id);
	}
	
	public boolean isPostInDB(int guid) {
		return dataBaseBuilder.isPostInDB(guid);
	}
	
	public boolean isPostattrInDB(int guid) {
		return dataBaseBuilder.isPostattrInDB(guid);
	}

	public long saveClubPostToDB(ClubPost clubpost) {
		return dataBaseBuilder.insertClubPost(clubpost);
	}
	public long savePostattrToDB(int guid) {
		return dataBaseBuilder.insertPostattr(guid);
	}

	public boolean deleteAllPost(){
		return dataBaseBuilder.deleteAllPost();
	}
	public ArrayList<ClubPost> getClubPost(String uid, int beginnum, int pagesize) {
		return dataBaseBuilder.getClubPost(uid, beginnum, pagesize);
	}

	/**
	 * The limit value goes straight to the builder's shrinkColorDB with no checks in this class.
	 */
	public void shrinkColorDB(int limit) {
		dataBaseBuilder.shrinkColorDB(limit);
	}
}
