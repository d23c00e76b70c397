/*
 * A User subclass that adds no fields or behaviour.
 */
package com.altavel.dating.bbw.wink.model;

public class EmptyFade extends User {

}
