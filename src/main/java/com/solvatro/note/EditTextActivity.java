/*
 * Collects one line of text and returns it to the calling activity as the "address" extra with
 * RESULT_OK. An empty entry shows a toast and keeps the screen open. Cancelling opens
 * UserDetailActivity instead of returning a result.
 */
package com.solvatro.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class EditTextActivity extends Activity {
		private EditText editText;
		private Button btnok;
		private Button btncancle;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.edit_text);
			editText=(EditText) findViewById(R.id.edit_text);
			btnok=(Button)findViewById(R.id.OK);
			btncancle=(Button)findViewById(R.id.CANCLE);
			btnok.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Both a null and a zero-length Editable count as empty, so nothing is
					// returned until something is typed; whitespace alone passes.
					if(editText.getText()==null||editText.getText().length()==0){
						Toast.makeText(EditTextActivity.this,"\u8bf7\u8f93\u5165\u5185\u5bb9",Toast.LENGTH_LONG).show();	
					}
					else{
						Intent intent = new Intent();
						intent.putExtra("address",editText.getText().toString());
						EditTextActivity.this.setResult(RESULT_OK, intent);
						EditTextActivity.this.finish();
						}
					}
				});
			btncancle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				    // No setResult is called on this path, so a caller waiting in onActivityResult
				    // gets RESULT_CANCELED once this activity finishes.
				    Intent intent =new Intent();  
					intent.setClass(EditTextActivity.this,UserDetailActivity.class);
					EditTextActivity.this.startActivity(intent);
					EditTextActivity.this.finish();
					}
					});
				}
		}
