/*
 * Parses SVG text and draws it through androidsvg using numbered handles. svgAndroidCreate stores
 * an empty holder under a new ID, svgAndroidParseBuffer fills it with a parsed SVG,
 * svgAndroidSetAntialiasing sets its flag, and svgAndroidRenderToArea draws it and then drops the
 * handle. Each handle can therefore be rendered once, and the steps must run in that order. The
 * holder map is static and concurrent, so handles can be made and used from different threads.
 */
package com.solvatro.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.caverock.androidsvg.SVGParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SVG解析与绘制，交由androidsvg完成
 * svgAndroidCreate返回一个句柄，ParseBuffer解析，RenderToArea把整个文档缩放绘制到画布的指定区域
 */
public class SvgParse {
	/**
	 * Starts at 1 and only grows, so two handles never share an ID within one process.
	 */
	private static final AtomicLong nextId = new AtomicLong(1);
	/**
	 * A handle stays here from create until render removes it. A handle that is created but never
	 * rendered stays in the map.
	 */
	private static final Map<Long, SvgHolder> holders = new ConcurrentHashMap<Long, SvgHolder>();

	/** 一个句柄对应的解析结果和绘制设置 */
	private static class SvgHolder {
		SVG svg;
		boolean antialiasing = true;
	}

	/**
	 * 把SVG字符串绘制成 w×h 的位图
	 * @param context
	 * @param svg
	 * @param w
	 * @param h
	 * @return
	 */
	public static Bitmap getBitmapFromSvgString(Context context, String svg, int w, int h) {
		// The parse result is not checked. If the text does not parse, rendering returns -1 and
		// the caller still gets a blank, transparent w×h bitmap.
		long svgId = svgAndroidCreate();
		svgAndroidParseBuffer(svgId, svg);
		svgAndroidSetAntialiasing(svgId, true);
		// w and h must be positive, since createBitmap does not accept a zero or negative size.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		svgAndroidRenderToArea(svgId, canvas, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 新建句柄
	 * @return
	 */
	public static long svgAndroidCreate() {
		long id = nextId.getAndIncrement();
		holders.put(id, new SvgHolder());
		return id;
	}

	/**
	 * 解析SVG文本，成功返回0，失败返回-1
	 * @param id
	 * @param buffer
	 * @return
	 */
	public static int svgAndroidParseBuffer(long id, String buffer) {
		// An unknown or already rendered ID gives -1. A parse failure also gives -1 but keeps the
		// holder with svg null, so a later render returns -1.
		SvgHolder holder = holders.get(id);
		if (holder == null) {
			return -1;
		}
		try {
			holder.svg = new LocalNameParser().parseString(buffer);
			return 0;
		} catch (SVGParseException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * androidsvg 1.2.1 的解析器按元素和属性的localName识别SVG。它使用的SAX解析器不支持命名空间时
	 * （如JVM自带的解析器）localName为空串，这里用去掉前缀的qName补上；localName不为空时原样传递
	 */
	private static class LocalNameParser extends SVGParser {

		/**
		 * The text is turned into UTF-8 bytes before parsing. The catch only wraps the encoding
		 * error so that callers deal with a single exception type.
		 */
		SVG parseString(String buffer) throws SVGParseException {
			try {
				return parse(new ByteArrayInputStream(buffer.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new SVGParseException(e.toString());
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// SAX attribute lists are read-only, so they are copied into an AttributesImpl before
			// each attribute's local name is filled in.
			AttributesImpl attrs = new AttributesImpl(attributes);
			for (int i = 0; i < attrs.getLength(); i++) {
				attrs.setLocalName(i, localName(attrs.getLocalName(i), attrs.getQName(i)));
			}
			super.startElement(uri, localName(localName, qName), qName, attrs);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName(localName, qName), qName);
		}

		/**
		 * Example: "svg:path" gives "path". With no colon, as in "width", indexOf returns -1, so
		 * the substring starts at 0 and the whole name is kept.
		 */
		private static String localName(String localName, String qName) {
			if (localName != null && localName.length() > 0) {
				return localName;
			}
			return qName.substring(qName.indexOf(':') + 1);
		}
	}

	/**
	 * 设置是否抗锯齿
	 * @param id
	 * @param antialiasing
	 */
	public static void svgAndroidSetAntialiasing(long id, boolean antialiasing) {
		SvgHolder holder = holders.get(id);
		if (holder != null) {
			holder.antialiasing = antialiasing;
		}
	}

	/**
	 * 把文档(按其width、height)缩放绘制到画布的(x,y,w,h)区域，绘制后释放句柄；成功返回0
	 * @param id
	 * @param canvas
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return
	 */
	public static int svgAndroidRenderToArea(long id, Canvas canvas, int x, int y, int w, int h) {
		// The handle is removed before any check, so it is gone even when the render fails or
		// returns -1.
		SvgHolder holder = holders.remove(id);
		if (holder == null || holder.svg == null) {
			return -1;
		}
		SVG svg = holder.svg;
		float docWidth = svg.getDocumentWidth();
		float docHeight = svg.getDocumentHeight();
		// When the document has no viewBox but has a positive size, its own size becomes the
		// viewBox. The new width and height below then scale the drawing into w×h instead of
		// cropping it. For example, a 100×50 document gets a 0,0,100,50 viewBox before being sized
		// to the target area.
		if (svg.getDocumentViewBox() == null && docWidth > 0 && docHeight > 0) {
			svg.setDocumentViewBox(0, 0, docWidth, docHeight);
		}
		svg.setDocumentWidth(w);
		svg.setDocumentHeight(h);
		DrawFilter oldFilter = canvas.getDrawFilter();
		// Saving here and restoring in the finally block undoes the translate, the clip and any
		// draw filter, even if rendering throws.
		int saveCount = canvas.save();
		canvas.translate(x, y);
		canvas.clipRect(0, 0, w, h);
		if (!holder.antialiasing) {
			// The filter clears the anti-alias flag on every paint used during this render only.
			// The old filter is put back afterwards.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0));
		}
		try {
			svg.renderToCanvas(canvas);
		} finally {
			canvas.setDrawFilter(oldFilter);
			canvas.restoreToCount(saveCount);
		}
		return 0;
	}
}
