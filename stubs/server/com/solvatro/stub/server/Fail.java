// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): a refused request, answered with error:true.
package com.solvatro.stub.server;

/**
 * 业务错误：回复 {"result":{"error":true,"errorMessage":message}}（HTTP 200）。
 */
final class Fail extends RuntimeException {
	private static final long serialVersionUID = 1L;

	Fail(String message) {
		super(message);
	}
}
