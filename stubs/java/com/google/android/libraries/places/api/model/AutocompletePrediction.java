// Stand-in for Google Places' AutocompletePrediction (the served 6.x API no longer fits the app; see api/Places).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final int matchStart;
    private final int matchEnd;

    /**
     * matchStart..matchEnd: the part of the primary text that matched the query.
     */
    public AutocompletePrediction(String placeId, String primaryText, String secondaryText, int matchStart, int matchEnd) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.matchStart = matchStart;
        this.matchEnd = matchEnd;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * The place's name, with the matched part in matchStyle when one is given.
     */
    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        SpannableString text = new SpannableString(primaryText);
        if (matchStyle != null) {
            text.setSpan(CharacterStyle.wrap(matchStyle), matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return new SpannableString(secondaryText);
    }
}
