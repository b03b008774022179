/*
 * Turns markup into display text in two ways. The parseXML methods walk an XML stream of txt and
 * svg elements with a pull parser. Each svg element is rebuilt as an SVG string, rendered through
 * SvgParse into a bitmap, and appended to a SpannableStringBuilder as an ImageSpan over a numbered
 * key taken from a shared static counter. RichWords then counts and slices that text, treating
 * each key as one unit. XmlWords instead works on a raw XML string, counting and slicing imgsvg
 * elements and txt characters with regular expressions.
 */
package com.solvatro.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.solvatro.service.SvgParse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RichWordUtil {
	public static final String XML_START_TAG = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps>";
	public static final String XML_END_TAG = "</bitmaps>";
	public static final String ENCODE = "UTF-8";
	/**
	 * Counter shared by every parse; each image key takes its current value, so keys stay distinct
	 * until setI resets it.
	 */
	private static int i = 0;
	private static final boolean DEBUG = false;

	private RichWordUtil() {

	}

	public static int getI() {
		return i;
	}

	public static void incrementI() {
		i++;
	}

	/**
	 * 初始化计数器，用来进行区分单个文档
	 */
	public static void setI(int i) {
		RichWordUtil.i = i;
	}

	public static RichWords parseXML(String xmlStr) throws XmlPullParserException, IOException {
		return parseXML(xmlStr, 0);
	}

	public static RichWords parseXML(InputStream is) throws XmlPullParserException, IOException {
		return parseXML(is, 0);
	}

	/**
	 * Returns null for a null string; otherwise parses its UTF-8 bytes. A lineHeight of zero or
	 * less keeps each image at its declared size.
	 */
	public static RichWords parseXML(String xmlStr, float lineHeight) throws XmlPullParserException,
			IOException {
		RichWords xmlWords = null;
		if (xmlStr != null) {
			byte[] b = xmlStr.getBytes(ENCODE);
			xmlWords = parseXML(new ByteArrayInputStream(b), lineHeight);
		}
		return xmlWords;
	}

	/**
	 * @param is
	 *            给定输入流
	 * @param lineHeight
	 *            转换成字符串后的目标高度（行高,图片的高度）
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static RichWords parseXML(InputStream is, float lineHeight) throws XmlPullParserException,
			IOException {
		StringBuilder svgstring = null;
		SpannableStringBuilder word = null;
		String width = "0", height = "0";
		XmlPullParser parser = getParser();
		parser.setInput(is, ENCODE);
		// 产生第一个事件
		int eventType = parser.getEventType();
		// 判断当前事件是否是文档结束事件
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// A pull parser reports START_DOCUMENT first, so word exists before any txt or svg
			// event appends to it.
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				word = new SpannableStringBuilder();
				break;
			case XmlPullParser.START_TAG:
				String currentTag = parser.getName();
				if ("svg".equals(currentTag)) {
					svgstring = new StringBuilder();
					// Attributes are read by position, so width must be the first attribute of svg
					// and height the second; path likewise expects style, then d.
					width = parser.getAttributeValue(0);
					height = parser.getAttributeValue(1);
					svgstring.append("<svg width='");
					svgstring.append(width);
					svgstring.append("' height='");
					svgstring.append(height);
					svgstring.append("'   xmlns=\"http://www.w3.org/2000/svg\">");
					svgstring.append("\n");
					svgstring.append("<g>");
					svgstring.append("<title>Layer 1</title>");
				} else if ("path".equals(currentTag)) {
					String style = parser.getAttributeValue(0);
					String d = parser.getAttributeValue(1);
					svgstring.append("<path style=\"");
					svgstring.append(style);
					svgstring.append(" \" d=\"");
					svgstring.append(d);
					svgstring.append("\" />");
				} else if ("flag".equals(currentTag)) {
					String flag = parser.nextText();
					svgstring.append("\n");
					svgstring.append("<flag>");
					svgstring.append(flag);
					svgstring.append("</flag>");
					svgstring.append("</g>");
					svgstring.append("\n");
					svgstring.append("</svg>");
				} else if ("txt".equals(currentTag)) {
					String txt = parser.nextText();
					word.append(txt);
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("svg")) {
					// Integer.valueOf throws NumberFormatException for a size that is not a plain
					// integer, such as one with a unit suffix.
					int w = Integer.valueOf(width);
					int h = Integer.valueOf(height);
					long mSvgId = SvgParse.svgAndroidCreate();
					SvgParse.svgAndroidParseBuffer(mSvgId, svgstring.toString());
					SvgParse.svgAndroidSetAntialiasing(mSvgId, true);
					Canvas canvas = new Canvas();
					Bitmap b;
					// Scales to the line height and keeps the aspect ratio: a 40 by 20 image with
					// lineHeight 30 gives w = 40 * 30 / 20 = 60 and h = 30.
					if (lineHeight > 0) {
						w = Float.valueOf(w * lineHeight / h).intValue();
						h = Float.valueOf(lineHeight).intValue();
					}

					b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					b.setDensity(240);
					canvas.setBitmap(b);
					SvgParse.svgAndroidRenderToArea(mSvgId, canvas, 0, 0, w, h);
					word.append(getSpanString(b));
					height = width = "0";
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		return new RichWords(word);
	}

	/**
	 * Builds SVG_KEY_HEAD, the counter value, SVG_KEY_END and a zero-width space. The ImageSpan
	 * covers only the key, so the trailing zero-width space stays plain text. The counter is
	 * advanced afterwards so the next image gets a new key.
	 */
	public static SpannableString getSpanString(Bitmap b) {
		SpannableString ss = new SpannableString(new StringBuilder(String.valueOf(DataUtil.SVG_KEY_HEAD))
				.append(getI()).append(DataUtil.SVG_KEY_END).append("\u200b")
				.toString());
		ImageSpan span = new ImageSpan(b);
		ss.setSpan(span, 0, new StringBuilder(String.valueOf(DataUtil.SVG_KEY_HEAD)).append(getI())
				.append(DataUtil.SVG_KEY_END).toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		incrementI();
		return ss;
	}

	/**
	 * 获取一个XmlPull分析器对象
	 * 
	 * @throws XmlPullParserException
	 */
	public static XmlPullParser getParser() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newPullParser();
	}

	/**
	 * 对分析后的文本进行操作
	 * 
	 */
	public static class RichWords {
		private int wordsTotal;
		/**
		 * Matches either a whole image key or one character other than a line terminator, trying
		 * the key first so it counts as a single unit; text "ab" followed by one key gives three
		 * matches.
		 */
		private static final String PATTERN = "(" + DataUtil.SVG_KEY_HEAD + "[0-9]+"
				+ DataUtil.SVG_KEY_END + "|.)";
		private SpannableStringBuilder words;
		private String content;

		public RichWords(SpannableStringBuilder words) {
			this.words = words;
			String res = words.toString();
			// Drops the zero-width space after each key so getWordsTotal does not count it as a
			// character.
			res = res.replaceAll("\u200b", "");
			this.content = res;
		}

		public int getWordsTotal() {
			wordsTotal = 0;
			Matcher m = Pattern.compile(PATTERN).matcher(this.content);

			while (m.find()) {
				wordsTotal++;
			}
			return wordsTotal;
		}

		public SpannableStringBuilder getWords() {
			return words;
		}

		/**
		 * 获取指定区间的文本
		 */
		public SpannableStringBuilder getWords(int start, int end) {
			if (start < 0 || start > end || end < 0) {
				return null;
			}

			int s = 0, e = 0;
			// Runs on the text with zero-width spaces still present, so they are skipped below
			// instead of being counted.
			Matcher m = Pattern.compile(PATTERN).matcher(this.words.toString());
			int i = 0;
			while (m.find()) {
				if ("\u200b".equals(m.group())) {
					continue;
				}
				i++;
				// Units are numbered from 1 here, so the slice covers units start to end - 1
				// counted from 0: with "abcd", start 1 and end 3 give "bc".
				if (i == start + 1) {
					s = m.start();
				}
				e = m.end();
				if (i == end) {
					break;
				}

			}
			// subSequence keeps the spans inside the range, so image keys in the slice still show
			// their bitmaps.
			return new SpannableStringBuilder(this.words.subSequence(s, e));
		}
	}

	/**
	 * 对文本文件进行解释化
	 * 
	 */
	public static class XmlWords {
		public static final String XML_START_TAG = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps>";
		public static final String XML_END_TAG = "</bitmaps>";

		public static final String UTF8_UENCODE = "UTF-8";
		private float lineHeight;
		/**
		 * 规定读取流长度
		 */
		private static final int BUFFER_SIZE = 1024;

		/**
		 * Removing this pattern strips every newline; its empty matches are replaced with empty
		 * text and change nothing.
		 */
		private static final String UTF8_ENTER_CHAR = "\\n*";
		/**
		 * Strips all whitespace, including spaces inside the text, from each txt element that is
		 * rebuilt when keepEnter is false.
		 */
		private static final String NO_SPACE = "\\s*";

		private String xml;

		/**
		 * 对于文本和svg时,正则表达式
		 */
		private static final String PATTERN = "(<imgsvg>|<txt>[\\w\\W]*?</txt>)";

		/**
		 * An imgsvg element is matched by its opening tag only; its end is found by searching for
		 * this closing tag.
		 */
		private static final String SVG_ENDSPAN = "</imgsvg>";

		/**
		 * Its length, 11, is the markup around a txt text, so a match's length minus 11 is the
		 * character count: "<txt>abc</txt>" is 14 long and counts 3.
		 */
		private static final String TXT_SPAN = "<txt></txt>";

		public XmlWords(String xml, int lineHeight) {
			this.xml = xml;
			this.lineHeight = lineHeight;
		}

		/**
		 * Reads the stream fully in BUFFER_SIZE chunks and closes it. A read error is printed, and
		 * the bytes read so far are still decoded as UTF-8.
		 */
		public XmlWords(InputStream is, float lineHeight) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			try {
				for (int len; (len = is.read(buffer)) != -1;) {
					bos.write(buffer, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			try {
				this.xml = bos.toString(UTF8_UENCODE);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.lineHeight = lineHeight;
		}

		public String getXMLWords(int start, int end) {
			return getXMLWords(start, end, false);
		}

		/**
		 * 返回[start,end)区间的文本内容
		 * 
		 * @param xml
		 *            给定xml
		 * @param start
		 *            区间的起始点
		 * @param end
		 *            区间的终止点
		 * @param keepEnter
		 *            是否保留回车空格字符
		 * @return 最终的xml字符串
		 */
		public static String getXMLWords(String xml, int start, int end, boolean keepEnter) {
			// Returns null for a reversed range or a negative start. now counts units passed: one
			// per imgsvg and one per text character. With keepEnter the result is the raw XML
			// between offsets s and e; otherwise each element in range is rebuilt into sb without
			// newlines.
			if (end < start || start < 0) {
				return null;
			}
			start = Math.max(0, start); 

			StringBuffer sb = new StringBuffer();
			if (!keepEnter) {
				xml = xml.toString().replaceAll(UTF8_ENTER_CHAR, "");
			}

			int now = 0;
			int s = 0, e = 0;

			Matcher m = Pattern.compile(PATTERN).matcher(xml);
			int len = SVG_ENDSPAN.length();
			String mxml_start = XML_START_TAG, mxml_end = XML_END_TAG;
			while (m.find()) {
				// Stops once end units are reached, so a text ending exactly at end stops the loop
				// at the next match.
				if (now >= end) {
					break;
				}
				// When a unit boundary falls exactly on start, the raw slice begins at this match.
				if (now == start) {
					s = m.start();
				}
				String nsub = m.group();
				if (nsub.equals("<imgsvg>")) {
					now++;
					// The element ends at the first closing imgsvg tag after this match, plus that
					// tag's 9 characters.
					e = xml.indexOf(SVG_ENDSPAN, m.end()) + len;
					if (!keepEnter && now > start) {
						sb.append(xml.substring(m.start(), e));
					}
				} else if (nsub.startsWith("<txt>")) {
					int part = nsub.length() - TXT_SPAN.length();
					now += part;
					// skip is how many characters of this text lie before start; it is zero or
					// negative when the text begins at or after start.
					int skip = start - (now - part);
					if (keepEnter && skip > 0 && now > start) {
						s = m.start() + "<txt>".length() + skip;
						mxml_start = XML_START_TAG + "<txt>";
					}
					if (!keepEnter && now > start) {
						// Cuts the text at end when it runs past it: "<txt>abcdef</txt>" with
						// start 2 and end 4 gives part 6, now 6, skip 2 and to 5 + 4 - 0 = 9, so
						// substring(7, 9) yields "cd".
						int to = now > end ? "<txt>".length() + end - (now - part) : nsub.length() - "</txt>".length();
						sb.append(("<txt>" + nsub.substring("<txt>".length() + Math.max(0, skip), to) + "</txt>")
								.replaceAll(NO_SPACE, ""));
					}
					// With keepEnter the same case ends the raw slice inside the text: the example
					// gives s = 7 and e = 9. mxml_start and mxml_end then add the txt tags around
					// "cd".
					if (now > end) {
						int getNeed = end - (now - part);
						e = m.start() + "<txt>".length() + getNeed;
						if (keepEnter) {
							mxml_end = "</txt></bitmaps>";
						}
						break;
					}
					e = m.end();
				}
			}
			String result = keepEnter ? mxml_start + xml.substring(s, e) + mxml_end : mxml_start
					+ sb.toString() + mxml_end;
			return result;
		}

		/**
		 * 返回[start,end)区间的文本内容
		 * 
		 * @param start
		 *            区间的起始点
		 * @param end
		 *            区间的终止点
		 * @param keepEnter
		 *            是否保留回车空格字符
		 */
		public String getXMLWords(int start, int end, boolean keepEnter) {
			return getXMLWords(this.xml, start, end, keepEnter);
		}

		/**
		 * 获取总的表情图片和文字
		 */
		public int getWordsTotal() {
			// Counts the same units as getXMLWords, on the XML as given, so newlines inside txt
			// text are counted too.
			int now = 0;

			Matcher m = Pattern.compile(PATTERN).matcher(this.xml);
			while (m.find()) {
				String nsub = m.group();
				if (nsub.equals("<imgsvg>")) {
					now++;
				} else if (nsub.startsWith("<txt>")) {
					int part = nsub.length() - TXT_SPAN.length();
					now += part;
				}
			}
			return now;
		}
	}
}
