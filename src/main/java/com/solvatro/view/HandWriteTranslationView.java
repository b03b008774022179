/*
 * Inflates handwrite_translation_item into this LinearLayout and fills two text fields. The
 * original comes from beforeStr passed through editContent.getContent with the bitmap table; the
 * translation is afterStr as given. Both fields use 60% of the note's default text size.
 * getTranslatedStr reads back the translated field, so any edits the user makes there are what the
 * caller receives.
 */
package com.solvatro.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvatro.model.PageModelInfo;
import com.solvatro.note.R;

import java.util.Hashtable;

/**
 * HandWriteTranslationView
 */
public class HandWriteTranslationView extends LinearLayout {

	/**EditText Original Before translation*/
	private EditText etBefore;
	
	/**EditText Translated*/
	private EditText etAfter;
	
	private Hashtable<String, PageModelInfo> transationBitmapTables;
	
	public HandWriteTranslationView(Context context,
			SpannableStringBuilder beforeStr, SpannableStringBuilder afterStr,
			Hashtable<String, PageModelInfo> transationBitmapTables,MyNote editContent) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.handwrite_translation_item, this);
		
		etBefore = (EditText) findViewById(R.id.et_Original);

		etAfter = (EditText) findViewById(R.id.et_Translated);
		
		// COMPLEX_UNIT_PX applies no density scaling: a default size of 40 px gives 24 px.
		etBefore.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(float) (editContent.getDefaulttextSize() * 0.6));
		
		etAfter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(float) (editContent.getDefaulttextSize() * 0.6));		

		// Only the plain string of beforeStr is passed to getContent, so any spans it carries are
		// dropped first.
		etBefore.setText(editContent.getContent(beforeStr.toString(), transationBitmapTables));
		etAfter.setText(afterStr);
	}

	public String getTranslatedStr() {

		return etAfter.getText().toString();
	}

}
