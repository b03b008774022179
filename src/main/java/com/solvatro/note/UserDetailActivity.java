/*
 * Shows a user's name taken from the "name" extra and closes when the save image is tapped. The
 * "myId" extra is also read and kept. Both URI constants resolve the same share endpoint under
 * HttpPaths.WEB_URL. The address view is wired to onClick, but the switch there has no case for
 * it, so tapping it does nothing.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.controller.BaseActivity;

import java.net.URI;

public class UserDetailActivity extends BaseActivity implements OnClickListener {

	private ImageView zhuti_map;
	private ImageView headImage;
	private TextView user_name;
	private String username;
	private ImageView user_exit;
	private TextView address;
	private String addresstext;
	private String myId;


	public static final URI PHOTO_SERVER_URL = URI.create(HttpPaths.WEB_URL + "/share/share_getOneShowShare.action");
	private static URI USER_DETAIL_ADDRESS_URL = URI
			.create(HttpPaths.WEB_URL + "/share/share_getOneShowShare.action");


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_detail);
		zhuti_map = (ImageView) this.findViewById(R.id.theme);
		headImage = (ImageView) this.findViewById(R.id.headImg);
		user_exit = (ImageView) this.findViewById(R.id.save);
		user_name = (TextView) this.findViewById(R.id.person_name);
		address = (TextView) this.findViewById(R.id.address_Text);
		user_exit.setOnClickListener(this);
		address.setOnClickListener(this);

		username = this.getIntent().getStringExtra("name");
		myId = this.getIntent().getStringExtra("myId");
		user_name.setText(username);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.save:
			finish();
			break;

		}
	}


}
