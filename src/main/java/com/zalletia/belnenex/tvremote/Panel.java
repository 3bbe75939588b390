package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Plain LinearLayout with only the code constructor, so it cannot be inflated from XML.
 */
public class Panel extends LinearLayout {

    public Panel(Context context){
        super(context);
    }
}
