/*
 * Empty class; inside this package, plain Void names it, not java.lang.Void.
 */
package com.altavel.dating.bbw.wink.data;

public class Void {
  
}
