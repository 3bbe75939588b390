/*
 * Records microphone audio as 16-bit mono PCM at 11025 Hz and sends it to host:port over UDP, one
 * 320-byte chunk per datagram. The thread's run method does the capture and sending. Another
 * thread calls stopRecording to end it: that call sets the shared volatile flag, stops and
 * releases the recorder, and closes the socket, so the loop ends on its next check.
 */
package com.zalletia.emylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AudioSendThread extends Thread {

  /**
   * At 11025 samples per second and two bytes per sample, a 320-byte chunk holds 160 samples,
   * about 14.5 ms of audio.
   */
  private final int sampleRate = 11025;
  private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
  private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
  /**
   * Volatile so that a stopRecording call from another thread is seen by the loop in run.
   */
  private volatile boolean stopped;
  private final String host;
  private final int port;
  private AudioRecord recorder;
  private DatagramSocket socket;

  public AudioSendThread(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * The flag is set before the recorder and socket are torn down. Any read or send that fails
   * after the close throws inside the loop, where the error is caught and printed, and the loop
   * then sees the flag.
   */
  public void stopRecording() {
    stopped = true;
    if (recorder != null) {
      try {
        recorder.stop();
        recorder.release();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
    if (socket != null) {
      try {
        socket.disconnect();
        socket.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // Streams raw microphone PCM chunks to host:port over UDP until stopped.
  @Override
  public void run() {
    try {
      socket = new DatagramSocket();
      // Asks for a 2048-byte send buffer; the system treats the size as a hint.
      socket.setSendBufferSize(2048);
    } catch (SocketException e) {
      e.printStackTrace();
    }
    byte[][] buffers;
    try {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

      // These 256 chunks are reused in turn, so a chunk's array is filled again only after 255
      // later reads.
      buffers = new byte[256][320];
      int index = 0;

      // The host is resolved once, before recording starts; if it can't be resolved, the
      // UnknownHostException catch ends run without creating a recorder.
      InetAddress serverAddr = InetAddress.getByName(host);

      // This is the recorder's own internal buffer size, separate from the 320-byte chunks read
      // out of it.
      int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

      recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
          audioFormat, bufferSize);

      recorder.startRecording();

      // Each pass reads one chunk and sends it as one datagram; an error in a pass is printed, and
      // the loop carries on.
      while (!stopped) {
        try {
          byte[] buffer = buffers[index++ % buffers.length];
          recorder.read(buffer, 0, buffer.length);
          DatagramPacket packet =
              new DatagramPacket(buffer, buffer.length, serverAddr, port);
          socket.send(packet);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Also releases a recorder made after a stopRecording that came before it.
      recorder.release();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }
}
