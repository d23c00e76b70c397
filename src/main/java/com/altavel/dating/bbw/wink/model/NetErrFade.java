/*
 * A User subtype that adds no fields or behavior and only calls the parent's no-argument
 * constructor.
 */
package com.altavel.dating.bbw.wink.model;

public class NetErrFade extends User
{

	public NetErrFade() {
		super();
	}
	
}
