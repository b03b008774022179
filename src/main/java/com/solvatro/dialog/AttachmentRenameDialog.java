/*
 * Lets the user rename an attachment file in place while keeping its extension. The constructor
 * splits the old name at its first dot into a base name, which is shown for editing, and a suffix.
 * On confirm, showDialog joins the new base name and the suffix onto the directory of
 * attachmentpath and renames the file. On success it sends the old path, new name and new path to
 * the handler in a Bundle.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvatro.note.R;

import java.io.File;

public class AttachmentRenameDialog {

	private Item item;
	private Context context;
	private String oldattachmentname;
	private String oldattachmentfullname;
	// empty when the attachment name has no extension
	private String attachmentsuffix = "";
	private String attachmentpath;
	private Handler handler;
	private String title;

	public AttachmentRenameDialog(Context context, String title,
			String oldattachmentname, String attachmentpath, Handler handler) {
		this.context = context;
		this.title = title;
		this.oldattachmentfullname = oldattachmentname;
		this.attachmentpath = attachmentpath;
		this.handler = handler;
		// The split is at the first dot, so "a.b.txt" gives base "a" and suffix ".b.txt"; a name
		// without a dot leaves oldattachmentname null and the suffix empty.
		if (oldattachmentfullname != null && !"".equals(oldattachmentfullname)
				&& oldattachmentfullname.indexOf(".") != -1) {
			this.oldattachmentname = oldattachmentfullname.substring(0,
					oldattachmentfullname.indexOf("."));
			this.attachmentsuffix = oldattachmentfullname
					.substring(oldattachmentfullname.indexOf("."));
		}
	}

	public void showDialog() {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.draw_attachment_rename_dialog, null);

		item.edittextdialog_title = (TextView) view
				.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_quxiao = (TextView) view
				.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding = (TextView) view
				.findViewById(R.id.edittextdialog_queding);
		item.attachment_name = (EditText) view
				.findViewById(R.id.attachment_name);

		item.edittextdialog_title.setText(title);
		item.attachment_name.setText(oldattachmentname);

		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				alert.dismiss();
			}
		});

		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String name = item.attachment_name.getText().toString();
				if (name != null && !"".equals(name)) {
					// Submitting the unchanged base name closes the dialog without touching the
					// file or sending a message.
					if (name.equals(oldattachmentname)) {
						alert.cancel();
					} else {
						File from = new File(attachmentpath);
						// The directory is everything before the last '/'; for example,
						// attachmentpath "/n/photo.jpg" with suffix ".jpg" and typed "cat" gives
						// "/n/cat.jpg".
						String tofilepath = attachmentpath.substring(0,
								attachmentpath.lastIndexOf("/"))
								+ File.separator + name + attachmentsuffix;
						File to = new File(tofilepath);
						// An existing target keeps the dialog open with an error instead of
						// overwriting that file.
						if (to.exists()) {
							item.attachment_name
									.setError(context
											.getResources()
											.getString(
													R.string.draw_attachment_rename_exists));
						} else {
							if (from.exists()) {
								boolean flag = from.renameTo(to);
								if (flag) {
									Bundle bd = new Bundle();
									bd.putString("oldpath", attachmentpath);
									bd.putString("newname", name
											+ attachmentsuffix);
									bd.putString("newpath", attachmentpath
											.substring(0, attachmentpath
													.lastIndexOf("/"))
											+ File.separator
											+ name
											+ attachmentsuffix);
									Message msg = new Message();
									msg.setData(bd);
									handler.sendMessage(msg);
								}
							}

							// Reached whether or not the source existed or the rename succeeded,
							// so the dialog closes in all those cases, but only a successful
							// rename notifies the handler.
							alert.dismiss();
							alert.cancel();
						}
					}
				} else {
					item.attachment_name.setError(context.getResources()
							.getString(R.string.draw_attachment_rename_errornull));
				}
			}
		});

		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	public class Item {
		EditText attachment_name;
		TextView edittextdialog_title;
		TextView edittextdialog_queding;
		TextView edittextdialog_quxiao;
	}
}
