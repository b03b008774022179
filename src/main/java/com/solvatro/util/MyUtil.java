/*
 * Scales the default handwriting size linearly from 69 at a 480-pixel-wide screen, rounding to the
 * nearest integer.
 */
package com.solvatro.util;

/**
 * 书写相关的默认值
 */
public class MyUtil {
	/** 基准屏幕宽度下的默认书写大小（屏宽未知时InitUtil亦用69） */
	private static final int BASE_TEXTSIZE = 69;
	/** 基准屏幕宽度（BaseNote中屏宽的默认值） */
	private static final int BASE_SCREENWIDTH = 480;

	/**
	 * 按屏幕宽度计算默认书写大小：480宽时为69，按宽度等比缩放
	 * @param screenWidth
	 * @return
	 */
	public static int getDefaulttextSize(int screenWidth) {
		// The float cast keeps the fraction before rounding: 720 gives 69×720/480 = 103.5, which
		// rounds to 104.
		return Math.round((float) BASE_TEXTSIZE * screenWidth / BASE_SCREENWIDTH);
	}
}
