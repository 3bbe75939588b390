/*
 * Hosts the online section: a videos tab and a channels tab, plus video-search and channel-search
 * screens, all placed in R.id.container by one FragmentManager. Tab buttons hide or show the tab
 * fragments and remove both search screens. The search screens are added and removed on demand
 * through the public visibility setters. Back, from the button or the key, closes channel search
 * first, then video search, and only then finishes the activity. The activity connects PlayControl
 * on create, releases it on finish, shows the floating view while resumed and forwards volume keys
 * to a CommandHanler.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalletia.escreen.util.DebugLog;
import com.zalletia.belnenex.tvremote.CommandHanler;
import com.belnenex.cvte.client.R;
import com.belnenex.vst.activity.FloatViewSmall;
import com.belnenex.vst.activity.PlayControl;
import com.belnenex.vst.fragment.channelSearchFragment;
import com.belnenex.vst.fragment.onlineChannelsFragment;
import com.belnenex.vst.fragment.onlineVideosFragment;
import com.belnenex.vst.fragment.onlineVideosSearchFragment;
import com.belnenex.vst.util.UIUtil;

public class OnlineMainActivity extends FragmentActivity implements View.OnClickListener {
	// 定义浮动窗口布局
	private static float offsetX;
	private static float offsetY;
	private WindowManager windowManager = null;
	private WindowManager.LayoutParams windowLayoutParams = null;
	private ImageButton backButton;
	private Button onlineVideosButton;
	private Button myChannelsButton;

	private FragmentManager fragmentManager;
	private Fragment videosFragment;
	private Fragment channelsFragment;
	private Fragment videosSearchFragment;
	private Fragment channelSearchFragment;
	private CommandHanler commandHandler;

	private IntentFilter intentFilter;
	/**
	 * Exactly one of the two tab buttons is marked selected.
	 */
	private void setTabSelected(boolean videosTab)
	{
		if (videosTab)
		{
			onlineVideosButton.setSelected(true);
			myChannelsButton.setSelected(false);
		}
		else
		{
			onlineVideosButton.setSelected(false);
			myChannelsButton.setSelected(true);
		}
	}	

	/**
	 * 显示我的在线片目录数据
	 */
	private void showVideosFragment()
	{
		FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		// The branch taken depends on videosFragment.isAdded(); showChannelsFragment mirrors this with
		// the roles swapped.
		if (videosFragment.isAdded())
		{
			transaction.hide(channelsFragment);
			transaction.show(videosFragment);
		}
		else
		{
			// On the first display the videos fragment is only added; channelsFragment is left as
			// it is.
			transaction.add(R.id.container, videosFragment, "videos");
		}
		transaction.commit();
	}

	/**
	 * 显示频道目录数据
	 */
	private void showChannelsFragment()
	{
		FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		if (channelsFragment.isAdded())
		{
			transaction.hide(videosFragment);
			transaction.show(channelsFragment);
		}
		else
		{
			// Videos stay added but hidden, so switching back keeps their state instead of
			// rebuilding them.
			transaction.hide(videosFragment);
			transaction.add(R.id.container, channelsFragment, "channels");
		}
		transaction.commit();
	}

	/**
	 * 处理返回键或back键的操作，根据情况关闭频道搜索，或视频搜索，或退出activity
	 */
	private void handleBack()
	{
		 // Order matters: channel search closes before video search, so one press closes one
		 // screen.
		 if (channelSearchFragment.isAdded())
		{
			setChannelSearchVisible(false);
		}
		else if (videosSearchFragment.isAdded())
		{
			setVideoSearchVisible(false);
		}
		else
		{
			finish();
		}
	}
	
	public void setVideoSearchVisible(boolean isVisial)
	{
		FragmentTransaction transaction;
		// Showing returns early when isAdded() is already true and hiding returns early when it is
		// false, so a repeated call creates no transaction.
		if (isVisial)
		{
			if (videosSearchFragment.isAdded())
			{
				return;
			}

			transaction = fragmentManager
					.beginTransaction();
			transaction.add(R.id.container, videosSearchFragment, "videosSearch");
		}
		else
		{
			//隐藏
			if (!videosSearchFragment.isAdded())
			{
				return;
			}
			transaction = fragmentManager
					.beginTransaction();
			transaction.remove(videosSearchFragment);
		}

		transaction.commit();

	}
	
	void initViews()
	{
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		onlineVideosButton = (Button) findViewById(R.id.online_videos);
		onlineVideosButton.setOnClickListener(this);
		
		myChannelsButton = (Button) findViewById(R.id.online_mychannels);
		myChannelsButton.setOnClickListener(this);
	}

	public void setChannelSearchVisible(boolean isVisial)
	{
		FragmentTransaction transaction;
		if (isVisial)
		{
			if (channelSearchFragment.isAdded())
			{
				return;
			}
			transaction = fragmentManager
					.beginTransaction();
			// Showing slides in with push_left and hiding with push_right; each call passes enter,
			// exit, popEnter and popExit in that order.
			transaction.setCustomAnimations(R.anim.push_left_in,
					R.anim.push_left_out, R.anim.push_right_in,
					R.anim.push_right_out);
			transaction.add(R.id.container, channelSearchFragment, "channelSearch");
		}
		else
		{
			//隐藏
			if (!channelSearchFragment.isAdded())
			{
				return;
			}
			transaction = fragmentManager
					.beginTransaction();
			transaction.setCustomAnimations(R.anim.push_right_in,
					R.anim.push_right_out, R.anim.push_left_in,
					R.anim.push_left_out);
			transaction.remove(channelSearchFragment);
		}

		transaction.commit();

	}
	
	void initFragments()
	{
		// Requires the application object to be a ContextApp; the cast fails otherwise.
		ContextApp application = (ContextApp) getApplication();
		commandHandler = new CommandHanler(application);

		fragmentManager = getSupportFragmentManager();
		// Each tag given to UIUtil.restored is the same tag used when that fragment is added to
		// the container.
		videosFragment = UIUtil.restored(fragmentManager, "videos", new onlineVideosFragment());
		channelsFragment = UIUtil.restored(fragmentManager, "channels", new onlineChannelsFragment());
		videosSearchFragment = UIUtil.restored(fragmentManager, "videosSearch", new onlineVideosSearchFragment());
		channelSearchFragment = UIUtil.restored(fragmentManager, "channelSearch", new channelSearchFragment());
		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Runs after super.finish on every finish, including the one from handleBack.
		PlayControl.getInstance().release();
	}

	
	@Override
	public void onClick(View view)
	{
		// Every click first hides the soft keyboard.
		UIUtil.hideSoftKeyboard(OnlineMainActivity.this);
		int id = view.getId();
		//返回键
		if (id == R.id.back)
		{
			this.handleBack();
		}
		//显示视频列表
		else if (id == R.id.online_videos)
		{
			setTabSelected(true);
			this.showVideosFragment();
			// Switching tabs also closes both search screens; each call returns early when its
			// screen is not added.
			setChannelSearchVisible(false);
		    setVideoSearchVisible(false);
		    // Each tab passes its own default drawable resource.
		    UIUtil.createImageLoader(this,R.drawable.default_film_img);
		}
		//首页
		else if (id == R.id.online_mychannels)
		{
			setTabSelected(false);
		    this.showChannelsFragment();
		    setChannelSearchVisible(false);
		    setVideoSearchVisible(false);
		    UIUtil.createImageLoader(this,R.drawable.channel_default);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initViews must run before initFragments, and both before the simulated click, because
		// onClick uses the buttons and fragmentManager.
		ActivityCollector.register(this);
		setContentView(R.layout.online_main);
		initViews();
		initFragments();
		PlayControl.getInstance().connect();
		// Simulated click opens the videos tab on start.
		this.onClick(onlineVideosButton);
		
		DebugLog.logError("onCreate ..... fragment activity");
	}

	@Override
	protected void onDestroy()
	{
		ActivityCollector.unregister(this);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// Volume keys are sent on and still passed to super, so local volume handling is kept.
			commandHandler.sendKey(keyCode);
		}
        return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP)
		{
			// Returning true consumes back, so the framework's default back handling does not run
			// and handleBack decides what closes.
			handleBack();
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Floating view exists only while this activity is in the foreground; onResume shows it
		// again.
		FloatViewSmall.getInstance().removeFloatView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	    FloatViewSmall.getInstance().show(this);
	    DebugLog.logError("onResume ...");
	}


	/**
	 * Cast requires videosSearchFragment to be an onlineVideosSearchFragment.
	 */
	public void setOnlineVideoSearchTopid(int topid)
	{
		((onlineVideosSearchFragment) videosSearchFragment).setTopid(topid);
	}
}
