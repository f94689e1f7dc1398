/*
 * Read-only view of one endpoint: its path, raw annotation path, method string, permission number
 * and login flag, plus the javadoc of its class and method. The fields have no setters, so only
 * subclasses or same-package code fill them.
 */
package shz.spring.api;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.MethodDoc;

/**
 * 接口信息
 */
public class ApiInfoDto {
	/** 路径，路径变量为{} **/
	protected String path;
	/** 注解上的原始路径 **/
	protected String notePath;
	protected String method;
	protected int permission;
	protected boolean login;
	protected ClassDoc classDoc;
	protected MethodDoc methodDoc;

	public String getPath() {
		return path;
	}

	public String getNotePath() {
		return notePath;
	}

	public String getMethod() {
		return method;
	}

	public int getPermission() {
		return permission;
	}

	public boolean isLogin() {
		return login;
	}

	public ClassDoc getClassDoc() {
		return classDoc;
	}

	public MethodDoc getMethodDoc() {
		return methodDoc;
	}
}
