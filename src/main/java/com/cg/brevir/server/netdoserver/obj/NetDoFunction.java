/*
 * Holds a parsed NetDo request, which carries only its GET part, set once at construction.
 */
package com.cg.brevir.server.netdoserver.obj;

import com.cg.brevir.server.netdoserver.get.obj.GetRequest;

/**
 * A parsed NetDo request.
 */
public class NetDoFunction {

	private final GetRequest get;

	public NetDoFunction(GetRequest get) {
		this.get = get;
	}

	public GetRequest getGet() {
		return get;
	}
}
