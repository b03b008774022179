/*
 * Undo and redo history for the MyNote editor. Each push records an edit as a StackEntity keyed by
 * a running index in a Hashtable. chexiao replays entries downward from index_chexiao and huifu
 * upward, inserting or deleting the recorded text and flipping the entry's state so the same entry
 * reverses next time. Undone entries are flagged, and the next push drops them, ending redo.
 * Consecutive overwrite entries are undone and redone in pairs.
 */
package com.solvatro.util;

import android.graphics.Bitmap;

import com.solvatro.entity.StackEntity;
import com.solvatro.view.MyNote;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 记录文本框内容的栈类,里面封装的属性见stackentity
 */
public class Stack {
	StackEntity stack;
	/**
	 * Toggled on each overwrite entry handled, so that a pair of overwrite entries is undone or
	 * redone as one step.
	 */
	private boolean isFugai = false;
	private MyNote editText;
	int index = -1;// 下标从0开始，每次增加都是加1，初始化的时候是-1
	Hashtable<Integer,StackEntity> list=new Hashtable<Integer, StackEntity>();
	/**
	 * Key of the next entry to undo; entries above it, up to index, can be redone.
	 */
	int index_chexiao = -1;

	public Stack(MyNote edittext) {
		editText = edittext;
	}

	/**
	 * 
	 * @param position 笔记编辑框中操作发生的位置
	 * @param isfugai 判断是否要进行覆盖操作，true:覆盖，false:插入
	 */
	public void push(int position,  String key,
			int state, boolean isfugai) {
		// Dropping undone entries first means a new edit ends the redo chain; with keys 0 to 4 and
		// 3 and 4 undone, index falls to 2 and the new entry gets key 3.
		removeHuiFu();
		stack=new StackEntity();
		index++;
		index_chexiao = index;
		stack.setPosition(position);
		stack.setKey(key);
		stack.setState(state);
		stack.setIsFugai(isfugai);
		stack.setIndex(index);
		list.put(index, stack);
	}
	/**
	 * 移除回复出来的堆栈对象
	 */
	private void removeHuiFu() {
		int length=list.size();
		for (int i = 0; i < length; i++) {
			if (list.get(i).isHuiFu()) {
				list.remove(i);
				index--;
			}
		}
	}

	public void chexiao() {
		try {
			if (index_chexiao > -1&&list.size()>index_chexiao) {
				stack=new StackEntity();
				stack= list.get(index_chexiao);
				int state = stack.getState();
				int pos = stack.getPosition();
				String str =stack.getKey();
				int index=stack.getIndex();
				// State 1 inserts the entry's text at its position, and any other state deletes
				// that many characters there; the state is then flipped so the opposite call does
				// the reverse.
				if (state == 1) {//删除前做的是插入操作
					add(str, pos);
					editText.setSelection(str.length() + pos);
					changeState(index, 2);
					// Marked as undone so the next push removes it.
					changeIsHuiFu(index, true);
				} else {//删除前做的是删除操作
					editText.getEditableText().delete(pos, str.length() + pos);
					editText.setSelection(pos);
					changeState(index, 1);
					changeIsHuiFu(index, true);
				}
				index_chexiao--;
				//判断该操作是否是覆盖操作，如果是，则刚才撤销的是插入的操作, 判断上一个操作是啥
				if (stack.getIsFugai()) {//当前的是否属于覆盖操作
					if (isFugai) {
						isFugai = false;
					} else {
						isFugai = true;
				
					}
					if (isFugai) {
						chexiao();
					}
				}

			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	private void changeIsHuiFu(int pos,boolean isHuiFu) {
		list.get(pos).setHuiFu(isHuiFu);
	}

	public void huifu() {
		try {
			// Redo is possible only while undone entries lie above index_chexiao; the pointer
			// moves up before the entry is replayed, and the undone flag is cleared so a push
			// keeps it.
			if (index_chexiao < list.size() - 1) {
				stack=new StackEntity();
				index_chexiao++;
				stack=list.get(index_chexiao);
				int state = stack.getState();
				int pos = stack.getPosition();
				String str = stack.getKey();
				int index=stack.getIndex();
				if (state == 1) {
					add(str, pos);
					editText.setSelection(str.length() + pos);
					changeState(index, 2);
					changeIsHuiFu(index, false);
				} else {
					editText.getEditableText().delete(pos, str.length() + pos);
					editText.setSelection(pos);
					changeState(index, 1);
					changeIsHuiFu(index, false);
				}
				//判断该操作是否是覆盖操作，如果是，则刚才恢复的是删除的操作,判断上一个操作是啥
				if (stack.getIsFugai()) {
					if (isFugai) {
						isFugai = false;
					} else {
						isFugai = true;
					}
					if (isFugai) {
						huifu();
					}
				}

			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	public void changeState(int pos,int state) {
		list.get(pos).setState(state);
	}

	// 执行插入操作
	private void add(String str, int position) {
		String s = str.replaceAll("\u200b", "");
		Pattern p = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"
				+ DataUtil.SVG_KEY_END);
		Matcher m = p.matcher(s);
		int indexp = 0;
		while (m.find()) {
			int pos = s.indexOf(m.group());
			if (indexp < pos) {
				String strcontext = s.substring(indexp, pos);
				editText.insertStrIntoFrom(strcontext,position);
				position+=strcontext.length();
			}
			indexp = pos + m.group().length();
			// 执行插入操作
			int h = (int) editText.getTextSize();
			int w = (int) (h * ((float) (editText.getWidth() / 2) / (editText
					.getHeight() / 2)));

			Bitmap bitmap=null;
			editText.insertCaoZuo(bitmap, m.group(), position);
			position+=new StringBuilder(m.group()).append("\u200b").toString().length();
		}
		if (indexp < s.length()) {
			String strcontext = s.substring(indexp, s.length());
			editText.insertStrIntoFrom(strcontext,position);
		}
	}
	public void onDestroy(){
		// Only the entries are cleared; index and index_chexiao keep their values.
		if (list!= null &&!list.isEmpty()) {
			list.clear();
		}
	}

}
