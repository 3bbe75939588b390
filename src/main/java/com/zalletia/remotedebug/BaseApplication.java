package com.zalletia.remotedebug;

import android.app.Application;

/** The app's base Application class; ContextApp extends it. */
public class BaseApplication extends Application {
}
