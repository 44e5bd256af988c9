/*
 * Runs one Bluetooth RFCOMM link to a device and the audio carried over it. connect starts a
 * ConnectThread, which on success calls connected to hand the socket to a new ConnectedThread.
 * start and stop cancel those workers and reset the state to 0. mState moves from 0 to 2
 * (connecting) to 3 (connected), and each public forwarding method checks for 3 under the
 * service's lock before calling into the current ConnectedThread. That worker reads bytes into a
 * PlayerBuffer, takes control packets and audio frames from it in turn, plays decoded audio, sends
 * microphone audio while talking, and writes 14-byte command frames built by sendCommand. Results
 * go back through the BluetoothSerial handler as status maps, audio status codes, routing requests
 * and connection events.
 */
package com.fenvidor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.fenvidor.sound.Codec;
import com.fenvidor.sound.PlayerBuffer;
import com.fenvidor.sound.SoundDecoder;
import com.fenvidor.sound.SoundProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for
 * incoming connections, a thread for connecting with a device, and a
 * thread for performing data transmissions when connected.
 */
public class BluetoothSerialService {

    private static final UUID MY_UUID_SECURE =
        UUID.fromString("7A9C3B55-78D0-44A7-A94E-A93E3FE118CE");
    private static final UUID MY_UUID_INSECURE =
        UUID.fromString("23F18142-B389-4772-93BD-52BDBB2C03E9");
    /**
     * Service-record UUID used for both the secure and the insecure client socket that
     * ConnectThread creates.
     */
    private static final UUID UUID_SPP =
    	UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These worker references are read and replaced only inside synchronized service methods or
     * blocks, so a check and a cancel of the same worker cannot interleave with a replacement.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;
    /**
     * Passed to each new ConnectedThread as its starting vox threshold. The value 10 is outside
     * the 0..7 range the device reports, and extractControlPacket then adopts the device's own
     * threshold.
     */
    private int mVoxSetting = 10;
    
    private final BluetoothAdapter mAdapter;
    private final BluetoothSerial mHandler;

    /**
     * Connection state: 0 idle, 2 connecting, 3 connected. AcceptThread also accepts a socket in
     * state 1, which no shown method sets.
     */
    private int mState;

    public BluetoothSerialService(BluetoothSerial handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = 0;
        mHandler = handler;
    }

    /**
     * Synchronized on the service so handler callbacks from the worker thread are serialized with
     * connect, stop and the forwarding methods.
     */
    private synchronized void audioStatusNotify(int status) {
    	mHandler.audioStatusNotify(status);
    }
    
    /**
     * Packs one decoded device status into a map and passes it to the handler. The talk_time entry
     * receives the audio argument, and the only caller here passes -1.
     */
    private synchronized void setUpdate(boolean bolla, boolean night, boolean show, int play, int midi, int vox,
    		int threshold, int temperature, int humidity, int audio,boolean voxdetect) {	
    	WritableMap updates = Arguments.createMap();
    	updates.putBoolean("bolla", bolla);
    	updates.putBoolean("light_night", night);
    	updates.putBoolean("light_show", show);
    	updates.putInt("music_play", play);
    	updates.putInt("midi_count", midi);
        updates.putInt("sound_level", vox);
    	updates.putInt("vox_setting", threshold);
    	updates.putInt("temperature_value", temperature);
    	updates.putInt("humdity_value", humidity);
    	updates.putInt("talk_time", audio);
    	updates.putBoolean("vox_detect", voxdetect);
    	mHandler.sendUpdate(updates);
    }
    
    /**
     * Maps a routing code to a handler message: 0 earpiece, 1 speaker, 2 A2DP, 3 mute. Any other
     * value is ignored. The worker uses 0 while talking, listening or in a call, 1 when idle, and
     * 2 for music streaming.
     */
    private synchronized void setAudioOutput(int type) {
    	switch(type) {
      	case 0:
      		mHandler.changeAudioRouting(BluetoothSerial.MESSAGE_SET_EARPIECE);
      		break;
      	case 1:
      		mHandler.changeAudioRouting(BluetoothSerial.MESSAGE_SET_SPEAKER);
      		break;
      	case 2:
      		mHandler.changeAudioRouting(BluetoothSerial.MESSAGE_SET_A2DP);
      		break;
      	case 3:
      		mHandler.changeAudioRouting(BluetoothSerial.MESSAGE_SET_MUTE);
      		break;  		
    	}
    }
    
    /**
     * Only a change into state 3 notifies the handler. Falls back to 0 are reported separately by
     * connectionFailed and connectionLost.
     */
    private synchronized void setState(int state) {
        Log.d("EulaSPPService", "setState() " + mState + " -> " + state);
        mState = state;
        if (mState == 3) {
        	mHandler.notifyConnectionSuccess();
        }
    }

    /**
     * Cancels the outgoing and connected workers and returns to state 0, but unlike stop it leaves
     * any accept threads running. connectionFailed and connectionLost call it to reset after an
     * error.
     */
    public synchronized void start() {
        Log.d("EulaSPPService", "start");

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    
        setState(0);
    }
   
    /**
     * An earlier ConnectThread is cancelled only while still in state 2. Because this method holds
     * the service lock, a new ConnectThread that fails at once cannot reset the state to 0 until
     * setState(2) below has run, so the state ends at 0 rather than a stale 2.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.d("EulaSPPService", "connect to: " + device);
        if (mState == 2) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
       	}
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(2);
    }
    
    /**
     * Called from ConnectThread.run or AcceptThread once a socket is open. It cancels every other
     * worker before taking over the socket. ConnectThread clears mConnectThread first, so its own
     * socket is not closed here.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
    		device, final String socketType) {
        Log.d("EulaSPPService", "connected, Socket Type:" + socketType);
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
        // The constructor builds the AudioTrack, MediaPlayer, AudioRecord and decoder on the
        // calling thread while the service lock is held.
        mConnectedThread = new ConnectedThread(socket, socketType, mVoxSetting);
        // checkAccess throws SecurityException when the caller may not modify the thread. The
        // thread then keeps its default priority, and the connection still goes ahead.
        try {
        	mConnectedThread.checkAccess();
        	mConnectedThread.setPriority(Thread.MAX_PRIORITY);
        	Log.d("EulaSPPService", "Thread priority = " + mConnectedThread.getPriority());
        } catch (SecurityException e) {
        	Log.e("EulaSPPService", "Failed to modify the priority of thread", e);
        }
       	mConnectedThread.start();
        // The worker is started before the state becomes 3, but the forwarding methods cannot
        // reach it until this synchronized method returns.
        setState(3);
    }
 
    /**
     * Unlike start, this also closes the accept threads' server sockets, so no worker stays alive.
     */
    public synchronized void stop() {
        Log.d("EulaSPPService", "stop");
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
        setState(0);
    }

    /**
     * The check and the call both happen while the lock is held, so mConnectedThread cannot be
     * cancelled or replaced between them. The other forwarding methods below follow the same
     * pattern.
     */
    public void startDiscovery() {
    	ConnectedThread r;
        synchronized (this) {
            if (mState != 3) return;
            r = mConnectedThread;
            r.startDiscovery();
        }
    }
    
    public void stopDiscovery() {   
    	ConnectedThread r;
        synchronized (this) {
            if (mState != 3) return;
            r = mConnectedThread;
            r.stopDiscovery();
        }
    }
  
    public void controlDevice(boolean night, boolean show, int play, int vox, int weather, int forecast, int audio) {
    	ConnectedThread r;
    	// Stored before the state check, so a ConnectedThread created later starts with the latest
    	// vox even if this call came while disconnected. Only audio 2 and -1 carry the user's vox,
    	// as in sendCommand; the worker's own listen and talk commands pass 0.
    	if (audio == 2 || audio == -1) mVoxSetting = vox;
        synchronized (this) {
            if (mState != 3) return;
            r = mConnectedThread;
            r.sendCommand(night, show, play, vox, weather, forecast, audio);
        }
    }
    
    public void telephonyState(boolean idle) {
    	ConnectedThread r;
        synchronized (this) {
            if (mState != 3) return;
            r = mConnectedThread;
            r.telephonyState(idle);
        }
    }
    
    /**
     * Returns false while not connected. Otherwise it returns whether the worker prepared the file
     * for playback.
     */
    public boolean setMusic(String name) {
    	ConnectedThread r;
        synchronized (this) {
            if (mState != 3) return false;
            r = mConnectedThread;
            return r.setMusic(name);
        }
    }
    
    public void changeVolume(float volume, float record) {
    	ConnectedThread r;
        synchronized (this) {
            if (mState != 3) return;
            r = mConnectedThread;
            r.changeVolume(volume, record);
        }
    }
    
    /**
     * Runs on a worker thread. start() is synchronized, so the reset waits for any service method
     * in progress.
     */
    private void connectionFailed() {
        mHandler.notifyConnectionLost("Unable to connect to device");
        BluetoothSerialService.this.start();
    }
    
    private void connectionLost() {
        mHandler.notifyConnectionLost("Device connection was lost");
        BluetoothSerialService.this.start();
    }
    
    /**
     * Server-side worker. It accepts incoming sockets until the service reaches state 3 and hands
     * a socket on only in states 1 or 2. In states 0 and 3 it closes the socket as unwanted.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;
        private String mSocketType;

        public void run() {
            Log.d("EulaSPPService", "Socket Type: " + mSocketType + "BEGIN mAcceptThread" + this);
            setName("AcceptThread" + mSocketType);
            BluetoothSocket socket = null;
            // The loop test reads mState without the lock. The state is checked again under the
            // lock once a socket has been accepted.
            while (mState != 3) {
                try {
                    // accept() blocks. cancel() closes the server socket, which makes accept throw
                    // and ends the loop through the break.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e("EulaSPPService", "Socket Type: " + mSocketType + "accept() failed", e);
                    break;
                }
                if (socket != null) {
                    synchronized (BluetoothSerialService.this) {
                        switch (mState) {
                        case 0:
                        case 3:
                        	try {
                                socket.close();
                            } catch (IOException e) {
                            	Log.e("EulaSPPService", "Could not close unwanted socket", e);
                            }
                        	break;
                        case 1:
                        case 2:
                            connected(socket, socket.getRemoteDevice(), mSocketType);
                            break;
                        default:
                        	break;
                        }
                    }
                }
            }
            Log.i("EulaSPPService", "END mAcceptThread, socket Type: " + mSocketType);
        }

        public void cancel() {
            Log.d("EulaSPPService", "Socket Type" + mSocketType + "cancel " + this);
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e("EulaSPPService", "Socket Type" + mSocketType + "close() of server failed", e);
            }
        }
    }


    /**
     * Makes one outgoing connection attempt to a single device. On success it passes the socket to
     * connected. On failure it reports through connectionFailed.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            // createRfcommSocketToServiceRecord asks for an authenticated, encrypted link. The
            // insecure variant does not.
            mSocketType = secure ? "Secure" : "Insecure";
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(UUID_SPP); 
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(UUID_SPP); 
                }
            } catch (IOException e) {
                Log.e("EulaSPPService", "Socket Type: " + mSocketType + "create() failed", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            Log.i("EulaSPPService", "BEGIN mConnectThread SocketType:" + mSocketType);
            setName("ConnectThread" + mSocketType);
            // Discovery is cancelled first, because an ongoing scan slows or disrupts an RFCOMM
            // connection attempt.
            mAdapter.cancelDiscovery();

            try {
            	// This is a blocking call and will only return on a
                // successful connection or an exception
                Log.i("EulaSPPService", "Connecting to socket...");
                mmSocket.connect();
                Log.i("EulaSPPService", "Connected");
            } catch (IOException e) {
            	Log.e("EulaSPPService", e.toString());
         
            	try{
                    Log.i("EulaSPPService", "Trying fallback...");
		            // Fallback: a socket on RFCOMM channel 1 by reflection replaces mmSocket.
		            // Failure of either attempt closes it and resets the service to state 0.
		            // The first socket is closed before it is replaced.
		            mmSocket.close();
		            // Looks up createRfcommSocket(int) on the device's runtime class and invokes
		            // it with channel 1. Any reflection error or IOException lands in the catch
		            // below.
		            mmSocket =(BluetoothSocket)mmDevice.getClass().getMethod(
		                    "createRfcommSocket", int.class).invoke(mmDevice,1);
		            mmSocket.connect();
		            Log.i("EulaSPPService", "Connected");
            	}
	            catch (Exception e2) {
	            	Log.e("EulaSPPService", "Couldn't establish a Bluetooth connection.");
		            try {
		                mmSocket.close();
		            } catch (IOException e3) {
		                Log.e("EulaSPPService", "unable to close() " + mSocketType + " socket during connection failure", e3);
		            }
		            // Returning here means connected is never called, so no ConnectedThread is
		            // created for a failed attempt.
		            connectionFailed();
		            return;
	            }
            }

            // Cleared under the lock before connected runs. Otherwise connected would call cancel
            // on this thread and close the socket it has just opened.
            synchronized (BluetoothSerialService.this) {
                mConnectThread = null;
            }

            connected(mmSocket, mmDevice, mSocketType);
        }

        /**
         * Closing the socket makes a blocking connect() throw, which ends run through the failure
         * path.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e("EulaSPPService", "close() of connect " + mSocketType + " socket failed", e);
            }
        }
    }
    
    /**
     * Owns the open socket and all audio objects for one connection. run drives reading, playback
     * and recording. Public methods are called from other threads through the service's forwarding
     * methods.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private FileOutputStream mmFileStream = null;
        private PlayerBuffer mBuffer;
        /**
         * The AudioTrack, MediaPlayer and AudioRecord are created in the constructor and released
         * at the end of run.
         */
        private AudioTrack mAudioTrack = null;
        private MediaPlayer mMusicPlayer;
        private boolean mMusicReady = false;
        private float mCurVolume;
        private float mMaxVolume;
        private float mMinVolume;
        private float mCurRecordGain = 0;
        private final Lock mLock = new ReentrantLock();
        private Condition mCondition = mLock.newCondition();
        private Codec mDecoder = null;
        /**
         * Set by cancel before it closes the socket, so run can tell a deliberate shutdown from a
         * lost link.
         */
        private boolean mExit = false;
        /**
         * True until the first valid control packet has been published. While true, sendCommand
         * sets bit 64 of byte 10, and extractControlPacket adopts every device-reported value
         * without waiting for an ack.
         */
        private boolean mStart = true;
        /**
         * Send timestamps indexed by the ack code: 0 listen on/off, 1 night light, 2 light show, 3
         * music play, 4 midi. A value of 0 means no request is pending. A packet starting with
         * 0xBB clears the entry named by its ack field.
         */
        private long mWaitAck[] = {0,0,0,0,0};
        
        /**
         * The user's vox threshold. The frame carries it clamped to 7, and 10 means it is still
         * unknown.
         */
        private int mUserVoxSetting;
        private int mUserWeather = 3;
        private int mUserForecast = 3;
        private boolean mUserLightNight = false;
        private boolean mUserLightShow = false;
        private int mUserMusicPlay = 0;
        private int mListenCount = 0;
        /**
         * A timestamp in milliseconds. Vox detection refreshes it, and setting play 2 moves it
         * 5000 ms into the future to delay vox notifications.
         */
        private long mVoxDelayCount = 0;
        /**
         * Cycles 1, 2, 3 when music play 3 is sent, and returns to 1 for play 0, 1 or 2.
         */
        private int mMidiCount = 1;
        
        /**
         * Last values the device reported. The -1 start value makes the first report count as a
         * change.
         */
        private int mVoxSetting = -1;	
        private int mWeather = -1;	
    	private boolean mVoxDetect = false;
    	private boolean mBolla = false;
    	private boolean mDetectVox = false;
    	private boolean mPageDetect = false;
    	private int mSoundLevel = 0;
    	private int mTemperature = 0;
    	private int mHumidity = 0;
        
        private int mUserAudio = 0;
        /**
         * mAudioHold: listening has just started and playback waits for buffered data.
         * mAudioEmptyHold: the buffer ran dry while listening. mAudioScanHold: playback is paused
         * for discovery and the socket is not read.
         */
        private boolean mAudioHold = false;
        private boolean mAudioEmptyHold = false;
        private boolean mAudioDelayHold = false;
        private boolean mAudioScanHold = false;
    	private long mAudioLastMillis = 0;
    	private long mInCallNotify = 0;
    	private int mAudioHoldCount = 0;
    	private int mUserTalk = 0;
    	private int mTalkUpdateCount = 0;
    	/**
    	 * Talk pipeline: 4 idle, 1 recording started, 2 sending processed audio, 3 talk released
    	 * but still draining. It returns to 4 once the processor has no more output or a call is
    	 * active.
    	 */
    	private int mTalkProcessState = 4;
        
    	/**
    	 * mAudio is the device's audio flag from the last packet. While it is set, handleAudio
    	 * alternates between a control packet and an audio frame through mNextAudio.
    	 */
    	private boolean mAudio = false;	
    	private boolean mNextAudio = false;
    	private boolean mInCall = false;
    	
    	/**
    	 * Socket read buffer of 1760 bytes. Each read's byte count is passed to the PlayerBuffer
    	 * with it.
    	 */
    	byte[] mBuf;  	

    	private AudioRecord mAudioRecord = null;
    	private SoundProcessor mSoundProcessor = null;
    	byte[] mEncodedBuffer;
    	/**
    	 * 320 samples at 16000 Hz is 20 ms of microphone audio per read (320 / 16000 = 0.02 s).
    	 */
    	short[] mAudioBuffer;
    	/**
    	 * Command frame: bytes 0-9 preamble, 10 flags, 11 change code and music mode, 12 forecast
    	 * and vox, 13 XOR check.
    	 */
    	byte[] mCommandBuffer;
    	
        /**
         * If getInputStream or getOutputStream fails, the stream fields stay null. Audio, recorder
         * and decoder setup all run on the calling thread before the buffers are allocated.
         */
        public ConnectedThread(BluetoothSocket socket, String socketType, int vox) {
            Log.d("EulaSPPService", "create ConnectedThread: " + socketType);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
				tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();

            } catch (IOException e) {
                Log.e("EulaSPPService", "temp sockets not created", e);
            }           
            mUserVoxSetting = vox;
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            setupAudio();	
            setupRecord();
            setupDecoder();
        	mBuf = new byte[1760];
        	mEncodedBuffer = new byte[160];
        	mAudioBuffer = new short[320];
        	mCommandBuffer = new byte[14];
        	        	
        }
        
        public void run() {
            Log.i("EulaSPPService", "BEGIN mConnectedThread");	       
			int bytes;
			boolean bCache;
			
			// The first frame sent on a new link carries the start bit (mStart) and the user's vox
			// threshold, with talk and listen off.
			sendCommand(false, false, 0, mUserVoxSetting, 0, 0, 0);
			// Without a decoder the link cannot work, so it is reported failed and stopped.
			if (mDecoder == null) connectionFailed();
            while (!mExit) {
                try {
                	// While talking (states 1 to 3), each pass records first. The socket is read
                	// only when bytes are already available, so a blocking read cannot stall
                	// recording.
                	if ((mTalkProcessState > 0) && (mTalkProcessState < 4))	{
                		
                		handleRecord();
                		mTalkUpdateCount++;
               			
                		// The counter must pass 10, so input is checked from the 11th pass on. It
                		// resets only after data is read, so once past 10 every pass checks until
                		// bytes arrive.
                		if (mTalkUpdateCount > 10) {
                			if (mmInStream.available() > 0) {
                				bytes = mmInStream.read(mBuf);
                				mBuffer.insertData(mBuf, bytes);
                				handleAudio();
                				mTalkUpdateCount = 0;
                			}
                		}
                		
                		continue;
                	}
                   	// While paused for discovery the stream is not read, so incoming data waits in
                   	// the socket until stopDiscovery clears the flag.
                   	if (!mAudioScanHold) {
                		bytes = mmInStream.read(mBuf);
                		// cancel may close the socket while read is blocked. A read that returns
                		// after mExit is set is dropped rather than buffered.
                		if (mExit) break;
                		bCache = mBuffer.insertData(mBuf, bytes); 	
                
                		// During a listen hold, each read is processed until 10 frames have been
                		// written. After that the hold ends only when insertData reports buffered
                		// data (bCache): output is routed, both holds clear, and status 1 is sent
                		// if the buffer had run empty outside a call.
                		if (mAudioHoldCount < 10 && mAudioHold) {	
                			handleAudio();
                		}
                		else if ((mAudioHold || mAudioEmptyHold) && bCache) {
                			setAudioOutput((mInCall)?0:1);
                			mAudioLastMillis = System.currentTimeMillis();
                			if (mAudioEmptyHold && !mInCall) {
                				audioStatusNotify(1);
                			}
                			mAudioHold = false;
                			mAudioEmptyHold = false;
                    		handleAudio();
                     	}
                		else if (!mAudioHold && !mAudioEmptyHold || mUserAudio == 0) {
                			handleAudio();
                		}
                   	}
                } catch (IOException e) {
                    Log.e("EulaSPPService", "disconnected", e);
                    // A read ended by cancel() is no lost link: a newer one may be starting.
                    if (mExit) break;
                    connectionLost();
                    BluetoothSerialService.this.start();
                    break;
                }
            }
            // Released by this thread once it stops using them, not under it by cancel().
            mAudioTrack.release();
            mMusicPlayer.release();
            mAudioRecord.release();
        }
    
        /**
         * Write errors are only logged. A broken link is detected by the blocking read in run,
         * which then calls connectionLost.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
            	Log.e("EulaSPPService", "Exception during write", e);
            }
        }

        /**
         * mExit is set before the socket is closed, so the read that the close interrupts sees it
         * and run exits without reporting a lost link.
         */
        public void cancel() {
            mExit = true;
            try {            	
                mmSocket.close();
            } catch (IOException e) {
                Log.e("EulaSPPService", "close() of connect socket failed", e);
            }
        }
        private void setupRecord(){
         	Log.e("EulaSPPService", "initializing AudioRecord");
        	// 16 kHz mono 16-bit capture, with 4096 bytes added to the minimum buffer size as
        	// headroom.
        	mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
        			AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) + 4096);
        	mSoundProcessor = new SoundProcessor(8000);
        }
        
        /**
         * While the user talks, up to 320 samples are read and passed to the SoundProcessor. State
         * 1 becomes 2 once addRawSound returns true, or at once if talk has already ended. In
         * states 2 and 3 one processed frame of up to 160 bytes is sent per call. When none is
         * returned or a call is active, recording stops, the state returns to 4 and a -2 command
         * turns talk off.
         */
        private void handleRecord() {
        	int no;
        	if (mUserTalk == 1) {
               	no = mAudioRecord.read(mAudioBuffer, 0, mAudioBuffer.length);	
            	if (no > 0) {
            		if (mSoundProcessor.addRawSound(mAudioBuffer, no)) {
            			if (mTalkProcessState == 1) {
            	       			mTalkProcessState = 2;
            			}
            		}
               	}
        	}
        	else if (mTalkProcessState == 1)	{
        		mTalkProcessState = 2;
        	}
        	
        	if ((mTalkProcessState >= 2) && (mTalkProcessState < 4))	{
            	no = mSoundProcessor.getProcessedSound(mEncodedBuffer, mEncodedBuffer.length);
            	if (no > 0 && !mInCall) {
            		write(mEncodedBuffer);
            	}
            	else {
            		mAudioRecord.stop();
            		mTalkProcessState = 4;
            		controlDevice(false, false, 0, 0, 0, 0, -2);
            	}
        	}
        }
                
        /**
         * Stops and resets the player before loading, and prepares synchronously. mMusicReady
         * becomes true only after prepare succeeds. A missing file returns false and leaves the
         * player unchanged.
         */
        public boolean setMusic(String name) {
        	boolean bRet = false;
        	File file = new File(name);
        	if (file.exists()) {
        		if (mMusicPlayer.isPlaying()) {
        			mMusicPlayer.stop();       			
        		}
        		
        		try {
        			mMusicPlayer.reset();
        			mMusicReady = false;
        			mMusicPlayer.setDataSource(name);
        			mMusicPlayer.prepare();     		
        			bRet = true;
        			mMusicReady = true;
				} catch (IOException e1) {
					bRet = false;
				}	
        	}
        	return bRet;
        }
        
        /**
         * Acts only while listening with the track playing. It pauses playback and sets the scan
         * hold, so run stops reading the socket until stopDiscovery.
         */
        public void startDiscovery() {
        	if (mUserAudio == 1){
        		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {  
        			mAudioTrack.pause();
        			mAudioScanHold = true;
        			audioStatusNotify(0);
        		}
        	}
        }
        
        /**
         * Resumes only a pause made by startDiscovery. mAudioHoldCount is reset and the play time
         * restamped so the hold logic starts afresh.
         */
        public void stopDiscovery() {
        	if (mAudioScanHold) {		
        		mAudioTrack.play();
        		mAudioLastMillis = System.currentTimeMillis();
        		mAudioHoldCount = 0;
        		mAudioScanHold = false;
        		audioStatusNotify(1);
        	}
        }
        
        /**
         * In music-stream mode (play 2), music resumes when the phone goes idle and the track is
         * prepared, and pauses during a call. Otherwise an idle phone while listening routes to
         * the speaker. mInCall is updated last, after the branches above.
         */
        public void telephonyState(boolean idle) {
        	if (mUserMusicPlay == 2) {
        			if (idle && mMusicReady && !mMusicPlayer.isPlaying() ) {
        				setAudioOutput(2);
        				mMusicPlayer.start();       
        			}
        			else if (!idle && mMusicPlayer.isPlaying()) {
        				mMusicPlayer.pause();       			
        			}
        	}
        	else if (mUserAudio == 1 && idle) {
  				setAudioOutput(1);
       		}
        	
        	mInCall = !idle; 		        			
        }

        /**
         * Audio codes: 2 talk on with new settings, -1 talk off with new settings, -2 talk off
         * from handleRecord, 1 listen on, 0 listen off. Only 2 and -1 compare the settings. Each
         * change overwrites diff, so the last one checked wins: with night and show both changed,
         * diff is 2.
         */
        public void sendCommand(boolean night, boolean show, int play, int vox, int weather, int forecast, int audio) {
        	int diff = 0;
        	boolean talk, listen;
       	    	
        	// Process the audio status
        	if (audio == -1 || audio == -2) mUserTalk = 0;
        	else if (audio == 2) mUserTalk = 1;
        	
        	if (audio == 1) {
        		mUserAudio = 1;
        		mWaitAck[0] = System.currentTimeMillis();
        	}
        	else if (audio == 0) {
        		mUserAudio = 0;
        		mWaitAck[0] = System.currentTimeMillis();
        	}
        	
        	// Process the command update
        	if (audio == 2 || audio == -1) {       		
        		if (mUserVoxSetting != vox) {
        			mUserVoxSetting = vox;
        			mVoxDelayCount = 0;
        			diff = 32;
        		}
        		if (mUserWeather != weather) {
        			mUserWeather = weather;
        			diff = 64;		
        		}
        		if (mUserForecast != forecast) {
        			mUserForecast = forecast;
        			diff = 64;
        		}
        		if(mUserLightNight != night) {
        			mUserLightNight = night;
        			diff = 1;
            		mWaitAck[1] = System.currentTimeMillis();	
        		}
        		if(mUserLightShow != show) {
        			mUserLightShow = show;
        			diff = 2;
            		mWaitAck[2] = System.currentTimeMillis();	
        		}
        		if(mUserMusicPlay != play) {
        			mUserMusicPlay = play;
        			if (play == 0) {
        				mMidiCount = 1;
        			}
        			else if (play == 1) {
        				mMidiCount = 1;
        				mWaitAck[4] = System.currentTimeMillis();	
        			}
        			else if (play == 3) {
        				// Play 3 advances the count 1, 2, 3 and back to 1. For example a count of
        				// 3 becomes 1.
        				mMidiCount = (mMidiCount < 3) ? mMidiCount+1 : 1;
        				mWaitAck[4] = System.currentTimeMillis();
        			}
        			else if (play == 2) {
        				mMidiCount = 1;
        				// Stored 5000 ms ahead. extractControlPacket needs cur - mVoxDelayCount >
        				// 5000, so the first vox notification comes at least 10000 ms after
        				// streaming starts.
        				mVoxDelayCount = System.currentTimeMillis() + 5000;
        				mUserAudio = 0;
        			}
        			
        			diff = 3;	
        			mWaitAck[3] = System.currentTimeMillis();			       		
        		}
   		
        	}
       		
        	// Talk stays true while the pipeline drains (states 2 and 3), and listen is reported
        	// only when not talking.
        	talk = mUserTalk == 1 || mTalkProcessState == 2 || 
        				mTalkProcessState == 3;
       		listen = mUserAudio == 1 && !talk;
       		
       	  // The 0xAA preamble marks a command. handleAudio fills the same bytes with 0xBB for its
       	  // keepalive frame.
       	  for (int j=0; j < 10; j++) {
           mCommandBuffer[j] = (byte) 0xAA;
          }
       	     	
       		// Bits: 1 night, 2 show, 4 talk, 8 listen, 4-5 weather, 64 start. For example night
       		// on, listen on, weather 3 and no start give 1|8|0x30 = 0x39.
       		mCommandBuffer[10] = (byte) ((talk ? 4 : 0) | 
					 										(listen ? 8 : 0) |
			 												(mUserLightNight ? 1 : 0) |
					 										(mUserLightShow ? 2 : 0) |
					 										((mUserWeather & 0x3) << 4)	| 
					 										((mStart) ? 64 : 0));
       		
       		// Only the low five bits of diff fit, so 32 and 64 are both sent as 0. Music play
       		// takes bits 5-6.
       		mCommandBuffer[11] = (byte) ((diff & 0x1F)  |
       				 (mUserMusicPlay & 0x3) << 5);
       		
       		// Forecast takes bits 4-5. A vox threshold above 7, such as the startup value 10, is
       		// sent as 7.
       		mCommandBuffer[12] = (byte) ((mUserForecast & 0x3) << 4 |
                     		                                (mUserVoxSetting > 7 ? 0x7 : mUserVoxSetting));
       		
       		// Checksum of the command bytes
       		mCommandBuffer[13]	= (byte) (mCommandBuffer[10] ^ mCommandBuffer[11] ^ mCommandBuffer[12]);
       		       		 
       		// A -1 call that changed nothing (diff 0) is not sent. Other combinations, including
       		// weather-only changes, are written.
       		if (!(diff == 32 && audio == 0) && !(audio == -1 && diff == 0))	{				//new data
       			Log.d("EulaSPPService", "Send Command: Talk = " + ((talk) ? "on" : "off") + " listen = " + ((listen) ? "on" : "off") + " music = " + mUserMusicPlay );
       			Log.d("EulaSPPService", "Send Command: Night = " + ((mUserLightNight) ? "on" : "off") + " Show = " + ((mUserLightShow) ? "on" : "off"));
       			Log.d("EulaSPPService", "Send Command: Weather = " + mUserWeather + " Forecast = " + mUserForecast);
       			write(mCommandBuffer);
       		}
       		else {
       			Log.d("EulaSPPService", "Redundant Send Command is filtered");
       		}
       		
       		// Play 3 is sent once and then stored as 1, so a later play 3 differs from the stored
       		// value and advances the midi count again.
       		if (mUserMusicPlay == 3)
       			mUserMusicPlay = 1;
       		
       		// Starting talk stops playback, clears buffered audio and pauses music. Recording
       		// starts only if it is not already running: state 4 becomes 1, and a talk restarted
       		// while draining (3) goes back to 2.
       		if (mUserTalk == 1){
        		mTalkUpdateCount = 0;
 				mAudioHold = false;
				mAudioEmptyHold = false;
        		mAudioTrack.stop();
        		mBuffer.reset();
        		if (mMusicPlayer.isPlaying()) {
        			mMusicPlayer.pause();       			
        		}
        		
        		if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        			setAudioOutput(0);
        			mAudioRecord.startRecording();	       			
        			if (mTalkProcessState == 4) {
        				mTalkProcessState = 1;
        			}
        			else if (mTalkProcessState == 3) {
        				mTalkProcessState = 2;
        			}
        		}
       		}
        	else if (mUserAudio == 1) {
        		if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
           			if (mTalkProcessState == 2) {
          				mTalkProcessState = 3;
        			}
         		}
          		if (mMusicPlayer.isPlaying()) {
        			mMusicPlayer.pause();       			
        		}	
           		if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            		if (!mAudioHold) {
            			setAudioOutput(0);
                		mBuffer.reset();
                		mAudioTrack.flush();
                		mAudioHold = true;
               			mAudioEmptyHold = false;
                		mAudioHoldCount = 0;
            		}   		
            	}
        	}
        	else {
          		if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
           			if (mTalkProcessState == 2) {
          				mTalkProcessState = 3;
        			}
         		}

       			// If music is ready, and no call, it can use the music player
        		if (mUserMusicPlay == 2 && !mInCall) {
        			setAudioOutput(2);
        			if (mMusicReady) {
	        			if (!mMusicPlayer.isPlaying() ) {
	            				mMusicPlayer.start();       
	            				mMusicPlayer.setLooping(true);
	        			}
        			}
        		}
        		else {
     				if (mMusicPlayer.isPlaying()) {
        				mMusicPlayer.stop(); 
        				mMusicPlayer.reset();
        				mMusicReady = false;
        			}
     				setAudioOutput((mInCall) ? 0 : 1);  		
        		}
        		
        		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
        			mAudioTrack.stop();
        			mBuffer.reset();
        		}
        		
        		if (mmFileStream != null) {
        			try {
        				mmFileStream.flush();
        				mmFileStream.close();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        			mmFileStream = null;
        		}
        	}
      	
        }
        
        /**
         * -1 leaves a value unchanged. Volume is stored only while listening and is clamped to the
         * track's range, and input gain is stored only while talking. The current volume is
         * reapplied on every call.
         */
        public void changeVolume(float volume, float inputgain) {
        	if (volume != -1 && mUserAudio == 1) {
        		mCurVolume = volume;
           		if (mCurVolume >= mMaxVolume) {
           			mCurVolume = mMaxVolume;
           		}
        		if (mCurVolume <= mMinVolume) {
           			mCurVolume = mMinVolume;
           		}
        	}
        	if (inputgain != -1 && mUserTalk == 1) {
        		mCurRecordGain = inputgain;
        	}
        	
      		mAudioTrack.setStereoVolume(mCurVolume, mCurVolume);
        }
        /**
         * Voice-call stream at 16 kHz mono 16-bit with the minimum streaming buffer. The start
         * volume is 80% of the range: with min 0 and max 1 it is 0.8.
         */
        private void setupAudio() {
    		int bufsize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    		mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
                										16000,
                										AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                										AudioFormat.ENCODING_PCM_16BIT, 
		                								bufsize,
		                								AudioTrack.MODE_STREAM);
    		                           
    		mMaxVolume = AudioTrack.getMaxVolume();
    		mMinVolume = AudioTrack.getMinVolume();
    		mCurVolume = (float) (mMinVolume + (mMaxVolume - mMinVolume) * 0.8);
    		mAudioTrack.setStereoVolume(mCurVolume, mCurVolume);
    		mMusicPlayer = new MediaPlayer();
            
    		mMusicPlayer.setLooping(true);
        }
        
    	/**
    	 * If the decoder cannot be created, mDecoder stays null and run reports the connection as
    	 * failed.
    	 */
    	private void setupDecoder() {
    		try {
    			mDecoder = new SoundDecoder();
    			mBuffer = new PlayerBuffer(16000);
    		} catch (Exception e) {
    				Log.e("EulaSound", "Error creating the encoder");
    				e.printStackTrace();
    		}
    	}
    
        /**
         * Layout: byte 0 is 0xBB on an ack, byte 10 flags, byte 11 music (bits 5-7), ack (2-4) and
         * midi (0-1), byte 12 level (high nibble) and threshold (low), then temperature and
         * humidity. For example byte 11 = 0x49 gives music 2, ack 2, midi 1.
         */
        private void extractControlPacket(byte[] command) { 	
           long cur = System.currentTimeMillis();
           byte flag = command[10];              
    	   int musicPlay = (command[11]&0xE0)>>5;
     	   int ack = (command[11]&0x1C)>>2;
    	   int midiCount = command[11]&0x3;
    	   int level = (command[12]&0xF0)>>4;
    	   int threshold = (command[12]&0xF);
    	   int temperature = (command[13]);
    	   int humdity = (command[14]);
    	   boolean update = false;
    	   boolean need_update = false;
    	   boolean logic;
    	   // Bytes are signed, so a set bit 7 in the flag byte, or a temperature or humidity of
    	   // 128 or more, reads as negative and fails these checks. The whole packet is then
    	   // ignored.
    	   if ((flag & 0x84) == 0 && musicPlay <= 2 && ack <= 4 && midiCount <= 3 &&
    			   level <= 7 && threshold <= 7 && temperature >= 0 && temperature <= 100
    			   	&& humdity >= 0 && humdity <= 100) {
    		   
	    	   if (command[0] == (byte) 0xBB) {
	    		   mWaitAck[ack] = 0;
	    	   }
	    	   
	    	   logic = (flag & 0x20) > 0;
	    	   if (mAudio != logic) {
        			update = true;
        		}
        		mAudio = logic;	
        		
        		logic = (flag & 0x10) > 0;
	        	mVoxDetect = logic;
	     		
	    		mBolla = (flag & 0x8) > 0;
	      		
	        	logic = (flag & 0x4) > 0;
	        	if (mPageDetect != logic) {
        			update = true;
        		}
       			mPageDetect = logic;
	    		
	    		logic = (flag & 0x2) > 0;
	    		// A reported value replaces the user's setting only with the matching ack, at
	    		// startup, or after a request has been pending over 2000 ms. This keeps an older
	    		// report from undoing a change still in flight. The same rule applies to night,
	    		// music and midi below.
	    		if (mUserLightShow != logic && (ack == 2 || mStart || 
	    				(mWaitAck[2] != 0 && (cur-mWaitAck[2]) > 2000))) {
	    			update = true;
	    			mUserLightShow  = logic; 
	        		mWaitAck[2] = 0;	
	    		}
	    				    		
	    		logic = (flag & 0x1) > 0;
	    		if (mUserLightNight != logic && (ack == 1 || mStart || 
	    				(mWaitAck[1] != 0 && (cur-mWaitAck[1]) > 2000))) {
	    			update = true;
	    			mUserLightNight = logic;
	    			mWaitAck[1] = 0;

	    		}
	    		
				if (mUserMusicPlay != musicPlay && (ack == 3 || mStart || 
						(mWaitAck[3] != 0 && (cur-mWaitAck[3]) > 2000))) {
					update = true;
		    		mUserMusicPlay = musicPlay;
		    		mWaitAck[3] = 0;	
				}
				
	    		if (mMidiCount != midiCount && (ack == 4 || mStart || 
	    				(mWaitAck[4] != 0 && (cur-mWaitAck[4]) > 2000))) {
	    			update = true;
	    			mMidiCount = midiCount;
	        		mWaitAck[4] = 0;	
	    		}
	    		
	    		// A sound-level change alone sets need_update, which publishes without the
	    		// detailed log lines.
	    		if (mSoundLevel != level) {
	    			need_update = true;
	    		}
	    		mSoundLevel = level;
	    		if (mVoxSetting != threshold) {
	    			update = true;
	    		}
	    		mVoxSetting = threshold;
	    		if (mUserVoxSetting == 10) {	// first boot up, use the setting from the device
	    			mUserVoxSetting = threshold;
	    		}
	    		if (mUserMusicPlay == 2) {	
	    			// In streaming mode the effective threshold is at least 2, so settings 0 and 1
	    			// act as 2. Notification 2 fires at most once per 5000 ms, and vox never turns
	    			// listening on here.
	    			if ((mSoundLevel >= ((mUserVoxSetting > 1)?mUserVoxSetting:2))&& (cur-mVoxDelayCount)>5000) {
	    				audioStatusNotify(2);
	    				mVoxDelayCount = cur;
	    			}
	        		logic = false;
	        	}
	    		else {
	    			logic = mSoundLevel >= mUserVoxSetting;// update vox
	    		}
	    		mDetectVox = logic;// update vox  					
	    		if (mTemperature != temperature) {
	    			update = true;
	    		}
	    		mTemperature = temperature;
	    		if (mHumidity != humdity) {
	    			update = true;
	    		}
	    		mHumidity = humdity;

	    		// The first valid packet is always published, because mStart is set, and then
	    		// mStart is cleared.
	    		if (update || need_update || mStart) {	        		    	    		
	    			if (update) {
		    			Log.d("EulaSPPService", "Receive Command" + ((command[0]==(byte) 0xBB) ? "[ACK]" : "") + ": Listen = " + 
		    					(mAudio ? "on" : "off") + " streaming = " + mUserMusicPlay + " voxdetect = " + (mDetectVox ? "on" : "off") 
		        		    		+ " Talk = " + ((mUserTalk == 1)? "on" : "off"));
		    	      	Log.d("EulaSPPService", "Receive Command" + ((command[0]==(byte) 0xBB) ? "[ACK]" : "") + ": Night = " + 
		    					(mUserLightNight ? "on" : "off") + " Show = " + (mUserLightShow ? "on" : "off"));
		    			Log.d("EulaSPPService", "Receive Command" + ((command[0]==(byte) 0xBB) ? "[ACK]" : "") + ": Temperature = " + 
		    					mTemperature + " Humidity = " + mHumidity + " Midi Count = " + mMidiCount);
	    			}
	    				    					
	    			setUpdate(mBolla, mUserLightNight, mUserLightShow, mUserMusicPlay, mMidiCount, mSoundLevel, 
	    							mUserVoxSetting, mTemperature, mHumidity, -1, mVoxDetect); 

	    			mStart = false;
    			}
    			
              // Turn listening on while vox is detected and off once the vox delay has passed
       			if (mUserTalk != 1 && mTalkProcessState == 4) {
       				if (mDetectVox) {
       					if ((mUserAudio == 0 || !mAudio) && (mWaitAck[0] == 0 ||
	    		    				(cur-mWaitAck[0]) > 1000)) {
       						mWaitAck[0] = 0;
       						controlDevice(false, false, 0, 0, 0, 0, 1);
       					}
       					mVoxDelayCount = cur;
      				}
       				else if (!mDetectVox && (cur-mVoxDelayCount)> 5000 && (mUserAudio == 1 || mAudio) && (mWaitAck[0] == 0 ||
           		    				(cur-mWaitAck[0]) > 1000)) {       			
							mWaitAck[0] = 0;
       						controlDevice(false, false, 0, 0, 0, 0, 0);
                	}       			
       			}
       			else if (mAudio && (mWaitAck[0] == 0 ||
           		    				(cur-mWaitAck[0]) > 1000)){
       				mWaitAck[0] = 0;
       				controlDevice(false, false, 0, 0, 0, 0, 0);
       			}        				
    	   }
    	   else {
    		   Log.d("EulaSPPService", "Invalid Command is ignored.");
    	   }
      }
      
      /**
       * Handles up to two buffer items per call. With mNextAudio clear it takes a control packet,
       * and if that packet leaves mAudio set the next item is an audio frame. The loop ends when
       * no item is returned or after two.
       */
      private void handleAudio() {
    	short[] decoded = null;
    	byte[] packet = null;
    	int count = 0;
    	long cur = System.currentTimeMillis(); 
    	boolean cache;
    	do {
    	packet = null;
    	if (mNextAudio) {
    		cache = mUserAudio == 1 && !mAudioHold;
    		
    		// During a hold the frame is fetched with cache false. getControlPacket below receives
    		// the same flag.
    		packet = mBuffer.getFrame(cache);
    		if (packet != null && mUserAudio == 1) {	// audio is allowed, decode and play the frame
	    		decoded = mDecoder.decodeAndGetDecoded(packet, packet.length);		    			
            	// A frame that decodes to nothing ends this call with mNextAudio still set, so the
            	// next call retries a frame.
            	if (decoded == null) {	    				
	    			break;
	    		}
	    		else if (mAudioDelayHold) {
	    			try {
	    			     Thread.sleep(5);
	    			} catch (InterruptedException e) {
	    			     e.printStackTrace();
	    			}
	    		}
	    		else if (mAudioTrack != null){
	    			cur = System.currentTimeMillis();

					int bytes = mAudioTrack.write(decoded, 0, decoded.length);
					// When fewer samples are accepted, playback is started and the remaining
					// samples are written.
					if (bytes != decoded.length) {
						mAudioTrack.play();
						mAudioTrack.write(decoded, bytes, decoded.length - bytes);
					} 
        			    	
					mAudioHoldCount += 1;
					mAudioLastMillis = cur;
	    		}   		
	    		mNextAudio = false;
	    			
	    		// Avoid the audio is shutoff by device wrongly.
	    		mListenCount++;
	    		// Every 11th played frame sends the command buffer with a 0xBB preamble, resending
	    		// the last command bits.
	    		if (mListenCount > 10) {
	    			// Under the service's lock, as sendCommand runs, since both fill mCommandBuffer.
	    			synchronized (BluetoothSerialService.this) {
	    			for (int j=0; j < 10; j++) {
	        		   mCommandBuffer[j] = (byte) 0xBB;
	        		}
	    			write(mCommandBuffer);
	    			}
	    			mListenCount = 0;
	    		}
	    	}
    		else if (mUserAudio != 1) {
    			mNextAudio = false;
    		}
    		else if (!mAudioHold) {
        		setAudioOutput(0);
    			mAudioTrack.flush();
				mAudioEmptyHold = true;
				mAudioDelayHold = false;
				if (!mInCall) audioStatusNotify(0);
    		}
    	}
    	else {
    		packet = mBuffer.getControlPacket(mUserAudio == 1 && !mAudioHold);
    		if (packet != null) {
    			extractControlPacket(packet);
    			if (mAudio) {
    				mNextAudio = true;	
    			}
    		} 
    	}	// process control packet
    	count++;

    	} while (packet != null && count < 2);
    			
      }
    }
}
