/*
 * Stand-in for the TV receiver box (a device that this machine lacks). Plain Java (java.* only), so
 * it runs in-process in tests and from the command line. It listens on loopback only, speaks the
 * box side of every message the app uses, answers from the state that the app's own commands set,
 * and logs each message it gets on one line.
 *
 * Addresses: the box lives at 127.0.0.2 (host()); the phone is 127.0.0.1. Discovery is received on
 * 127.0.0.255:48689 (the broadcast address the app computes for Wi-Fi IP 127.0.0.1) and answered from
 * 127.0.0.2, so the app's device IP becomes 127.0.0.2. The box needs its own address because the
 * phone listens on UDP 12305/12306 too. TCP ports (control, 8090, 51040) and UDP 48689 are also
 * bound on 127.0.0.1.
 *
 * Channels, one file each: BoxUdp48689 (discovery, getScreenCap -> BoxScreen, E-MyLive frames),
 * BoxControl (TCP control), BoxRemoteUdp (UDP 12305 and 12306), BoxHttp (HTTP 8090), BoxMirror
 * (TCP 51040), BoxSpeaker (PCM audio). BoxState holds what the commands set.
 */
package stubs.box;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class BoxStandIn {
	public static final String BOX_HOST = "127.0.0.2";
	public static final String PHONE_HOST = "127.0.0.1";
	public static final String BROADCAST_HOST = "127.0.0.255";
	public static final int DISCOVERY_PORT = 48689;
	public static final int REMOTE_PORT = 12305;
	public static final int PLAYER_PORT = 12306;
	public static final int HTTP_PORT = 8090;
	public static final int MIRROR_PORT = 51040;
	private static final int LOG_MAX = 20000;

	final String name;
	final String features;
	final BoxState state = new BoxState();
	private final List<String> log = new ArrayList<>();
	private final List<Closeable> closeables = Collections.synchronizedList(new ArrayList<>());
	private volatile boolean stopped;
	private volatile java.io.PrintStream echo;
	private int tcpPort;
	private int speakerPort;
	BoxUdp48689 udp48689;
	BoxRemoteUdp remoteUdp;

	private BoxStandIn(String name, String features) {
		this.name = name;
		this.features = features;
	}

	/** Starts the box. tcpPort/speakerPort 0 = any free port; features e.g. "sn=0x10004". */
	public static BoxStandIn start(String name, int tcpPort, int speakerPort, String features) throws IOException {
		BoxStandIn box = new BoxStandIn(name, features == null ? "sn=0x0000" : features);
		try {
			box.tcpPort = new BoxControl(box).start(tcpPort);
			box.speakerPort = new BoxSpeaker(box).start(speakerPort);
			box.udp48689 = new BoxUdp48689(box);
			box.udp48689.start();
			box.remoteUdp = new BoxRemoteUdp(box);
			box.remoteUdp.start();
			new BoxHttp(box).start();
			new BoxMirror(box).start();
		} catch (IOException e) {
			box.stop();
			throw e;
		}
		return box;
	}

	public int tcpPort() {
		return tcpPort;
	}

	public int speakerPort() {
		return speakerPort;
	}

	/** The box's address (127.0.0.2), as the app learns it from the discovery reply. */
	public String host() {
		return BOX_HOST;
	}

	/** A copy of the log: one line per message received. */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** True as soon as some log line contains substring; false after timeoutMs. */
	public boolean waitFor(String substring, long timeoutMs) {
		long end = BoxStandIn.now() + timeoutMs;
		synchronized (log) {
			while (true) {
				for (String line : log) {
					if (line.contains(substring)) {
						return true;
					}
				}
				long left = end - BoxStandIn.now();
				if (left <= 0) {
					return false;
				}
				try {
					log.wait(Math.min(left, 50));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
	}

	/** Sends type 1536 (show keyboard) to the phone's UDP 12305 listener. */
	public void showKeyboard() {
		remoteUdp.sendToPhone(REMOTE_PORT, 1536, "");
	}

	/** Sends type 1537 (any type but 1536 hides the phone's keyboard) to the phone's UDP 12305. */
	public void hideKeyboard() {
		remoteUdp.sendToPhone(REMOTE_PORT, 1537, "");
	}

	// ---- state setters for tests ----

	/** What CopyControl copypos answers: getCopyProgress\r\nname\r\npct\r\nwhere (where E, SD or T). */
	public void setCopyProgress(String fileName, int percent, String where) {
		synchronized (state) {
			state.copyName = fileName;
			state.copyPercent = percent;
			state.copyWhere = where;
		}
	}

	/** The N of serverinfo's "version:N" (default 23: above 22 selects the new media protocol). */
	public void setVersion(int version) {
		synchronized (state) {
			state.version = version;
		}
	}

	/** Text the box draws on the screen it sends for getScreenCap (default: its name and state). */
	public void setScreenText(String text) {
		synchronized (state) {
			state.screenText = text;
		}
	}

	/** Duration (ms) given to media opened from now on, and to what is playing now (default 180000). */
	public void setMediaDuration(int ms) {
		synchronized (state) {
			state.defaultDuration = ms;
			state.media.duration = ms;
		}
	}

	/** Moves the playing media to positionMs (as if the box's player got there); at duration the track ends (-2). */
	public void setMediaPosition(int positionMs) {
		synchronized (state) {
			state.media.seek(positionMs);
		}
	}

	/** Half-closes the control connections at their next message: the app reads end of stream, the box still logs. */
	public void endReplies() {
		synchronized (state) {
			state.repliesEnded = true;
		}
	}

	/** Current and max volume that the media queries answer (default 10/15). */
	public void setVolume(int current, int max) {
		synchronized (state) {
			state.volume = current;
			state.maxVolume = max;
		}
	}

	/** Adds an app to the installed list that HTTP serves. */
	public void addInstalledApp(String packageName, String appName) {
		synchronized (state) {
			state.addInstalled(packageName, appName);
		}
	}

	/** How long a download started over HTTP takes before the app shows as installed (default 3000 ms). */
	public void setDownloadMillis(long ms) {
		synchronized (state) {
			state.downloadMillis = ms;
		}
	}

	/** The size that a download started over HTTP reports (default 4 MB; 0 as before the size is known). */
	public void setDownloadTotal(long bytes) {
		synchronized (state) {
			state.downloadTotal = bytes;
		}
	}

	/** The VST player's play state answered to the 12306 status poll (1 playing, 2 paused, 0 stopped, -2 error). */
	public void setPlayState(int playState) {
		synchronized (state) {
			state.vstErrorState = playState == -2;
			if (playState == 1) {
				state.vst.play();
			} else if (playState == 2) {
				state.vst.pause();
			} else if (playState == 0) {
				state.vst.stop();
			}
		}
	}

	/** Ends every listener and connection. */
	public void stop() {
		stopped = true;
		List<Closeable> all;
		synchronized (closeables) {
			all = new ArrayList<>(closeables);
			closeables.clear();
		}
		for (Closeable c : all) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- plumbing for the channel classes ----

	/**
	 * Wall-clock milliseconds. Not System.currentTimeMillis(): in Robolectric tests that call is
	 * redirected to the paused fake clock, which would stop positions, downloads and waitFor.
	 */
	static long now() {
		return java.time.Clock.systemUTC().millis();
	}

	boolean stopped() {
		return stopped;
	}

	void log(String line) {
		String one = line.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
		synchronized (log) {
			log.add(one);
			if (log.size() > LOG_MAX) {
				log.subList(0, log.size() - LOG_MAX).clear();
			}
			log.notifyAll();
		}
		java.io.PrintStream out = echo;
		if (out != null) {
			out.println(one);
		}
	}

	void track(Closeable c) {
		closeables.add(c);
		if (stopped) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	void untrack(Closeable c) {
		closeables.remove(c);
	}

	void thread(String threadName, Runnable r) {
		Thread t = new Thread(r, "box-" + threadName);
		t.setDaemon(true);
		t.start();
	}

	/** What a UDP channel does with each datagram it receives. */
	interface PacketHandler {
		void handle(DatagramPacket p) throws IOException;
	}

	/**
	 * Receives datagrams on a thread of its own until the socket closes; a packet that its handler
	 * can't read is logged under tag and passed over.
	 */
	void receive(DatagramSocket s, String tag, PacketHandler handler) {
		track(s);
		thread(tag, () -> {
			byte[] buf = new byte[65536];
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
					handler.handle(p);
				} catch (IOException e) {
					if (s.isClosed()) {
						break;
					}
				} catch (RuntimeException e) {
					log(tag + " bad packet from " + p.getSocketAddress() + ": " + e);
				}
			}
		});
	}

	/**
	 * Listens on port at the box's address and, where it can, at 127.0.0.1 on the same port;
	 * returns the port bound (port 0 takes a free one).
	 */
	int listen(int port, String name, Consumer<Socket> serve) throws IOException {
		ServerSocket main = serverSocket(BOX_HOST, port);
		int bound = main.getLocalPort();
		accept(main, name, serve);
		try {
			accept(serverSocket(PHONE_HOST, bound), name, serve);
		} catch (IOException e) {
			// 127.0.0.1 is a convenience only
		}
		return bound;
	}

	/** Ends a served connection: no longer closed by stop(), closed now. */
	void close(Socket s) {
		untrack(s);
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** Accepts connections until the server socket closes, serving each on a thread of its own. */
	void accept(ServerSocket server, String name, Consumer<Socket> serve) {
		track(server);
		thread(name + "-accept", () -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					track(s);
					thread(name, () -> serve.accept(s));
				} catch (IOException e) {
					break;
				}
			}
		});
	}

	static ServerSocket serverSocket(String host, int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		return s;
	}

	static DatagramSocket datagramSocket(String host, int port) throws IOException {
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		return s;
	}

	/** args: name tcpPort speakerPort features. Prints the log; stdin "keyboard" sends 1536, "hidekeyboard" hides it. */
	public static void main(String[] args) throws Exception {
		String name = args.length > 0 ? args[0] : "Box1";
		int tcp = args.length > 1 ? Integer.parseInt(args[1]) : 2012;
		int speaker = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		String features = args.length > 3 ? args[3] : "sn=0x0000";
		BoxStandIn box = start(name, tcp, speaker, features);
		box.echo = System.out;
		System.out.println("box " + name + " at " + BOX_HOST + ": tcp " + box.tcpPort() + ", speaker "
				+ box.speakerPort() + ", http " + HTTP_PORT + ", mirror " + MIRROR_PORT + ", " + features
				+ " (stdin: keyboard | hidekeyboard | quit)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.equals("keyboard")) {
				box.showKeyboard();
			} else if (line.equals("hidekeyboard")) {
				box.hideKeyboard();
			} else if (line.equals("quit")) {
				break;
			}
		}
		if (line == null) {
			// stdin closed (e.g. started in the background): keep serving until killed
			Thread.currentThread().join();
		}
		box.stop();
	}
}
