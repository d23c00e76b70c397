/*
 * Declares an empty public class with no members of its own.
 */
package com.altavel.dating.bbw.wink.data;

public class Nil {
  
}
