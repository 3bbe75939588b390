/*
 * Shows one long text, made by repeating a given string, centred in a scrolling layout, and keeps
 * that text when the fragment's state is saved. newInstance builds the text, onCreateView wraps it
 * in a LinearLayout inside a ScrollView, onSaveInstanceState stores it under KEY_CONTENT, and
 * onCreate reads it back when that key is present.
 */
package com.belnenex.vst.fragment;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class TestFragment extends Fragment {

    private static final String KEY_CONTENT = "TestFragment:Content";

    /**
     * Shown when the fragment is made without newInstance and has no saved state.
     */
    private String content = "???";

    public static TestFragment newInstance(String content) {
        TestFragment fragment = new TestFragment();

        StringBuilder builder = new StringBuilder();
        // Appends 200 copies, each followed by a space, then removes the last space. For "ab" the
        // text is "ab ab … ab", with 200 copies and 199 spaces.
        for (int i = 0; i < 200; i++) {
            builder.append(content).append(" ");
        }
        builder.deleteCharAt(builder.length() - 1);
        fragment.content = builder.toString();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(content);
        // setTextSize(float) reads its value as scaled pixels, so multiplying by density scales
        // the text again; at density 2.0 the size is 40sp.
        text.setTextSize(20 * getResources().getDisplayMetrics().density);
        text.setPadding(20, 20, 20, 20);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(text);

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(layout);

        return scrollView;
    }

    // 恢复保存的内容
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // permitAll turns off every StrictMode thread check for the calling thread, and that
        // policy applies to the whole thread, not only to this fragment.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll()
                .build();
        StrictMode.setThreadPolicy(threadPolicy);

        super.onCreate(savedInstanceState);
        // Without a saved bundle, or without the key in it, the text set by newInstance (or the
        // default) is kept.
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey(KEY_CONTENT)) {
            content = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    // 保存内容
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, content);
    }

}
