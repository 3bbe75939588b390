/*
 * Bound service that owns one HttpServer, starts it on "/" when created and stores its port in the
 * application object. Clients use the IHttpServer binder to start it, change its root directory,
 * ask whether it runs and read its port, which is 0 while stopped.
 */
package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalletia.belnenex.http.HttpServer;

import java.io.File;

public class WebServer extends Service {
	private final HttpServer server = new HttpServer(this);
	private ContextApp app;
	/**
	 * Used only by the binder's start(); a new root from setRootPath takes effect on the next
	 * start().
	 */
	private File rootDir = new File("/");
	private IHttpServer.Stub binder = new IHttpServer.Stub() {
		@Override
		public void start() throws RemoteException {
			if (server.isRunning()) {
				return;
			}
			server.start(rootDir);
		}

		@Override
		public void setRootPath(String path) throws RemoteException {
			// Changing the root stops a running server; the caller must call start() again.
			if (server.isRunning()) {
				server.stop();
			}
			rootDir = new File(path);
		}

		@Override
		public boolean isRunning() throws RemoteException {
			return server.isRunning();
		}

		@Override
		public int getPort() throws RemoteException {
			if (server.isRunning()) {
				return server.getPort();
			}
			return 0;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = ((ContextApp) getApplication());
		if (!server.isRunning()) {
			server.start(new File("/"));
		}
		app.setHttpPort(server.getPort());
	}

	@Override
	public void onDestroy() {
		if (server.isRunning()) {
			server.stop();
		}
		super.onDestroy();
	}
}
