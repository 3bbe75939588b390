package unnamed;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.emylive.AudioSendThread;

/**
 * The voice key's microphone: while recording, the phone's microphone is streamed to the box's
 * speaker port (AudioSendThread: raw PCM over UDP to ContextApp.getIp():getSpeakerPort()).
 */
public class RecordController {

	private static RecordController instance;

	private ContextApp app;
	private AudioSendThread sendThread;

	public static synchronized RecordController getInstance(ContextApp app) {
		if (instance == null) {
			instance = new RecordController();
		}
		// The app is replaced on every call, so the next startRecord uses the most recently passed
		// ContextApp.
		instance.app = app;
		return instance;
	}

	public synchronized void startRecord() {
		// A second start while recording does nothing. IP and port are read only when a thread
		// starts.
		if (sendThread != null) {
			return;
		}
		sendThread = new AudioSendThread(app.getIp(), app.getSpeakerPort());
		sendThread.start();
	}

	public synchronized void stopRecord() {
		if (sendThread != null) {
			sendThread.stopRecording();
			// Clearing the field lets the next startRecord start a fresh thread.
			sendThread = null;
		}
	}
}
