/*
 * Shows the detail screen for one video. It reads mvid and topid from the launch intent, requests
 * the detail, fills the text views and cover from the reply, then requests the playback sources
 * page by page along with a list of recommendations. Received sources pile up in the sources list,
 * which is drawn as radio buttons whose ids equal their list index. Tapping a button, or the play
 * button when there is one source, passes that source and the app's stored IP to PlayControl.
 * initViews runs before initData because the network callbacks write into the views it looks up.
 */
package com.belnenex.vst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.ActivityCollector;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.CommandHanler;
import com.zalletia.belnenex.tvremote.widget.MyHorizontalScrollView;
import com.zalletia.belnenex.tvremote.widget.MyHorizontalScrollView.ScrollOnLoadMore;
import com.zalletia.utils.StringUtils;
import com.belnenex.cvte.client.R;
import com.belnenex.znyy.adapter.VideoInfoAdapter;
import com.belnenex.znyy.manager.URLManager;
import com.belnenex.znyy.model.movie;
import com.belnenex.znyy.model.movieSection;
import com.belnenex.znyy.model.moviesource;
import com.belnenex.znyy.network.ZNYYAPI;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask;
import com.belnenex.znyy.network.ZNYYNetworkAsyncTask.OnNetworkResult;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.http.AjaxParams;

public class VstVideoDetailActivity extends Activity implements OnClickListener, OnItemClickListener {

    private LinearLayout loadingView;
    private TextView titleView;
    private TextView directorView;//导演
    private TextView typeView;
    private TextView actorView;//主演
    private TextView areaView;
    private TextView scoreView;//评分
    private TextView introduceView;
    private TextView introduceDetailView;
    private Button selectSetButton;
    private MyHorizontalScrollView scrollView;
    private GridView recommendGridView;
    private RelativeLayout recommendLayout;
    private VideoInfoAdapter videoInfoAdapter;

    private ImageView coverImage;

    private LayoutInflater layoutInflater;
    private RadioGroup resourcesGroup;

    /**
     * Set only from the detail reply in onResult, so the play and select-set paths use it after
     * the detail has loaded.
     */
    private movie movie;
    /**
     * Upper bound on how many sources to load. Once the accumulated list reaches it, load-more is
     * switched off.
     */
    private int volumeSize;// 总集数
    private String mvid;
    private int topId;
    private CommandHanler commandHandler;

    /**
     * Stored as the select-set button's tag so onClick can tell whether to play directly or open
     * the episode picker.
     */
    private final int singleSourceTag = 1;
    private final int multiSourceTag = 2;

    /**
     * Every source received so far, across all pages. Index positions here are the ids given to
     * the radio buttons.
     */
    private ArrayList<moviesource> sources = new ArrayList<moviesource>();

    /**
     * Sent as the paging parameter. It grows by the number of items received, not by one per
     * request: starting at 1, a reply of 10 items makes it 11.
     */
    private int pageIndex = 1;

    /**
     * position must be a valid index into sources. The radio buttons pass their own id, and the
     * single-source path passes 0.
     */
    private void playSource(int position) {
        ContextApp app = (ContextApp) getApplication();
        moviesource source = sources.get(position);
        String moviename = movie.getMvname();

        PlayControl.getInstance().playMovie(app.getIp(), source, moviename, topId);
    }

    /**
     * Returns without changes when info is null. Each text field is written only when its value is
     * non-empty, so views keep their layout defaults otherwise.
     */
    private void showMovieInfo(movie info) {
        if (info != null) {
            if (StringUtils.isNotEmpty(info.getMvname())) {
                String summary = info.getMvname();
                if (StringUtils.isNotEmpty(info.getPlaytime())) {
                    // The play time is appended in parentheses, so a name of 3 characters with
                    // play time "x" gives "name(x)", 6 characters.
                    summary = String.format("%s(%s)", summary, info.getPlaytime());
                }
                int definition = info.getDefinition();
                // Only the values 2, 4 and 8 add a fixed quality label. Any other value adds
                // nothing.
                if (definition == 2) {
                    summary = String.format("%s%s", summary, "高清");
                } else if (definition == 4) {
                    summary = String.format("%s%s", summary, "超清");
                } else if (definition == 8) {
                    summary = String.format("%s%s", summary, "蓝光");
                }

                // The colored span starts right after the name, so only the appended play time and
                // quality label are tinted. When nothing was appended, start equals end and the
                // span is empty.
                int startIndex = info.getMvname().length();
                int endIndex = summary.length();

                SpannableStringBuilder ssb = new SpannableStringBuilder(summary);
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.argb(255, 202, 186, 114));
                ssb.setSpan(fcs, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                titleView.setText(ssb);
            }
            if (StringUtils.isNotEmpty(info.getGrouptype())) {
                typeView.setText(info.getGrouptype());
            }
            if (StringUtils.isNotEmpty(info.getDirector())) {
                directorView.setText(info.getDirector());
            }
            if (StringUtils.isNotEmpty(info.getActor())) {
                actorView.setText(info.getActor());
            }
            if (StringUtils.isNotEmpty(info.getMvarea())) {
                areaView.setText(info.getMvarea());
            }
            // Hides the score entirely instead of showing a zero or negative value.
            if (info.getScore() > 0) {
                scoreView.setText("评分:" + info.getScore());
            } else {
                scoreView.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(info.getIntroduction())) {
                introduceDetailView.setText("    " + info.getIntroduction());
            }

            introduceView.setText(info.getMvname() + getString(R.string.str_juqingjianjie));

            // FinalBitmap loads the cover asynchronously and shows the default film image until
            // the download completes.
            FinalBitmap finalBitmap = FinalBitmap.create(this);
            finalBitmap.configLoadingImage(R.drawable.default_film_img);
            finalBitmap.display(coverImage, info.getImgpath());
            DebugLog.logError("name " + info.getMvname() + " img: " + info.getImgpath());
        }
    }

    /**
     * Called once for each page of sources. The full list is redrawn each time, and the scroll
     * view's loading state is cleared before the visibility checks.
     */
    private void appendSources(List<moviesource> sourceList) {
        if (sourceList != null) {
            sources.addAll(sourceList);
            showResources(sources);
            scrollView.finishLoading();
            // A single source turns the button into a direct play button. Two or more keep its
            // label, show the scroll strip, and make the button open the picker.
            if (sources.size() == 1) {
                selectSetButton.setTag(singleSourceTag);
                selectSetButton.setText(getString(R.string.play));
                selectSetButton.setVisibility(View.VISIBLE);
            } else if (sources.size() > 1) {
                selectSetButton.setTag(multiSourceTag);
                selectSetButton.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            }
            // Stops paging once the total reaches volumeSize. For example, a volumeSize of 20 with
            // 20 sources loaded disables further load-more calls.
            if (sources.size() >= volumeSize) {
                scrollView.disableLoadMore();
            }
        }
    }

    private void initViews() {

        loadingView = (LinearLayout) findViewById(R.id.view_loading);

        titleView = (TextView) findViewById(R.id.videodetail_title);
        directorView = (TextView) findViewById(R.id.videodetail_director_name);
        typeView = (TextView) findViewById(R.id.videodetail_type_name);
        actorView = (TextView) findViewById(R.id.videodetail_actor_name);
        areaView = (TextView) findViewById(R.id.videodetail_area_name);
        scoreView = (TextView) findViewById(R.id.videodetail_pingfen_name);
        introduceView = (TextView) findViewById(R.id.videodetail_introduce_name);
        introduceDetailView = (TextView) findViewById(R.id.videodetail_introduce_detail_name);
        // Lets the long synopsis scroll inside its own view.
        introduceDetailView.setMovementMethod(ScrollingMovementMethod.getInstance());

        coverImage = (ImageView) findViewById(R.id.video_cover);

        selectSetButton = (Button) findViewById(R.id.select_set);
        selectSetButton.setOnClickListener(this);

        scrollView = (MyHorizontalScrollView) findViewById(R.id.hscrollview);
        // Hidden until appendSources finds more than one source.
        scrollView.setVisibility(View.GONE);
        // The scroll view calls this when the user scrolls near the end. Each call requests the
        // next page at the current pageIndex.
        scrollView.setLoadMore(new ScrollOnLoadMore() {

            @Override
            public void onLoadMore() {
                DebugLog.logError("loadmore");
                loadMoreSources();
            }
        });

        resourcesGroup = (RadioGroup) findViewById(R.id.video_details_resources);
        findViewById(R.id.videodetail_back).setOnClickListener(this);

        recommendLayout = (RelativeLayout) findViewById(R.id.recommand);
        recommendGridView = (GridView) findViewById(R.id.recommend_grid);
        // A transparent selector removes the grid's default highlight on selected items.
        recommendGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        recommendGridView.setOnItemClickListener(this);
    }

    private void initData() {
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both extras are read only when the intent carries a bundle. Without an mvid, no detail
        // request is made and the loading view is never shown.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mvid = getIntent().getExtras().getString("mvid");
            topId = getIntent().getExtras().getInt("topid");
        }
        if (mvid != null) {
            loadDetail();
        }
        ContextApp app = (ContextApp) getApplication();
        // Created even when mvid is missing, because onKeyDown uses it for the volume keys.
        commandHandler = new CommandHanler(app);
    }

    /**
     * Starts the chain: the reply goes to onResult, which then triggers the source and
     * recommendation requests.
     */
    private void loadDetail() {
        AjaxParams params = URLManager.getDetailParams(topId, mvid);
        ZNYYAPI api = new ZNYYAPI(params);
        new ZNYYNetworkAsyncTask(this, 4, api, new OnNetworkResult() {

            @Override
            public void onStart() {
                onLoadStart();
            }

            @Override
            public void onResult(Object result) {
                VstVideoDetailActivity.this.onResult(result);
            }
        }).execute();
    }

    private void loadRecommendations() {
        AjaxParams params = URLManager.getRecommendParams(topId, mvid);
        ZNYYAPI api = new ZNYYAPI(params);
        new ZNYYNetworkAsyncTask(this, 11, api, new OnNetworkResult() {

            @Override
            public void onStart() {

            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResult(Object arg) {
                // The reply is cast to a list of movies. An empty or null list leaves the
                // recommendation area in its default state.
                List<movie> movies = (List<movie>) arg;
                if (movies != null && movies.size() > 0) {
                    videoInfoAdapter = new VideoInfoAdapter(VstVideoDetailActivity.this);
                    videoInfoAdapter.setEnableHeader(false);
                    List<movieSection> sections = new ArrayList<movieSection>();
                    for (int i = 0; i < movies.size(); i++) {
                        // Each recommended movie is wrapped in its own section with an empty
                        // title. Headers are disabled on the adapter.
                        sections.add(new movieSection("", movies.size(), movies.get(i)));
                    }
                    videoInfoAdapter.addSections(sections);
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); // 屏幕宽度
                    int width = wm.getDefaultDisplay().getWidth();
                    // Width makes the grid three items per screen width. A 1080-pixel display with
                    // 5 recommendations gives 1080 × 5 / 3 = 1800 pixels.
                    int w = width * sections.size() / 3;

                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(w,
                            LayoutParams.MATCH_PARENT);
                    linearParams.leftMargin = 6;
                    linearParams.rightMargin = 6;
                    linearParams.topMargin = 6;
                    linearParams.bottomMargin = 6;

                    recommendGridView.setLayoutParams(linearParams);

                    recommendGridView.setAdapter(videoInfoAdapter);
                    recommendLayout.setVisibility(View.VISIBLE);
                }
            }

        }).execute();
    }

    /**
     * Fetches one page of sources for this movie. Both the first load and every scroll-triggered
     * load come through here.
     */
    private void loadMoreSources() {
        AjaxParams params = URLManager.getSourceListParams(topId, mvid, pageIndex);
        ZNYYAPI api = new ZNYYAPI(params);
        new ZNYYNetworkAsyncTask(this, 5, api, new OnNetworkResult() {

            @Override
            public void onStart() {

            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResult(Object arg) {
                // This local list shadows the sources field, so the size added to pageIndex is the
                // size of this page, not the running total.
                List<moviesource> sources = (List<moviesource>) arg;
                appendSources(sources);
                if (sources != null) {
                    pageIndex += sources.size();
                }
            }
        }).execute();
    }

    public void onLoadStart() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the detail reply. The loading view is hidden whether or not a result arrived.
     */
    public void onResult(Object result) {
        if (result != null) {
            movie = (movie) result;
            // When the current volume has 8 or more decimal digits, the movie's size is used as
            // the total instead. For example, 12345678 falls back to getSize(), while 24 is used
            // as is.
            volumeSize = String.valueOf(movie.getCurrentVolume()).length() >= 8 ? movie.getSize() : movie
                    .getCurrentVolume();
            // Sources and recommendations are requested only after the movie is known, because
            // both use topId and mvid and the select-set path needs the movie's name.
            loadMoreSources();
            loadRecommendations();
            showMovieInfo(movie);
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * 显示影片资源
     */
    protected void showResources(ArrayList<moviesource> sources) {
        resourcesGroup.setVisibility(View.VISIBLE);
        // Old buttons are cleared so each redraw shows the whole accumulated list exactly once.
        if (resourcesGroup.getChildCount() > 0)
            resourcesGroup.removeAllViews();

        for (int i = 0; i < sources.size(); i++) {
            RadioButton bt = (RadioButton) layoutInflater.inflate(R.layout.vediodetail_rb, resourcesGroup, false);
            bt.setText("" + sources.get(i).getName());
            // The button id is its index in sources, which is how the click listener finds the
            // matching source.
            bt.setId(i);
            bt.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DebugLog.logError("click i " + v.getId());
                    playSource(v.getId());
                }
            });
            // Buttons are inflated without attaching, then added at their index so their order
            // matches the list.
            resourcesGroup.addView(bt, i);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.videodetail_back:
            DebugLog.logError("detail finish");
            finish();
            break;
        case R.id.select_set:
            // The tag is set in appendSources, so this branch assumes at least one page of sources
            // has arrived.
            if (((Integer) v.getTag()) == singleSourceTag) {
                playSource(0);
            } else {
                // The picker receives mvid, topid, the title and volumeSize so it can page through
                // the same sources.
                Intent intent = new Intent(this, VstSelectSetActivity.class);
                intent.putExtra("mvid", mvid);
                intent.putExtra("topid", topId);
                intent.putExtra("title", movie.getMvname());
                intent.putExtra("volumesize", volumeSize);
                startActivity(intent);
            }

            break;
        case R.id.video_details_resources:
            DebugLog.logError("click id is ...group");
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets a thread policy that permits all operations on this thread before the activity is
        // created.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vst_video_details);

        initViews();
        initData();
        // The activity registers in onCreate and unregisters in onDestroy, so it is tracked for
        // its whole lifetime.
        ActivityCollector.register(this);
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail page of the tapped recommendation and finishes this one, so moving
        // between recommendations replaces the current detail screen.
        movieSection section = (movieSection) videoInfoAdapter.getItem(position);
        Intent intent = new Intent(this, VstVideoDetailActivity.class);
        intent.putExtra("mvid", section.getMovie().getMvid());
        intent.putExtra("topid", section.getMovie().getTopid());
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are also sent through the command handler. Every key still reaches the
        // default handling afterwards.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            commandHandler.sendKey(keyCode);
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The floating view is removed when the screen is paused and shown again on resume, so it
        // appears only while this activity is in front.
        FloatViewSmall.getInstance().removeFloatView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FloatViewSmall.getInstance().show(this);
    }
}
