/*
 * Tests sharing notes through the share tab and from the editor, using ShareTestBase's helpers.
 * Those helpers register users, log in, add contacts, write notes and talk to the test server
 * directly. In the first test, user a shares one note with contact b and a second note with the
 * public. The test then checks that a shared note leaves the pick list, that the first note's zip
 * is not uploaded again, and what the server's share endpoints return. The second test shares from
 * the editor's share button. Both end by checking b's received shares and the note zip on the
 * server.
 */
package com.solvatro.note;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J13: share notes from the share tab's add button, to a contact and to the public. */
@RunWith(RobolectricTestRunner.class)
public class ShareNoteTest extends ShareTestBase {

	@Test
	public void shareANoteToAContactAndAnotherToThePublic() throws Exception {
		User a = register(unique("a"));
		User b = register(unique("b"));
		loginAs(a);
		addContact(a, b);
		NoteBook book = firstBook(a);
		NoteInfo forB = writeNote(a, book, "for b", "hello b, this is a");
		NoteInfo forAll = writeNote(a, book, "for all", "hello everyone");

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		// Gives the share tab time to finish its loading before its add button is used.
		settle(1000);
		share.findViewById(R.id.iv_add).performClick();
		ShareToOtherActivity to = follow(share, ShareToOtherActivity.class);
		ExpandableListView notes = (ExpandableListView) to.findViewById(R.id.elv_sharebook);

		// the first note to B
		pickNote(notes, forB);
		to.findViewById(R.id.iv_add).performClick();
		settle(1000);
		Dialog who = dialogWith(R.id.sharemem_lvcountry);
		ListView contacts = (ListView) who.findViewById(R.id.sharemem_lvcountry);
		// a's only contact is b, so the contact list in the dialog must hold exactly one entry.
		assertEquals(1, contacts.getAdapter().getCount());
		// The check box is ticked on a row view newly built by the adapter, not on one taken from
		// the list's layout.
		assertEquals(b.getUserName(), ((Contacts) contacts.getAdapter().getItem(0)).getUserName());
		((CheckBox) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.cb_member)).setChecked(true);
		who.findViewById(R.id.sharemem_sure).performClick();
		settle(3000);
		assertEquals(to.getString(R.string.share_success), toast());

		// the shared note leaves the list of notes to share
		assertFalse(listed(notes, forB));
		// Only the shared note drops out of the pick list; the unshared note stays.
		assertTrue(listed(notes, forAll));
		// This is where the server stores forB's uploaded zip. Setting its time to 1000 marks it,
		// so that if the second share uploaded it again, the time would change.
		File bZip = new File(server().dir(), "files/notes/" + a.getUserID() + "/" + book.getNoteBookID() + "/"
				+ forB.getNoteID() + ".zip");
		assertTrue(bZip.setLastModified(1000));

		// the second note to the public
		pickNote(notes, forAll);
		// This time the public box is ticked in place of a contact, which sends the note as a
		// public share.
		to.findViewById(R.id.iv_add).performClick();
		settle(1000);
		who = dialogWith(R.id.sharemem_public);
		((CheckBox) who.findViewById(R.id.sharemem_public)).setChecked(true);
		who.findViewById(R.id.sharemem_sure).performClick();
		settle(3000);
		assertEquals(to.getString(R.string.share_success), toast());
		// The zip's modified time must still be 1000 after the second share.
		assertEquals("the second share does not upload the first one's note again", 1000, bZip.lastModified());

		// the server has both shares and the notes' content
		String bInfo = "{\"userID\":\"" + b.getUserID() + "\"}";
		// Exactly one share reached b, and it is forB. The public note is not among b's received
		// shares.
		JSONArray received = post("share/share_getReceiveShareLastVer", "userInfo", bInfo).getJSONArray("shares");
		assertEquals(1, received.size());
		assertEquals(forB.getNoteID(), received.getJSONObject(0).getString("noteID"));
		// Fetches page 1 of public shares, up to 100 of them, with publicFlag "0". Both the share
		// list and the note contents must include forAll.
		JSONObject pub = post("share/share_getPublicShare", "userInfo", bInfo, "page", "1", "pageSize", "100",
				"publicFlag", "0");
		assertTrue(pub.getJSONArray("shares").toJSONString().contains(forAll.getNoteID()));
		assertTrue(pub.getJSONArray("noteInfos").toJSONString().contains("hello everyone"));
		// The zip is read as ISO-8859-1, which maps each byte to one char, so the entry name
		// "word.xml" in the raw archive can be found with contains.
		assertTrue(new String(download("notes/" + a.getUserID() + "/" + book.getNoteBookID() + "/"
				+ forB.getNoteID() + ".zip"), "ISO-8859-1").contains("word.xml"));
	}

	/** The editor's share button: 朋友圈, then the same contact dialog and upload. */
	@Test
	public void shareFromTheEditor() throws Exception {
		User a = register(unique("a"));
		User b = register(unique("b"));
		loginAs(a);
		addContact(a, b);
		NoteBook book = firstBook(a);
		NoteInfo note = writeNote(a, book, "from editor", "written in the editor");
		// the editor lists the contacts kept on the device: A has looked at his contacts once
		ShareActivity tab = Robolectric.buildActivity(ShareActivity.class).setup().get();
		// Opening the contacts screen once from the share tab stores the contacts on the device,
		// and the editor's dialog lists those stored contacts.
		tab.findViewById(R.id.iv_logo).performClick();
		follow(tab, FriendActivity.class);
		settle(800);
		// Opens the existing note, not a new one, by passing its notebook id, note id and current
		// sync version.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), NewDrawActivity.class);
		open.putExtra("isNew", false);
		open.putExtra("noteBookId", book.getNoteBookID());
		open.putExtra("noteInfoId", note.getNoteID());
		open.putExtra("subCurSynVer", note.getCurSynVer());
		open.putExtra("isopenselect", false);
		open.putExtra("islist", true);
		NewDrawActivity editor = EditorWriteTest.open(open).get();
		editor.findViewById(R.id.note_head_share).performClick();
		// The first entry of the share menu leads to the same contact dialog used on the share
		// tab.
		ContactsGroupsTest.chooseInList(0);
		settle(800);
		Dialog who = dialogWith(R.id.sharemem_lvcountry);
		// Ticks b's row by user name, then confirms. b's received shares on the server must then
		// hold exactly this note.
		tick((ListView) who.findViewById(R.id.sharemem_lvcountry), b.getUserName());
		who.findViewById(R.id.sharemem_sure).performClick();
		settle(2500);
		assertEquals(editor.getString(R.string.share_success), toast());
		JSONArray received = post("share/share_getReceiveShareLastVer", "userInfo",
				"{\"userID\":\"" + b.getUserID() + "\"}").getJSONArray("shares");
		assertEquals(1, received.size());
		assertEquals(note.getNoteID(), received.getJSONObject(0).getString("noteID"));
		assertTrue(new String(download("notes/" + a.getUserID() + "/" + book.getNoteBookID() + "/"
				+ note.getNoteID() + ".zip"), "ISO-8859-1").contains("word.xml"));
	}
}
