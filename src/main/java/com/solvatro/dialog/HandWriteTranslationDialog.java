/*
 * Shows a list of source strings with their translations, one HandWriteTranslationView per
 * TranslationInfo, plus confirm and cancel buttons whose actions the caller supplies. The views
 * are built in onCreate, which Dialog runs when it is first shown or created, so the button
 * setters and getResult need the dialog to have been created first. getResult joins the current
 * translated string of each row, in order.
 */
package com.solvatro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvatro.model.PageModelInfo;
import com.solvatro.model.TranslationInfo;
import com.solvatro.note.R;
import com.solvatro.view.HandWriteTranslationView;
import com.solvatro.view.MyNote;

import java.util.Hashtable;
import java.util.List;

public class HandWriteTranslationDialog extends Dialog {
private int screentHeight; 
private MyNote editContent;
private String selectContent;
private Context context;

private List<TranslationInfo> translationInfoList;
private Hashtable<String, PageModelInfo> transationBitmapTables;

private LinearLayout layoutTranslate;
private LinearLayout sureButton;
private LinearLayout cancelButton;
private TextView tvTranslated;
public HandWriteTranslationDialog(Context context, int theme,String selectContent,Hashtable<String, PageModelInfo> transationBitmapTables,List<TranslationInfo> translationInfoList,MyNote editContent) {
        super(context, theme);
        this.context = context;
        this.selectContent = selectContent;
        this.transationBitmapTables = transationBitmapTables;
        this.translationInfoList = translationInfoList;
        this.editContent = editContent;
    }
	/**
	 * Leaves the translation list and tables unset, so init adds no rows when the dialog is
	 * created.
	 */
	public HandWriteTranslationDialog(Context context, int theme) {
	        super(context, theme);
	        this.context = context;
	        
	    }
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.handwrite_translation);
	        init();
	 }
	 private void init(){
		 layoutTranslate = (LinearLayout)findViewById(R.id.layout_translation);
		 screentHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		 tvTranslated = (TextView)findViewById(R.id.tv_Translated);
		 // The header gets one twentieth of the display height in integer pixels; for example, a
		 // height of 1920 gives 96.
		 tvTranslated.setHeight(screentHeight*(1)/(20));
		 sureButton = (LinearLayout)findViewById(R.id.ll_surebutton);
		 cancelButton = (LinearLayout)findViewById(R.id.ll_canclebutton);
		 if(translationInfoList != null)
		 for(TranslationInfo info:translationInfoList){
			 // Each row gets the same bitmap table and note view, passed through unchanged.
			 HandWriteTranslationView handWriteTranslationView = new  HandWriteTranslationView(context,info.getStr(), info.getTranslatedStr(),transationBitmapTables,editContent);
			 layoutTranslate.addView(handWriteTranslationView);
		 }
		 
		 // Keeps the soft keyboard hidden when this dialog's window takes focus.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	 }
	 
	 public String getResult(){
		 int count = layoutTranslate.getChildCount();
		 StringBuilder stringBuilder = new StringBuilder();
		 for(int i=0;i<count;i++){
			 // Every child of layoutTranslate is cast to HandWriteTranslationView, so the layout
			 // must hold nothing else; with no rows the result is an empty string.
			 HandWriteTranslationView handWriteTranslationView = (HandWriteTranslationView)layoutTranslate.getChildAt(i);
			 String str = handWriteTranslationView.getTranslatedStr();
			 stringBuilder.append(str);
		 }
		 return stringBuilder.toString();
	 }
	 
	 /**
	  * sureButton is assigned in init, so calling this before onCreate throws
	  * NullPointerException.
	  */
	 public void setSrueButtonOnclickListener(View.OnClickListener listener){
		 sureButton.setOnClickListener(listener);
	 }
	 /**
	  * Like the confirm setter, this needs init to have run first.
	  */
	 public void setCancelButtonOnclickListener(View.OnClickListener listener){
		 cancelButton.setOnClickListener(listener);
	 }
	 
	 
}
