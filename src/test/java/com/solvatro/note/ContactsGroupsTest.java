/*
 * Drives the friend screen opened from ShareActivity: adding contacts, then building, renaming and
 * editing one group. Each step works through a dialog found by dialogWith and waits with settle.
 * Results are read from the adapters, then compared with GroupInfoDao and GroupDetailDao on the
 * device and with the server's group list as seen by a member. addMember, typeInDialog and
 * chooseInList repeat the dialog steps, and names and memberNames reduce users and members to user
 * names for comparison.
 */
package com.solvatro.note;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.adapter.GroupListAdapter;
import com.solvatro.dao.GroupDetailDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupDetail;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** J16: contacts and groups, reached from the share tab's friend icon. */
@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsTest extends ShareTestBase {

	@Test
	public void contactsAndGroupFromTheShareTab() throws Exception {
		User a = register(unique("a"));
		User b = register(unique("b"));
		User c = register(unique("c"));
		loginAs(a);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		settle(1000);
		share.findViewById(R.id.iv_logo).performClick();
		FriendActivity friend = follow(share, FriendActivity.class);
		settle(500);

		// an unknown name: the server's message is shown, nothing is added
		friend.findViewById(R.id.iv_add).performClick();
		// No user has this name. The toast carries the server's message, and no contact is added.
		typeInDialog("nobody" + b.getUserName());
		assertEquals("该用户不存在", toast());
		friend.findViewById(R.id.iv_add).performClick();
		typeInDialog(b.getUserName());
		assertEquals(friend.getString(R.string.add_con_success), toast());
		friend.findViewById(R.id.iv_add).performClick();
		typeInDialog(c.getUserName());
		ListView contacts = (ListView) friend.findViewById(R.id.country_lvcountry);
		// Contacts are listed in the order they were added, B then C.
		assertEquals(2, contacts.getAdapter().getCount());
		assertEquals(b.getUserName(), ((Contacts) contacts.getAdapter().getItem(0)).getUserName());
		assertEquals(c.getUserName(), ((Contacts) contacts.getAdapter().getItem(1)).getUserName());

		// a group: made by A, who is its first member
		friend.findViewById(R.id.ll_righttitle).performClick();
		settle(500);
		friend.findViewById(R.id.iv_add).performClick();
		typeInDialog("team");
		ExpandableListView groups = (ExpandableListView) friend.findViewById(R.id.elv_grouplist);
		GroupListAdapter adapter = (GroupListAdapter) groups.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals("team", adapter.groups.get(0).getGroupName());

		// the list of members leaves out the user himself
		addMember(friend, groups, b.getUserName());
		assertEquals(names(b), memberNames(adapter.groups.get(0)));

		// rename
		longPress(groups, 0);
		chooseInList(1);
		Dialog rename = dialogWith(R.id.edittextdialog_content);
		assertEquals("team", ((EditText) rename.findViewById(R.id.edittextdialog_content)).getText().toString());
		typeInDialog("crew");
		assertEquals(friend.getString(R.string.edit_group_success), toast());
		assertEquals("crew", adapter.groups.get(0).getGroupName());

		// remove B, then add B again
		groups.expandGroup(0);
		// After expandGroup the header is at flat position 0, followed by the members. A member at
		// index 0 is therefore row 1.
		int bRow = 1 + memberNames(adapter.groups.get(0)).indexOf(b.getUserName());
		longPress(groups, bRow);
		// On a member's row, choice 0 removes the member, after a confirmation.
		chooseInList(0);
		dialogWith(R.id.textviewdialog_queding).findViewById(R.id.textviewdialog_queding).performClick();
		settle(500);
		assertEquals(friend.getString(R.string.del_mem_success), toast());
		assertEquals(names(), memberNames(adapter.groups.get(0)));
		addMember(friend, groups, b.getUserName());
		assertEquals(names(b), memberNames(adapter.groups.get(0)));

		// what is stored on the device matches the server
		GroupInfo stored = new GroupInfoDao(friend).getGroupInfoList(a.getUserID()).get(0);
		assertEquals("crew", stored.getGroupName());
		assertEquals(names(b), memberNames(new GroupDetailDao(friend).getGroupDetailList(stored, a)));
		// B, as a member, receives the renamed group from getGroupVer.
		assertEquals("crew", post("groupInfo/groupInfo_getGroupVer", "userInfo", "{\"userID\":\"" + b.getUserID() + "\"}")
				.getJSONArray("groupsServer").getJSONObject(0).getString("groupName"));
	}

	private static void addMember(FriendActivity friend, ExpandableListView groups, String name) throws Exception {
		// On the group header, choice 0 opens the contact picker.
		longPress(groups, 0);
		chooseInList(0);
		settle(500);
		Dialog pick = dialogWith(R.id.condlg_lvcountry);
		ListView list = (ListView) pick.findViewById(R.id.condlg_lvcountry);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Checks the box on a freshly built row for the matching contact. The success toast
			// after condlg_sure shows the choice reached the activity.
			if (((Contacts) list.getAdapter().getItem(i)).getUserName().equals(name)) {
				((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.cb_member)).setChecked(true);
			}
		}
		pick.findViewById(R.id.condlg_sure).performClick();
		settle(500);
		assertEquals(friend.getString(R.string.add_mem_success), toast());
	}

	/** Types into the open text dialog and confirms it. */
	static void typeInDialog(String text) throws Exception {
		Dialog d = dialogWith(R.id.edittextdialog_content);
		((EditText) d.findViewById(R.id.edittextdialog_content)).setText(text);
		d.findViewById(R.id.edittextdialog_queding).performClick();
		settle(500);
	}

	/** Taps a row of the open list dialog. */
	static void chooseInList(int row) throws Exception {
		ListView lv = (ListView) dialogWith(R.id.listviewdialog_lv).findViewById(R.id.listviewdialog_lv);
		// The row index serves as both position and id.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		settle(200);
	}

	static List<String> names(User... users) {
		List<String> l = new ArrayList<String>();
		for (User u : users) {
			l.add(u.getUserName());
		}
		return l;
	}

	static List<String> memberNames(GroupInfo g) {
		return memberNames(g.getDetails());
	}

	/**
	 * Names keep the order of the details, so each comparison checks order too.
	 */
	static List<String> memberNames(List<GroupDetail> details) {
		List<String> l = new ArrayList<String>();
		for (GroupDetail d : details) {
			l.add(d.getUserName());
		}
		return l;
	}
}
