/*
 * Carries group data that is not a table column: the member list and a UI selection flag. The list
 * is stored by reference, so changes made through the caller's list are seen here too.
 */
package com.solvatro.entity;

import java.util.List;

/**
 * 说明:分组基类,放不属于GroupInfo表字段的属性<br>
 */
public class GroupInfoBaseBean extends BaseBean {
	/** 组成员 */
	private List<GroupDetail> details;
	/** 是否被选中,UI展示使用 */
	private boolean checked;

	/** 组成员 */
	public List<GroupDetail> getDetails() {
		return details;
	}

	/** 组成员 */
	public void setDetails(List<GroupDetail> details) {
		this.details = details;
	}

	/** 是否被选中,UI展示使用 */
	public boolean getChecked() {
		return checked;
	}

	/** 是否被选中,UI展示使用 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
