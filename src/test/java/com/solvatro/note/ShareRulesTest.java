/*
 * Tests the rules that the share, contact and group screens rely on. The setup helpers register
 * users and build a group directly on the server through post, so the tests start from a known
 * state. The groupTab helper opens FriendActivity from the share tab on its groups list. Each test
 * acts through the screens and then checks the result in three places: the lists on screen, the
 * local DAOs and the server's responses.
 */
package com.solvatro.note;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.GroupListAdapter;
import com.solvatro.dao.GroupDetailDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the share, contact and group jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest extends ShareTestBase {

	/** A share to a group reaches its members through the group, and stops when a member leaves. */
	@Test
	public void groupShareReachesMembersUntilTheyLeave() throws Exception {
		// Starts with a and b registered, b in a's group "team", and a logged in.
		User[] ab = aWithBInTeam();
		User a = ab[0], b = ab[1];
		FriendActivity friend = groupTab();
		// Before any sharing, the first group in a's list must be "team".
		assertEquals("team", ((GroupListAdapter) ((ExpandableListView) friend.findViewById(R.id.elv_grouplist))
				.getExpandableListAdapter()).groups.get(0).getGroupName());
		NoteInfo note = writeNote(a, firstBook(a), "for the team", "hello team");

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.iv_add).performClick();
		ShareToOtherActivity to = follow(share, ShareToOtherActivity.class);
		pickNote((ExpandableListView) to.findViewById(R.id.elv_sharebook), note);
		to.findViewById(R.id.iv_add).performClick();
		settle(800);
		Dialog who = dialogWith(R.id.sharemem_grouplist);
		// sharemem_righttitle switches the share dialog from contacts to groups. a has exactly one
		// group.
		who.findViewById(R.id.sharemem_righttitle).performClick();
		ListView groups = (ListView) who.findViewById(R.id.sharemem_grouplist);
		// This row view is built by the adapter, and its group box is ticked before confirming.
		assertEquals(1, groups.getAdapter().getCount());
		((CheckBox) groups.getAdapter().getView(0, null, groups).findViewById(R.id.cb_group)).setChecked(true);
		who.findViewById(R.id.sharemem_sure).performClick();
		settle(2500);
		assertEquals(to.getString(R.string.share_success), toast());

		// b logs in. The shared note must be the first one in b's received list.
		loginAs(b);
		ShareActivity tab = BrowseSharesTest.openShareTab();
		assertEquals(note.getNoteID(), BrowseSharesTest.received(tab).get(0).getNoteID());

		// B leaves the group (long press on a group someone else made)
		friend = groupTab();
		// b did not make the group, so the first option on long press makes b leave it. After
		// confirming, the list, the local GroupInfoDao rows and the server's shares for b must all
		// be empty.
		ExpandableListView list = (ExpandableListView) friend.findViewById(R.id.elv_grouplist);
		longPress(list, 0);
		ContactsGroupsTest.chooseInList(0);
		dialogWith(R.id.textviewdialog_queding).findViewById(R.id.textviewdialog_queding).performClick();
		settle(800);
		assertEquals(friend.getString(R.string.exit_group_success), toast());
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		assertEquals(0, new GroupInfoDao(friend).getGroupInfoList(b.getUserID()).size());

		tab = BrowseSharesTest.openShareTab();
		assertEquals(0, BrowseSharesTest.received(tab).size());
		assertEquals(0, post("share/share_getReceiveShareLastVer", "userInfo", idOf(b)).getJSONArray("shares").size());
		// a's group details on the server must no longer contain b's user id.
		assertTrue(!post("groupInfo/groupInfo_getGroupVer", "userInfo", idOf(a)).getJSONArray("detailsServer")
				.toJSONString().contains(b.getUserID()));
	}

	/** Deleting a contact also takes him out of the groups the user made; dissolving a group removes it. */
	@Test
	public void deletedContactLeavesMyGroupsAndDissolvedGroupGoes() throws Exception {
		User[] ab = aWithBInTeam();
		User a = ab[0], b = ab[1];
		FriendActivity friend = groupTab();
		ExpandableListView groups = (ExpandableListView) friend.findViewById(R.id.elv_grouplist);
		GroupListAdapter adapter = (GroupListAdapter) groups.getExpandableListAdapter();
		// Before the deletion, the team's members are exactly b.
		assertEquals(ContactsGroupsTest.names(b), ContactsGroupsTest.memberNames(adapter.groups.get(0)));

		// contacts tab: long press B, confirm
		friend.findViewById(R.id.ll_lefttitle).performClick();
		settle(800);
		ListView contacts = (ListView) friend.findViewById(R.id.country_lvcountry);
		// Long-clicks b's row, built by the adapter, and confirms the dialog. This removes b from
		// the contacts list.
		contacts.getAdapter().getView(0, null, contacts).performLongClick();
		dialogWith(R.id.textviewdialog_queding).findViewById(R.id.textviewdialog_queding).performClick();
		settle(800);
		assertEquals(0, contacts.getAdapter().getCount());
		// The team still exists locally, but GroupDetailDao returns no rows for it as seen by a.
		GroupInfo team = new GroupInfoDao(friend).getGroupInfoList(a.getUserID()).get(0);
		assertEquals(0, new GroupDetailDao(friend).getGroupDetailList(team, a).size());

		// groups tab: dissolve
		friend.findViewById(R.id.ll_righttitle).performClick();
		settle(800);
		longPress(groups, 0);
		// For a group a made, option 2 dissolves it. Afterwards no groups are left on screen or in
		// the server's groupsServer.
		ContactsGroupsTest.chooseInList(2);
		dialogWith(R.id.textviewdialog_queding).findViewById(R.id.textviewdialog_queding).performClick();
		settle(800);
		assertEquals(friend.getString(R.string.del_group_success), toast());
		assertEquals(0, groups.getExpandableListAdapter().getGroupCount());
		assertEquals(0, post("groupInfo/groupInfo_getGroupVer", "userInfo", idOf(a)).getJSONArray("groupsServer").size());
	}

	/** Refusals: a contact added twice, a share with nobody chosen. */
	@Test
	public void refusals() throws Exception {
		User a = register(unique("a"));
		User b = register(unique("b"));
		// b is already a's contact before a opens the contacts screen.
		addContact(a, b);
		loginAs(a);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.iv_logo).performClick();
		FriendActivity friend = follow(share, FriendActivity.class);
		settle(800);
		friend.findViewById(R.id.iv_add).performClick();
		ContactsGroupsTest.typeInDialog(b.getUserName());
		// Adding b again keeps the edit dialog open, with an error on its text field. The dialog
		// is dismissed so the next add opens a fresh one.
		Dialog twice = dialogWith(R.id.edittextdialog_content);
		assertEquals("该联系人已存在", String.valueOf(((EditText) twice.findViewById(R.id.edittextdialog_content)).getError()));
		twice.dismiss();
		friend.findViewById(R.id.iv_add).performClick();
		// Adding oneself is refused with a toast. The contact list still holds only b.
		ContactsGroupsTest.typeInDialog(a.getUserName());
		assertEquals("不能添加自己为联系人", toast());
		assertEquals(1, ((ListView) friend.findViewById(R.id.country_lvcountry)).getAdapter().getCount());

		NoteInfo note = writeNote(a, firstBook(a), "kept", "not shared");
		share.findViewById(R.id.iv_add).performClick();
		ShareToOtherActivity to = follow(share, ShareToOtherActivity.class);
		pickNote((ExpandableListView) to.findViewById(R.id.elv_sharebook), note);
		to.findViewById(R.id.iv_add).performClick();
		settle(800);
		// Confirming without choosing anyone shows the no_groupUser toast, and the server holds no
		// shares from a.
		dialogWith(R.id.sharemem_sure).findViewById(R.id.sharemem_sure).performClick();
		settle(800);
		assertEquals(to.getString(R.string.no_groupUser), toast());
		assertEquals(0, post("share/share_getMyShareLastVer", "userInfo", idOf(a)).getJSONArray("shares").size());
	}

	/** A and B registered, B A's contact and member of A's group "team"; A logged in. Returns { a, b }. */
	private static User[] aWithBInTeam() throws Exception {
		// Registers both users and links them on the server before a logs in. Screens opened
		// afterwards can then load the contact and the group.
		User a = register(unique("a"));
		User b = register(unique("b"));
		addContact(a, b);
		makeGroup(a, "team", b);
		loginAs(a);
		return new User[] { a, b };
	}

	private static String idOf(User u) {
		// Builds the userInfo JSON with just the user id. The id is inserted as it stands, so it
		// must contain no quote or backslash.
		return "{\"userID\":\"" + u.getUserID() + "\"}";
	}

	/** The owner makes a group with members on the server, as FriendActivity posts it. */
	private static String makeGroup(User owner, String name, User... members) throws Exception {
		// First posts the group with the owner as its single detail. Then it reads the new groupID
		// from groupServer and posts each member's id and name as that group's contacts.
		JSONObject g = new JSONObject();
		g.put("groupName", name);
		g.put("createUserID", owner.getUserID());
		JSONObject d = new JSONObject();
		d.put("userID", owner.getUserID());
		d.put("userName", owner.getUserName());
		String groupID = post("groupInfo/groupInfo_add", "groupInfo", g.toJSONString(), "groupDetail", d.toJSONString())
				.getJSONObject("groupServer").getString("groupID");
		JSONArray cs = new JSONArray();
		for (User m : members) {
			JSONObject c = new JSONObject();
			c.put("userID", m.getUserID());
			c.put("userName", m.getUserName());
			cs.add(c);
		}
		post("groupDetail/groupDetail_add", "groupInfo", "{\"groupID\":\"" + groupID + "\"}", "contacts", cs.toJSONString());
		return groupID;
	}

	/** FriendActivity from the share tab, switched to its groups. */
	private static FriendActivity groupTab() throws Exception {
		// Opens FriendActivity from the share tab's logo. After the first settle it switches to
		// the groups side, then waits again for that list to load.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.iv_logo).performClick();
		FriendActivity friend = follow(share, FriendActivity.class);
		settle(500);
		friend.findViewById(R.id.ll_righttitle).performClick();
		settle(800);
		return friend;
	}
}
