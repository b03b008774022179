/*
 * Serializes a Gesture into an SVG document string: each stroke becomes one path whose style
 * carries the given color and stroke width, and whose d attribute is "M" followed by the stroke's
 * shifted point numbers. The caller's flag text goes into a flag element inside the single group,
 * and svgWidth and svgHeight set the root size.
 */
package com.solvatro.util;

import android.gesture.Gesture;

import java.util.Arrays;

/**
 * 拼装SVG文件
 * 
 */
public class SVGStringBuilder {
	public static StringBuilder getSvg(int svgWidth, int svgHeight,
			Gesture ges, String svg_paintcolor, float svgSize, float listX,
			float listY, String flag) {

		StringBuilder imgsvg = new StringBuilder();
		imgsvg.append("<svg width='");
		imgsvg.append(svgWidth);
		imgsvg.append("' height='");
		imgsvg.append(svgHeight);
		imgsvg
				.append("'   xmlns=\"http://www.w3.org/2000/svg\">");
		imgsvg.append("\n");
		imgsvg.append("<g>");
		imgsvg.append("<title>Layer 1</title>");
		int len = ges.getStrokes().size();
		for (int icount = 0; icount < len; icount++) {
			imgsvg
					.append("<path style=\"fill:none;stroke-linecap:round;stroke-miterlimit:1;stroke-linejoin:round;stroke:");
			imgsvg.append(svg_paintcolor);
			imgsvg.append(";stroke-width:");
			imgsvg.append(svgSize);
			imgsvg.append(" \" ");
			imgsvg.append("d=\"");
			// The stroke's array is cloned, so the offsets below leave the gesture's own points
			// unchanged.
			float arr[] = ges.getStrokes().get(icount).points.clone();
			int plen = arr.length;
			for (int j = 0; j < plen; j++) {
				// Points alternate x,y, so even indices get listX and odd ones get listY; {10,20}
				// with offsets 5 and 3 becomes {15,23}.
				float f = j % 2 == 0 ? listX : listY;
				arr[j] = arr[j] + f;
			}

			String str = Arrays.toString(arr);
			// Arrays.toString yields "[15.0, 23.0]"; dropping the brackets leaves "M15.0, 23.0".
			str = "M" + str.substring(1, str.length() - 1);
			imgsvg.append(str);
			imgsvg.append("\" />");
		}
		imgsvg.append("\n");
		imgsvg.append("<flag>");
		imgsvg.append(flag);
		imgsvg.append("</flag>");
		imgsvg.append("</g>");
		imgsvg.append("\n");
		imgsvg.append("</svg>");
		return imgsvg;
	}
}
