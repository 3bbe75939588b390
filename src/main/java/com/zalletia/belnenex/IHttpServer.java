package com.zalletia.belnenex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The in-process binder interface of the phone's file server (WebServer): written by hand, not aidl
 * output; the service is only bound within the app, so Stub hands back the local object.
 */
public interface IHttpServer extends IInterface {
	void start() throws RemoteException;

	void setRootPath(String path) throws RemoteException;

	boolean isRunning() throws RemoteException;

	int getPort() throws RemoteException;

	abstract class Stub extends Binder implements IHttpServer {
		private static final String DESCRIPTOR = "com.zalletia.belnenex.IHttpServer";

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface finds it.
			attachInterface(this, DESCRIPTOR);
		}

		public static IHttpServer asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Without a proxy class, a binder from another process yields null; in the same
			// process it is this Stub.
			return (IHttpServer) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
