package com.altavel.dating.bbw.wink.data;

/**
 * Empty public class; it carries no state and declares no behavior.
 */
public class Marker2 {
  
}
