/*
 * A Serializable pair of public, mutable float coordinates.
 */
package com.solvatro.model;

import java.io.Serializable;

public class SerPointser implements Serializable {
	public float x, y;

	public SerPointser(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
