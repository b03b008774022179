/*
 * Holds one user's account data: name, password, email, login flag, phone identifier and phone
 * number. It also keeps the sync version numbers for notebooks, groups, shares and contacts. Each
 * field is public and mirrored by a getter and setter that pass the value through without checks,
 * so a caller can set any version number lower than before.
 */
package com.solvatro.entity;

/**
 * 说明:用户javabean对象<br>
 */
public class User extends UserBaseBean{
	/**
	 * userID is the account key; NoteBook, NoteInfo and UsedCount each carry a userID string field
	 * of the same name.
	 */
	public String userID;
	/** 用户唯一名称 */
	public String userName;
	/** 用户密码 */
	public String password;
	/** 用户邮箱 */
	public String email;
	/** 是否登录（0：否；1：是） */
	public int isLogin;
	/** 上次同步笔记本版本号 */
	public int noteBookLastSynVer;
	/** 当前同步笔记本版本号 */
	public int noteBookCurSynVer;
	/** 当前同步分组版本号 */
	public int groupCurVer;
	/** 当前共享(组)和查看共享版本号;就是groupverDic里面true的版本号 */
	public int recShareCurVer;
	/** 当前共享(我创建的)和查看共享版本号;就是groupverDic里面false的版本号 */
	public int myShareCurVer;
	/** 当前(按标签)共享和查看共享版本号;就是groupverDic里面false的版本号 */
	public int tagShareCurVer;
	/** 手机标志 */
	public String phoneIdentify;
	/** 上次同步标签版本号 */
	public int tagShareLastVer;
	/** 手机号码 */
	public String phoneNum;
	/** 联系人当前同步号 */
	public int contactsCurVer;
	
	/** 上次同步标签版本号 */
	public int getTagShareLastVer() {
		// tagShareLastVer and tagShareCurVer can differ freely; nothing here keeps one ahead of
		// the other.
		return tagShareLastVer;
	}

	/** 上次同步标签版本号 */
	public void setTagShareLastVer(int tagShareLastVer) {
		this.tagShareLastVer = tagShareLastVer;
	}

	/**用户唯一ID*/
	public String getUserID() {
		return userID;
	}
	
	/**用户唯一ID*/
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	/**用户唯一名称*/
	public String getUserName() {
		return userName;
	}
	
	/**用户唯一名称*/
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**用户密码*/
	public String getPassword() {
		return password;
	}
	
	/**用户密码*/
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**用户邮箱*/
	public String getEmail() {
		return email;
	}
	
	/**用户邮箱*/
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**是否登录*/
	public int getIsLogin() {
		// isLogin is an int; the comment gives 0 and 1, and any other value is stored as given.
		return isLogin;
	}
	
	/**是否登录*/
	public void setIsLogin(int isLogin) {
		this.isLogin = isLogin;
	}
	
	/**上次同步笔记本版本号 */
	public int getNoteBookLastSynVer() {
		// noteBookLastSynVer and noteBookCurSynVer are separate ints; nothing here compares them
		// or copies one into the other.
		return noteBookLastSynVer;
	}
	
	/**上次同步笔记本版本号 */
	public void setNoteBookLastSynVer(int noteBookLastSynVer) {
		this.noteBookLastSynVer = noteBookLastSynVer;
	}
	
	/**当前同步笔记本版本号 */
	public int getNoteBookCurSynVer() {
		return noteBookCurSynVer;
	}
	
	/**当前同步笔记本版本号 */
	public void setNoteBookCurSynVer(int noteBookCurSynVer) {
		this.noteBookCurSynVer = noteBookCurSynVer;
	}
	
	/**当前同步分组版本号 */
	public int getGroupCurVer() {
		return groupCurVer;
	}
	
	/**当前同步分组版本号 */
	public void setGroupCurVer(int groupCurVer) {
		this.groupCurVer = groupCurVer;
	}
	
	/**当前共享(组)和查看共享版本号;就是groupverDic里面true的版本号 */
	public int getRecShareCurVer() {
		return recShareCurVer;
	}
	
	/**当前共享(组)和查看共享版本号;就是groupverDic里面true的版本号 */
	public void setRecShareCurVer(int recShareCurVer) {
		this.recShareCurVer = recShareCurVer;
	}

	/**当前共享(我创建的)和查看共享版本号;就是groupverDic里面false的版本号 */
	public int getMyShareCurVer() {
		return myShareCurVer;
	}

	/**当前共享(我创建的)和查看共享版本号;就是groupverDic里面false的版本号 */
	public void setMyShareCurVer(int myShareCurVer) {
		this.myShareCurVer = myShareCurVer;
	}

	/**当前(按标签)共享和查看共享版本号;就是groupverDic里面false的版本号 */
	public int getTagShareCurVer() {
		// tagShareCurVer carries the same descriptive text as myShareCurVer, yet the two are
		// distinct fields set independently.
		return tagShareCurVer;
	}

	/**当前(按标签)共享和查看共享版本号;就是groupverDic里面false的版本号 */
	public void setTagShareCurVer(int tagShareCurVer) {
		this.tagShareCurVer = tagShareCurVer;
	}
	
	/** 手机标志*/
	public String getPhoneIdentify() {
		return phoneIdentify;
	}

	/** 手机标志*/
	public void setPhoneIdentify(String phoneIdentify) {
		this.phoneIdentify = phoneIdentify;
	}

	/**手机号码*/
	public String getPhoneNum() {
		return phoneNum;
	}
	
	/**手机号码*/
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	
	/**联系人当前同步版本号*/
	public int getContactsCurVer() {
		// contactsCurVer has no last-version partner in this class, unlike the notebook and tag
		// share versions.
		return contactsCurVer;
	}
	
	/**联系人当前同步版本号*/
	public void setContactsCurVer(int contactsCurVer) {
		this.contactsCurVer = contactsCurVer;
	}

}
