/*
 * Collects one line of text and returns it to the caller as the "name" extra with RESULT_OK. An
 * empty entry shows a toast and keeps the screen open, and cancel opens Person_detailActivity.
 */
package com.solvatro.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class NameEditActivity extends Activity {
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
					// Only a zero-length string blocks the result; whitespace alone is accepted
					// and returned.
					if(editText.getText().toString().length()==0){
						Toast.makeText(NameEditActivity.this,"\u8bf7\u8f93\u5165\u5185\u5bb9",Toast.LENGTH_LONG).show();	
					}
					else{
						Intent intent = new Intent();
						intent.putExtra("name",editText.getText().toString());
						NameEditActivity.this.setResult(RESULT_OK, intent);
						NameEditActivity.this.finish();
						}
					}
				});
			btncancle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				    // Cancel starts a new Person_detailActivity and finishes without setResult, so
				    // the caller receives RESULT_CANCELED.
				    Intent intent =new Intent();  
					intent.setClass(NameEditActivity.this,Person_detailActivity.class);
					NameEditActivity.this.startActivity(intent);
					NameEditActivity.this.finish();
					}
					});
				}
		}
