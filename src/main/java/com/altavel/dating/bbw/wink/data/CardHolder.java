/*
 * Wraps a single TouchRegion reference in a public field set by the constructor.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.presentation.view.card.TouchRegion;

public class CardHolder {
  public TouchRegion card;

  public CardHolder(TouchRegion card) {
    this.card = card;
  }
}
