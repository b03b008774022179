/*
 * Reads note XML through XmlPull in two independent passes. loadnote and parseXml walk the
 * document in order, turning each svg element, rebuilt as a fresh SVG string from its path
 * children, and each txt element into a LoadNoteEntity. loadimg and parseXmlimg collect img
 * elements into DrawImg objects keyed 0, 1, 2 in document order. parseXml and loadimg close the
 * stream they receive, so each pass needs its own stream.
 */
package com.solvatro.util;

import com.solvatro.entity.DrawImg;
import com.solvatro.entity.LoadNoteEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoadNote{
	private int screenwidth;
	private int screenHeight;
	public int getScreenwidth() {
		return screenwidth;
	}
	public void setScreenwidth(int screenwidth) {
		this.screenwidth = screenwidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	/**
	 * @description 装载笔记xml文件
	 * @param InputStream---------传入笔记xml输入流
	 * @return List<LoadNoteEntity>---------笔记内容集合
	 */
	public static List<LoadNoteEntity> loadnote(InputStream inputStream) {
		// Null when parser setup fails; a parse error part-way returns the entities collected up
		// to that point.
		List<LoadNoteEntity> list = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pullparser = factory.newPullParser();
			pullparser.setInput(inputStream, "UTF-8");
			list = parseXml(pullparser,inputStream);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * @description 解析笔记的xml文件
	 * @param XmlPullParser---------xml解析器<br/>
	 *            InputStream---------笔记xml输入流<br/>
	 * @return List<LoadNoteEntity>---------笔记内容集合
	 */
	public static List<LoadNoteEntity> parseXml(XmlPullParser pullparser,InputStream inputStream) {
		List<LoadNoteEntity> list = null;
		LoadNoteEntity entity = null;
		StringBuilder imgsvg = null;
		try {
			int eventType = pullparser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The parser starts on START_DOCUMENT after setInput, so the list exists
					// before any tag is seen.
					list = new ArrayList<LoadNoteEntity>();
					break;
				case XmlPullParser.START_TAG:
					String tagname = pullparser.getName();
					if (tagname.equals("svg")) {
						imgsvg = new StringBuilder();
						entity = new LoadNoteEntity();
						// Attributes are read by position, not name: the first is taken as width
						// and the second as height, so width='800' height='600' gives 800x600. A
						// non-number throws NumberFormatException, which this method does not
						// catch.
						String w = pullparser.getAttributeValue(0);
						String h = pullparser.getAttributeValue(1);
						imgsvg.append("<svg width='")
								.append(w).append("' height='")
								.append(h).append("'   xmlns=\"http://www.w3.org/2000/svg\">");
						imgsvg.append("\n");
						imgsvg.append("<g>").append(
								"<title>Layer 1</title>");
						entity.setWidth(Float.parseFloat(w));
						entity.setHeight(Float.parseFloat(h));
					} else if (tagname.equals("path")) {
						// Also positional: style first, then path data; a path before any svg tag
						// finds imgsvg null.
						String style = pullparser.getAttributeValue(0);
						String data = pullparser.getAttributeValue(1);
						imgsvg.append("<path style=\"")
								.append(style)
								.append(" \" d=\"").append(data)
								.append("\" />");
					} else if (tagname.equals("flag")) {
						// The flag closes the drawing: g and svg are closed in the builder and
						// only then is the entity added, so an svg with no flag child never
						// reaches the list.
						String flag = pullparser.nextText();
						imgsvg.append("\n");
						imgsvg.append("<flag>")
								.append(flag).append("</flag>");
						imgsvg.append("</g>");
						imgsvg.append("\n");
						imgsvg.append("</svg>");
						entity.setType("imgsvg");
						entity.setFlag(flag);
						entity.setImgsvg(imgsvg);
						list.add(entity);
					} else if (tagname.equals("txt")) {
						entity = new LoadNoteEntity();
						// nextText leaves the parser on the end tag, so the next() below moves
						// past it.
						CharSequence str = pullparser.nextText();
						entity.setType("soft");
						entity.setStr(str);
						list.add(entity);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = pullparser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed once parsing ends, whether or not an exception occurred.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 装载笔记的xml文件中图片部分
	 * @param InputStream---------传入笔记xml输入流
	 * @param path--------图片路径
	 * @return Hashtable<Integer, DrawImg>---------图片路径集合
	 */
	public static Hashtable<Integer, DrawImg> loadimg(InputStream inputStream,
			String path) {
		// parseXmlimg always returns a map, so null comes back only when parser setup fails; the
		// stream is closed either way.
		Hashtable<Integer, DrawImg> imgpath_map = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser pullparserimg = factory.newPullParser();
			pullparserimg.setInput(inputStream, "UTF-8");
			imgpath_map = parseXmlimg(pullparserimg, path);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imgpath_map;
	}

	/**
	 * 解析笔记的xml文件中img部分
	 * @param XmlPullParser---------xml解析器<br/>
	 * @param path--------图片路径前缀
	 * @return Hashtable<Integer, DrawImg>---------图片集合
	 */
	public static Hashtable<Integer, DrawImg> parseXmlimg(
			XmlPullParser pullparserimg, String path) {
		int pos = 0;
		Hashtable<Integer, DrawImg> imgpath_map = new Hashtable<Integer, DrawImg>();
		DrawImg drawimg = null;
		try {
			int eventType = pullparserimg.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagname = pullparserimg.getName();
					// Each img tag starts a new DrawImg; x, y, width, height and sfwidth fill it,
					// and name completes it: path and name are joined with no separator and the
					// object is stored under the next index, so path '/n/' and name 'p.png' give
					// '/n/p.png' at key 0. Field tags before any img tag find drawimg null.
					if (tagname.equals("img")) {
						drawimg = new DrawImg();
					}
					if (tagname.equals("x")) {
						String px = pullparserimg.nextText();
						drawimg.setX(Integer.parseInt(px));
					} else if (tagname.equals("y")) {
						String py = pullparserimg.nextText();
						drawimg.setY(Integer.parseInt(py));
					} else if (tagname.equals("width")) {
						String w = pullparserimg.nextText();
						drawimg.setWidth(Integer.parseInt(w));
					} else if (tagname.equals("height")) {
						String h = pullparserimg.nextText();
						drawimg.setHeight(Integer.parseInt(h));
					} else if (tagname.equals("sfwidth")) {
						String sfw = pullparserimg.nextText();
						drawimg.setSfwidth(Integer.parseInt(sfw));
					} else if (tagname.equals("name")) {
						String name = pullparserimg.nextText();
						drawimg.setPath(path + name);
						imgpath_map.put(pos, drawimg);
						pos += 1;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = pullparserimg.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgpath_map;
	}

}
