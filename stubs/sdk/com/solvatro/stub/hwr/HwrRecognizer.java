// Stand-in for the handwriting recognition engine the editor's "translate selection" hands each
// handwritten glyph to. The engine itself cannot be had, so this class does not recognise anything:
// it answers every glyph with the fixed placeholder "?" (and null for a glyph without points, which
// the editor reports as a failed recognition).
package com.solvatro.stub.hwr;

public class HwrRecognizer {
	/** The answer given for every glyph. */
	public static final String PLACEHOLDER = "?";

	private HwrRecognizer() {
	}

	/**
	 * points: the glyph's strokes as x,y pairs, each stroke closed by -1,0 and the glyph by -1,-1
	 * (as MyNote.handwriteTranslation builds them). Returns the recognised text.
	 */
	public static String recognize(short[] points) {
		if (points == null || points.length == 0) {
			return null;
		}
		return PLACEHOLDER;
	}
}
