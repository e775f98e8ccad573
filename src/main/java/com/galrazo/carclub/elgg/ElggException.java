/*
 * Defines the exception type for the Elgg layer and a set of integer error codes, grouped by area:
 * authentication (10xxx), account and registration, friends and wire posts, and circles (20xxx and
 * 21xxx). The codes are plain static constants with no behaviour here. All of their values are
 * distinct, so a code identifies one case even where two descriptions read alike, as with 20209
 * and 20212. Status handling and messages come from BaseException.
 */
package com.galrazo.carclub.elgg;

import com.galrazo.carclub.core.BaseException;

/**
 * Declares no constructor, so only the implicit no-argument one exists. The status code that
 * callers read through getStatusCode is inherited from BaseException.
 */
public class ElggException extends BaseException {

	/**
	 * Fixed so that serialized instances stay readable across builds as long as the class's fields
	 * do not change.
	 */
	private static final long serialVersionUID = 1L;

	// auth exceptions
	/**
	 * 用户认证失败
	 */
	final public static int USER_AUTH_FAILED = 10103;

	/**
	 * api认证失败
	 */
	final public static int API_AUTH_FAILED = 10104;

	/**
	 * 浏览动态失败
	 */
	final public static int FAILED_BROWSE_ACTIVE = 10107;

	/**
	 * 密码必须大于6位
	 */
	final public static int PASSWORD_LEATST_SIX = 20201;
	/**
	 * 用户名或昵称已存在
	 */
	final public static int NAME_EXISTS = 20100;

	/**
	 * 用户名已存在
	 */
	final public static int USERNAME_EXISTS = 20101;

	/**
	 * 激活码错误
	 */
	final public static int ACTIVATION_CODE_ERROR = 20210;

	/**
	 * 文件过大
	 */
	final public static int FILE_SIZE_TOO_LARGE = 20701;

	/**
	 * 用户名不存在
	 */
	final public static int USERNAME_NOT_EXISTS = 20102;

	/**
	 * 密码限制在6-20位
	 */
	final public static int PASSWORD_ILLEGAL = 20203;
	/**
	 * 删除用户失败
	 */
	final public static int DELETE_USER_FAILED = 20204;
	/**
	 * 密码重新设置失败
	 */
	final public static int PASSWORD_RESET_FAILED = 20205;
	/**
	 * 输入密码与旧密码不一致
	 */
	final public static int PASSWORD_INPUT_ERROR = 20206;
	/**
	 * 修改用户信息失败
	 */
	final public static int FAILED_MODIFY_USER = 20202;
	/**
	 * 浏览用户信息失败
	 */
	final public static int FAILED_BROWSE_INFO = 21104;
	/**
	 * 获取用户信息失败
	 */
	final public static int FAILED_GET_INFO = 21103;
	/**
	 * 获取动态信息失败
	 */
	final public static int FAILED_GET_AVTIVE = 21012;
	/**
	 * 手机号码已注册
	 */
	final public static int HAS_REGISTER = 20209;

	/**
	 * 手机号码非法
	 */
	final public static int ILLEGAL_NUMBER = 20211;

	/**
	 * 手机号码已注册
	 */
	final public static int SEND_CODE_HAS_REGISTER = 20212;
	/**
	 * paramad不在系统中
	 */
	final public static int NO_SUCH_ID = 21301;
	/**
	 * 不合法词语
	 */
	final public static int ILLEGAL_WORD = 21302;
	/**
	 * 不合法图片地址
	 */
	final public static int ILLEGAL_PIC_URL = 21303;

	/**
	 * 好友不存在
	 */
	final public static int FRIEND_NOT_EXISTS = 20301;
	/**
	 * 已添加的用户到好友列表中
	 */
	final public static int FRIEND_ALREADY_ADDED = 20302;

	/**
	 * 添加好友失败
	 */
	final public static int ADD_FRIEND_FAILED = 20303;
	/**
	 * 不能添加不是自己好友的用户信息
	 */
	final public static int NOT_ADD_YOUR_FRIEND = 20304;
	/**
	 * 删除指定的好友失败
	 */
	final public static int REMOVE_FRIEND_FAILED = 20305;
	/**
	 * 没有留言
	 */
	final public static int WIRE_EMPTY = 20306;
	/**
	 * 发表微博失败
	 */
	final public static int POST_WIRE_FAILED = 20307;
	/**
	 * 没有胡言
	 */
	final public static int NO_WIRE = 20308;
	/**
	 * 该圈子名称已经存在
	 */
	final public static int GROUP_NAME_EXISTS = 20403;

	/**
	 * 已加入该圈子
	 */
	final public static int ALREADY_JOINED = 20405;
	/**
	 * 不可加入该圈子
	 */
	final public static int CANNOT_JOINED = 20406;

	/**
	 * 拒绝好友加入该圈子失败
	 */
	final public static int REFUSED_JOINED_FAILED = 20416;
	/**
	 * 没用好友
	 */
	final public static int NO_FRIENDS = 20317;
	/**
	 * 没有好有可以加入圈子
	 */
	final public static int NO_PUBLIC_USERS = 20319;
}
