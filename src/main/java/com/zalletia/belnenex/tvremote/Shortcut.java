/*
 * Immutable description of one shortcut: a title resource id, a Key.Code, and an optional detail
 * id and colour. All three public constructors forward to the private one, which throws
 * NullPointerException for a null code.
 */
package com.zalletia.belnenex.tvremote;

import com.zalletia.belnenex.tvremote.widget.Key;

public class Shortcut {

    private final int titleId;
    private final Key.Code code;
    private final Integer color;
    private final Integer detailId;

    public Shortcut(int titleId, int detailId, int color, Key.Code code) {
        this(code, titleId, detailId, color);
    }

    public Shortcut(int titleId, int detailId, Key.Code code) {
        this(code, titleId, detailId, null);
    }

    public Shortcut(int titleId, Key.Code code) {
        this(code, titleId, null, null);
    }

    private Shortcut(Key.Code code, int titleId, Integer detailId, Integer color) {
        if (code == null)
            throw new NullPointerException();

        this.titleId = titleId;
        this.code = code;
        this.detailId = detailId;
        this.color = color;

    }

    public boolean hasDetail() {
        return detailId != null;
    }

    public Key.Code getCode() {
        return code;
    }

    public boolean hasColor() {
        return color != null;
    }

    /**
     * Unboxes the colour, so calling this while hasColor is false throws NullPointerException.
     */
    public int getColor() {
        return color;
    }

    /**
     * Unboxes the detail id, so check hasDetail before calling it.
     */
    public int getDetailId() {
        return detailId;
    }

    public int getTitleId() {
        return titleId;
    }

}
