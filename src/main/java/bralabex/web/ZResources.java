/*
 * Holds shared Chinese user-facing text as string constants: yes/no labels for boolean values and
 * the success, failure and error messages for common request, login, session, captcha and data
 * conflicts.
 */
package bralabex.web;

/**
 * zSoft框架(含子项目)中需要用到的通用资源文本
 *
 */
public abstract class ZResources {

	/**
	 * TEXT_TRUE and TEXT_FALSE are the display pair for a boolean value, so they should be changed
	 * together.
	 */
	public static final String TEXT_TRUE = "是";

	public static final String TEXT_FALSE = "否";

	// 相关消息
	public static final String MSG_SUCCESS = "操作成功";
	public static final String MSG_FAILURE = "抱歉，操作失败";

	/**
	 * The messages from here down each describe one failure case and are meant to be shown to the
	 * user as they are.
	 */
	public static final String MSG_BAD_REQUEST = "错误的请求";
	public static final String MSG_UNAUTHORIZED = "无权限进行此操作";
	public static final String MSG_UNAUTHENTICATED = "请先登录";
	public static final String MSG_DATA_NOT_FOUND = "找不到你要访问的数据";
	public static final String MSG_STALE_STATE = "别人已先于您修改了该数据。操作失败";
	public static final String MSG_INCORRECT_USER_PWD = "账号或密码不正确";
	public static final String MSG_INCORRECT_CURRENT_PWD = "原密码不正确";
	public static final String MSG_DISABLED_USER = "账号已被停用，不能登录";
	public static final String MSG_LOCKED_USER = "账号已被锁定，暂时不能登录";
	public static final String MSG_ABNORMAL_USER_STATE = "账号异常，不能操作";
	public static final String MSG_DUPLICATE_NAME = "该名称已存在，请重新选择";
	public static final String MSG_DUPLICATE_USER = "该账号已存在，请重新选择";
	public static final String MSG_BAD_FORMAT_DATA = "请求的数据格式不正确";
	public static final String MSG_INVALID_DATA = "填写的内容有遗漏或不正确";
	public static final String MSG_INCORRECT_CAPTCHA_ANSWER = "请输入正确的验证码";
	public static final String MSG_SESSION_EXPIRED = "您已长时间未操作，请重新登录";
	public static final String MSG_CAPTCHA_EXPIRED = "验证码已过期，请重新验证";
	public static final String MSG_ENCRYPTION_KEY_EXPIRED = "您在此停留太久，安全加密信息已过期，请重新登录";

	/**
	 * An abstract class with only a private constructor can't be instantiated or subclassed from
	 * outside, so the constants are reached only statically.
	 */
	private ZResources() {}
}
