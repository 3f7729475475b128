/*
 * Collects the server endpoints the app calls, each built by appending a fixed path to HOST. All
 * fields are static final strings, computed once when the class is first initialized, and the
 * class holds no other state. Most paths sit under /api and are grouped by area: user account,
 * image upload, device list, sharing, PM2.5 readings, service appointments, app version, score and
 * messages. UPLOAD_FILE_URL is the one path outside /api, and it ends with a slash so a stored
 * file name can be appended to it directly.
 */
package com.pelralia.iotree.configure.http;

/**
 * Every URL here is HOST plus a path. HOST keeps its value unless the system property iotree.host
 * (e.g. http://127.0.0.1:PORT) names another server.
 */
public final class HttpConstants {

    //////////////
	public static final String HOST = System.getProperty("iotree.host", "https://appserver.example");
	public static final String VALIDATE_SMS_URL = HOST + "/api/user/validateSms";
	/**注册接口*/
	public static final String REGISTER_URL = HOST + "/api/user/register";
	/**邮箱注册*/
	public static final String EMAIL_REGISTER_URL = HOST + "/api/user/register2";
	/**密码找回接口**/
	public static final String FIND_PASSWORD_URL = HOST + "/api/user/findPassword";
	/**邮箱找回密码**/
	public static final String EMAIL_FIND_PASSWORD_URL = HOST + "/api/user/findPassword2";
	/**登录接口*/
	public static final String LOGIN_URL = HOST + "/api/user/login";
	/**第三方登录*/
	public static final String OTHER_LOGIN_URL = HOST + "/api/user/loginByThird";
	/**登出接口*/
	public static final String LOGOUT_URL = HOST + "/api/user/logout";
	/**用户信息查询*/
	public static final String GET_USER_INFO_URL = HOST + "/api/user/getInfo";
	/**保存用户信息*/
	public static final String SAVE_USER_INFO_URL = HOST + "/api/user/saveInfo";
	/** 绑定手机号 */
	public static final String BAND_PHONE_URL = HOST + "/api/user/bindPhone";
	/** 设置新密码 */
	public static final String SET_PASSWORD_URL = HOST + "/api/user/setPassword";
	/** 注册、登录的时候请求短信接口 */
	public static final String SEND_VERITY_CODE_MESSAGE_URL = HOST + "/api/sendVerifyCodeMessage";
	/**上传图片*/
	public static final String UPLOADING_URL = HOST + "/api/uploadimg";
	
	
	/** Device列表接口 */
	public static final String DEVICE_LIST_URL = HOST + "/api/device/list";
	/** 编辑Device接口 */
	public static final String EDIT_DEVICE_URL = HOST + "/api/device/edit";
	/** 删除Device接口 */
	public static final String DELETE_DEVICE_URL = HOST + "/api/device/delete";
	
	/**
	 * 将我的设备分享给他人
	 */
	public static final String SHARE_DEVICE = HOST + "/api/share/shareDevice";
	/**
	 * 请求分享新设备
	 */
	public static final String REQUEST_SHARE = HOST + "/api/share/requestShare";
	/**
	 * 取消分享设备
	 */
	public static final String CANCEL_SHARE = HOST + "/api/share/cancelShare";
	/**
	 * 接受分享新设备
	 */
	public static final String ACCEPT_SHARE = HOST + "/api/share/acceptShare";
	/**
	 * 拒绝分享新设备
	 */
	public static final String REFUSE_SHARE = HOST + "/api/share/refuseShare";
	/**
	 * 拒绝接受分享
	 */
	public static final String REFUSE_ACCEPT = HOST + "/api/share/refuseAccept";
	/**
	 * 分享操作消息列表
	 */
	public static final String SHARE_LIST = HOST + "/api/share/shareList";
	
	/** PM2.5接口**/
	public static final String LAST_PM_OUTSIDE = HOST + "/api/pm/lastPmOutside";
	/** 室内pm2.5接口 **/
	public static final String PM_INSIDE_OF_DEVICE = HOST + "/api/pm/pmInsideStatistic";
	
	/**校验旧手机**/
	public static final String USER_CHECK_OLD_PHONE_URL = HOST + "/api/user/checkOldPhone";
	/**修改手机**/
	public static final String USER_REBIND_PHONE_URL = HOST + "/api/user/rebindPhone";
	/**解除绑定**/
	public static final String USER_UNBIND_PHONE_URL = HOST + "/api/user/unbindPhone";
	/**上传文件根目录**/
	public static final String UPLOAD_FILE_URL = HOST + "/UploadedFile/";

	/**预约列表**/
	public static final String GET_SERVICE_LIST = HOST + "/api/service/list";
	/**预约进度**/
	public static final String SERVICE_PROGRESS = HOST + "/api/service/progress";
	/**提交预约**/
	public static final String ADD_SERVICE_SUBMIT = HOST + "/api/service/submit";
	/**取消预约**/
	public static final String SERVICE_CANCEL = HOST + "/api/service/cancel";
	/**完成预约**/
	public static final String SERVICE_COMPLETE = HOST + "/api/service/complete";
	/**用户评价**/
	public static final String SERVICE_EVALUATE = HOST + "/api/service/evaluate";
	/**获取评价**/
	public static final String SERVICE_GET_EVALUATE = HOST + "/api/service/getEvaluateResult";

	/**版本更新**/
	public static final String VERSION_UPDATE = HOST + "/api/getAPPVersion";
	/**APK下载接口**/
	public static final String APK_LOAD_URL = HOST + "/api/downloadAndroidAPP4Phone2";
	/**获取当前积分**/
	public static final String GET_SCORE_INFO_URL = HOST + "/api/score/info";
	/**每日签到**/
	public static final String SCORE_SIGN_URL = HOST + "/api/score/sign";
	/**获取积分规则**/
	public static final String GET_SCORE_RULE_URL = HOST + "/api/score/rule";
	/**积分分享**/
	public static final String SCORE_SHARE_URL = HOST + "/api/score/share";
	

	//个人消息中心
	/**消息列表查询**/
	public static final String MESSAGE_LIST = HOST + "/api/message/list";
	/**删除单条消息**/
	public static final String DELETE_ONE_SHARE_MESSAGE = HOST + "/api/message/deleteOneShareMsg";
	/**删除多条分享消息**/
	public static final String DELETE_ALL_SHARE_MESSAGE = HOST + "/api/message/deleteAllShareMsg";

}
