/*
 * Carries user data that is not a table column: the list of shares this user has made to the
 * current user, stored by reference.
 */
package com.solvatro.entity;

import java.util.List;

/**
 * 说明:用户基类,放不属于User表字段的属性<br>
 */
public class UserBaseBean extends BaseBean {
	/** 该用户共享给我的共享列表 */
	private List<Share> shares;

	/** 该用户共享给我的共享列表 */
	public List<Share> getShares() {
		return shares;
	}

	/** 该用户共享给我的共享列表 */
	public void setShares(List<Share> shares) {
		this.shares = shares;
	}
}
