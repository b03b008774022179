/*
 * Wraps the soft keyboard's InputConnection for a BaseNote so that committed text and Enter or
 * Space keys respect a limit of 1500 as measured by calContentCount. The wrapper inserts text
 * itself through baseNote.insertIntoEditText and reports to the UI through Handler messages:
 * SHOW_MESSAGE when the limit is hit, SELECTION_CHANGE with the new cursor position in arg1 after
 * a background insert, and DEL for backspace. Because the constructor stores itself in a static
 * field, getConnection returns the most recently created instance.
 */
package com.solvatro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * Limit the input text
 */
@SuppressLint("NewApi")
public class LimitInputConnection extends InputConnectionWrapper implements InputConnection{


	public LimitInputConnection(InputConnection target, boolean mutable,
			BaseNote baseNote,Handler handler,Context context) {
		super(target, mutable);
		this.baseNote = baseNote;
		this.handler = handler;
		// Each new connection replaces the previous one in the static field.
		instanceConnection = this;
		this.context = context;
	}
	
	private static LimitInputConnection instanceConnection;
	
	private BaseNote baseNote;
	
	private Handler handler;
	
	private Context context;

	
	public static LimitInputConnection getConnection(){
		return instanceConnection;
	}
	
	@Override
	public boolean commitText(final CharSequence text ,int newCursorPosition) {
		int beforecount = baseNote.calContentCount(baseNote.getEditableText().toString());
		
		final int jianpanIndex = baseNote.getSelectionStart();
		
		// A negative selection start means there is no cursor, so the input is dropped.
		if(jianpanIndex>=0){
			// A count of exactly 1500 still takes the else branch. With text "ab" the new length
			// is 1502 and delcount is 2, so an empty string is inserted and the message is shown.
			if(beforecount>1500){
				handler.sendEmptyMessage(SHOW_MESSAGE);
			}else{
				int newlength = text.length() + beforecount ; //Current character plus the text input length
				// For example, a count of 1498 and text "abcd" give a new length of 1502 and a
				// delcount of 2, so only "ab" is kept.
				int delcount = newlength-1500;		
				if(delcount>0){
					CharSequence textAfter = text.subSequence(0, text.length()-delcount); //To retain part of the value
					// The truncated insert runs on the calling thread, and no SELECTION_CHANGE is
					// sent for it.
					baseNote.insertIntoEditText(baseNote.spanJianPan(textAfter.toString()), jianpanIndex);
					handler.sendEmptyMessage(SHOW_MESSAGE);					
				}else{					
					// The spanned text is built before the thread starts. In finally, the thread
					// always sends SELECTION_CHANGE with arg1 set to the index plus the span
					// length, for example 10 + 3 = 13, and clears the builder only after reading
					// its length.
					final SpannableStringBuilder ssBuilder = baseNote.spanJianPan(text.toString());
					Selection.removeSelection(baseNote.getText());
					Thread insertThread = new Thread(){
						public void run() {
							try {
								baseNote.insertIntoEditText(ssBuilder, jianpanIndex);
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								Message msg = Message.obtain();
								msg.what = SELECTION_CHANGE;
								msg.arg1 = jianpanIndex + ssBuilder.length();
								handler.sendMessage(msg);
								ssBuilder.clear();
							}
						}
					};
					insertThread.setDaemon(true);
					insertThread.start();
				}				
			}
		}
		// Returning false after inserting the text here keeps the wrapped connection from
		// committing it again.
		return false;		
	}
	
	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		return false;
	}
	

	/**
	 * Handler message codes.
	 */
	private static final int DEL = 1500;
	
	private static final int SHOW_MESSAGE = 980;
	
	private static final int SELECTION_CHANGE = 670; 
	
	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		// Only ACTION_UP events are handled; key-down events fall through and return false.
		if(event != null && event.getAction()==KeyEvent.ACTION_UP){
			if(event.getKeyCode()==KeyEvent.KEYCODE_DEL){
				handler.sendEmptyMessage(DEL);
			}else if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER || event.getKeyCode()==KeyEvent.KEYCODE_SPACE){								
				// Enter and Space each count as one more unit, so a note already at 1500 is
				// rejected, since 1501 > 1500.
				int totalcount = baseNote.calContentCount(baseNote.getEditableText().toString());
				int newlength = totalcount + 1 ;
				if(newlength>1500){
					handler.sendEmptyMessage(SHOW_MESSAGE);			
				}else{							
					int selection = baseNote.getSelectionStart();
					if(selection>=0){
						if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
							add("\n",selection);
						}else if(event.getKeyCode() == KeyEvent.KEYCODE_SPACE){
							// Space inserts a tab character, not a space.
							add("\t",selection);
						}
						return true;
					}
				}
			}else{
				// Every other key is consumed on key-up without any action.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The cursor is moved one past selection because add only inserts one-character strings.
	 */
	private void check(int selection){
		Message msg = Message.obtain();
		msg.what = SELECTION_CHANGE;
		msg.arg1 = selection+1;
		handler.sendMessage(msg);		
	}
	
	private void add(final String str,final int selection){
		// The selection is removed before the background insert starts.
		Selection.removeSelection(baseNote.getText());
		Thread insert = new Thread(){			
			public void run() {
				try {
					baseNote.insertIntoEditText(new SpannableStringBuilder(str), selection);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					check(selection);
				}
			}
			
		};
		insert.setDaemon(true);
		insert.start();
	}
	
}
