/*
 * A React Native module that lets JavaScript drive a classic Bluetooth serial link run by
 * BluetoothSerialService, and ties that link to the A2DP audio connection of the same device.
 * isEnabled must run first: it captures the current MainActivity and registers the receivers for
 * discovery, A2DP state, phone state and suspend/resume. Until then, enableBluetooth, the volume
 * receiver in connect and audio routing do nothing. connect hands the device to the service, which
 * reports back through notifyConnectionSuccess, notifyConnectionLost, sendUpdate and the notify
 * methods; these answer stored callbacks once or emit device events. After a successful serial
 * connect, an A2DP connect is attempted and a 5 s timer drops the serial link if audio is not up
 * on the same address.
 */
package com.fenvidor;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sydetia.ibaby.eulabolla.MainActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Registered in the constructor as both activity-event and lifecycle listener, so it gets the
 * enable-Bluetooth dialog result and the host's resume, pause and destroy.
 */
public class BluetoothSerial extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {

    // actions
    private static final String IS_ENABLED = "isEnabled";
    private static final String IS_CONNECTED = "isConnected";
    private static final String CONNECT = "connect";
    private static final String CONNECT_INSECURE = "connectInsecure";
    private static final String DISCONNECT = "disconnect";
    private static final String WRITE = "write";
    private static final String READ = "read";
    private static final String AVAILABLE = "available";
    private static final String READ_UNTIL = "readUntil";
    private static final String SUBSCRIBE = "subscribe";
    private static final String UNSUBSCRIBE = "unsubscribe";
    private static final String SUBSCRIBE_RAW = "subscribeRaw";
    private static final String UNSUBSCRIBE_RAW = "unsubscribeRaw";
    private static final String LIST = "list";
    private static final String CLEAR = "clear";
    private static final String ENABLE = "enable";
    private static final String SETTINGS = "showBluetoothSettings";
    private static final String DISCOVER_UNPAIRED = "discoverUnpaired";
    private static final String CLEAR_DEVICE_DISCOVERED_LISTENER = "clearDeviceDiscoveredListener";
    private static final String SET_DEVICE_DISCOVERED_LISTENER = "setDeviceDiscoveredListener";
    private static final String SET_NAME = "setName";
    private static final String SET_DISCOVERABLE = "setDiscoverable";
    
    /**
     * Key names for the status and control maps; deviceControl reads seven of them from its param
     * map, and sendUpdate writes A2DP_STATUS into each update.
     */
    public static final String SOUND_LEVEL = "sound_level";
    public static final String LIGHT_NIGHT = "light_night";
    public static final String LIGHT_SHOW = "light_show";
    public static final String MUSIC_PLAY = "music_play";
    public static final String VOX_SETTING = "vox_setting";
    public static final String AUDIO_VALUE = "audio";
    public static final String FORECAST_VALUE = "forecast";
    public static final String WEATHER_VALUE = "weather";
    public static final String TEMPERATURE_VALUE = "temperature_value";
    public static final String HUMDITY_VALUE = "humdity_value";
    public static final String TALK_TIME = "talk_time";
    public static final String MIDI_COUNT = "midi_count";
    public static final String AUDIO_STATUS = "audio_status";
    public static final String VOX_DETECT = "vox_detect";
    private static final String CHANGE_VOLUME = "changeVolume";
    public static final String A2DP_STATUS = "a2dp";
    public static final String BOLLA_DEVICE= "bolla";
    private static final String CONTROL_DEVICE = "controlDevice";
    private static final String SET_DEVICE_UPDATE_LISTENER = "setDeviceUpdateListener";
    /**
     * Custom intent actions handled by ibabyReceiver, which isEnabled registers on the activity.
     */
    public static final String ACTION_SUSPEND = "com.sydetia.ibaby.babymon.action.SUSPEND";
    public static final String ACTION_RESUME = "com.sydetia.ibaby.babymon.action.RESUME";
    
    
    // callbacks
    private Callback enableBluetoothSuccessCallback;
    private Callback enableBluetoothFailedCallback;
    private Callback connectSuccessCallback;
    private Callback connectFailureCallback;
    private Callback deviceDiscoveredCallback;
    private Callback deviceUpdateCallback;
    /**
     * Holds a BluetoothProfile state constant; 0 is STATE_DISCONNECTED. The A2DP broadcast and
     * connect update it, and sendUpdate, notifyConnectionSuccess and the timer read it.
     */
    private int a2dpStatus = 0;
    /**
     * Device from the last A2DP state broadcast, or the serial target preset in connect; it is
     * matched to bluetoothDevice by address, not by identity.
     */
    private BluetoothDevice a2dpDevice;
    /**
     * One-shot check started on each connection success; the previous timer is cancelled first,
     * and onHostDestroy cancels it too.
     */
    private Timer a2dpTimer;
    // service listener
    private BluetoothProfile.ServiceListener bluetoothProfileListener;
    /**
     * Filled in asynchronously by the profile listener, so it stays null for a while after
     * getA2dpProxy; every A2DP step checks it and is skipped while it is null.
     */
    private BluetoothA2dp bluetoothA2dp = null;
    /**
     * Remote device of the current or pending serial link; disconnect, notifyConnectionLost and a
     * new connect clear it, and that stops the A2DP broadcast and the timer from matching it.
     */
    private BluetoothDevice bluetoothDevice = null;

    // Debugging
    private static final String TAG = "EulaSPP";
    private static final boolean D = true;

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_READ_RAW = 6;
    public static final int MESSAGE_DEVICE_UPDATE = 7;
    public static final int MESSAGE_SET_SPEAKER = 8;
    public static final int MESSAGE_SET_EARPIECE = 9;
    public static final int MESSAGE_SET_A2DP = 10;
    public static final int MESSAGE_SET_MUTE = 11;

    // Key names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_BLUETOOTH_ENABLE = 82742;

    // string buffer for collecting messages
    StringBuffer buffer = new StringBuffer();

    // delimiter string
    private String delimiter;

    // Bluetooth
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSerialService bluetoothSerialService;

    // broadcast receivers
    BroadcastReceiver volumeReceiver;
    BroadcastReceiver discoverReceiver;
    BroadcastReceiver ibabyReceiver;
    
    //ACTIVITY STATUS
    private boolean AppActive = true;
    /**
     * Holds only the newest status update while the host is paused; a later update overwrites an
     * earlier one, so at most one is emitted on resume.
     */
    WritableMap mUpdate = null;
    /**
     * Last value passed to changeAudioRouting, -1 until the first call; it is stored even when the
     * value matches none of the four routing cases.
     */
    int mAudioSelection = -1;
    
    //Activity
    private MainActivity mainActivity;

    /**
     * On a device without Bluetooth, getDefaultAdapter returns null; the adapter-guarded calls
     * here then skip their work, and isEnabled reports Bluetooth as disabled.
     */
    public BluetoothSerial(ReactApplicationContext reactContext) {
        super(reactContext);

        reactContext.addActivityEventListener(this);
        reactContext.addLifecycleEventListener(this);

        if (bluetoothAdapter == null) {
            // get a handle to the default local Bluetooth adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            getA2dpProxy();
        }
        	
				// The service gets this module as its owner; the public notify, update and routing
				// methods below are what it calls back into.
				if (bluetoothSerialService == null) {
				    // Initialize the BluetoothSerialService to perform bluetooth connections
				    bluetoothSerialService = new BluetoothSerialService(this);
				}
                

    }

    @Override
    public String getName() {
        return "BluetoothSerial";
    }
    
    
    /**
     * Flushes the update held while paused, then clears it so the same map is not emitted twice.
     */
    @Override
    public void onHostResume(){
    	 AppActive = true;
	    	if (mUpdate != null) {
    			getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("StatusUpdate", mUpdate);
        		mUpdate = null;
    		} 
    			
    }

    /**
     * From now on sendUpdate keeps the latest update instead of emitting it.
     */
    @Override
    public void onHostPause(){
      AppActive = false;
    }
    
    /**
     * Each receiver is unregistered from the activity it was registered on. unregisterReceiver
     * removes every filter registered for that receiver, including the five on discoverReceiver.
     */
    @Override
    public void onHostDestroy(){
    			if (a2dpTimer != null) a2dpTimer.cancel();
    			if (bluetoothSerialService != null) bluetoothSerialService.stop();
    			if (bluetoothA2dp != null && bluetoothAdapter != null) bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
    			if (volumeReceiver != null && mainActivity != null) mainActivity.unregisterReceiver(volumeReceiver);
    			if (discoverReceiver != null && mainActivity != null) mainActivity.unregisterReceiver(discoverReceiver);
    			if (ibabyReceiver != null && mainActivity != null) mainActivity.unregisterReceiver(ibabyReceiver);
    			// The module can outlive this host: the next isEnabled captures the new activity,
    			// registers the receivers again and asks for a new A2DP proxy.
    			mainActivity = null;
    			volumeReceiver = discoverReceiver = ibabyReceiver = null;
    			bluetoothA2dp = null;
    			bluetoothProfileListener = null;
    }

    /**
     * Only the callback that matches the result is invoked and then cleared; the other stays
     * stored until the next enableBluetooth call overwrites it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_BLUETOOTH_ENABLE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "User enabled Bluetooth");
                if (enableBluetoothSuccessCallback != null) {
                    enableBluetoothSuccessCallback.invoke();
                    enableBluetoothSuccessCallback = null;
                }
            } else {
                Log.d(TAG, "User did *NOT* enable Bluetooth");
                if (enableBluetoothFailedCallback != null) {
                    enableBluetoothFailedCallback.invoke("User did not enable Bluetooth");
                    enableBluetoothFailedCallback = null;
                }
            }
        }
    }
    

    /**
     * The proxy arrives later through onServiceConnected. The listener field is set even when
     * there is no adapter, and isEnabled takes a non-null listener to mean the request was already
     * made.
     */
    private void getA2dpProxy() {
        bluetoothProfileListener = new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if(profile == BluetoothA2dp.A2DP) {
                    bluetoothA2dp = (BluetoothA2dp) proxy;
                     
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if(profile == BluetoothA2dp.A2DP) {
                    bluetoothA2dp = null;
                }
            }
        };
        if (bluetoothAdapter != null && bluetoothProfileListener!= null)
        bluetoothAdapter.getProfileProxy(getReactApplicationContext(), bluetoothProfileListener, BluetoothProfile.A2DP);
    }

    /**
     * Always answers the success callback; with no adapter the array is simply empty.
     */
    @ReactMethod
    public void listBondedDevices(Callback errorCallback, Callback successCallback) throws JSONException {

        WritableArray deviceList = Arguments.createArray();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            Iterator<BluetoothDevice> deviceIterator = bondedDevices.iterator();
            while (deviceIterator.hasNext()) {
                BluetoothDevice device = deviceIterator.next();
                WritableMap deviceMap = deviceToMap(device);
                deviceList.pushMap(deviceMap);
            }
        }

        successCallback.invoke(deviceList);
    }
    
    /**
     * The callback is answered with "ok" by discoverReceiver when discovery finishes, and each
     * device found is emitted as NewUnpairDevice. Both need isEnabled to have registered that
     * receiver, and a second call replaces the stored callback.
     */
    @ReactMethod
    public void discoverUnpairedDevices(Callback errorCallback, Callback successCallback) {
    			deviceDiscoveredCallback = successCallback;
    			if (bluetoothAdapter != null) bluetoothAdapter.startDiscovery();
    }
    
    /**
     * The callback is cleared before cancelling, so the discovery-finished broadcast that follows
     * does not answer it.
     */
    @ReactMethod
    public void cancelDiscoverUnpairDevices() {
    			deviceDiscoveredCallback = null;
    			if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Both "id" and "address" hold the MAC address. "class" is added only when the device reports
     * a BluetoothClass, and "name" can be null for devices with no cached name.
     */
    private WritableMap deviceToMap(BluetoothDevice device) {
        WritableMap deviceMap = Arguments.createMap();
        deviceMap.putString("name", device.getName());
        deviceMap.putString("address", device.getAddress());
        deviceMap.putString("id", device.getAddress());
        if (device.getBluetoothClass() != null) {
            deviceMap.putInt("class", device.getBluetoothClass().getDeviceClass());
        }
        return deviceMap;
    }
    
    /**
     * The callbacks are null-checked because the A2DP broadcast and the timer call this with
     * nulls.
     */
    @ReactMethod
    public void disconnect(Callback errorCallback, Callback successCallback) {

        if (bluetoothSerialService != null) bluetoothSerialService.stop();
        bluetoothDevice = null;
        if (successCallback != null) successCallback.invoke();
    }
    
    /**
     * Reads all seven keys before doing anything, so the map must carry each of them; note that
     * forecast is passed before audio, the reverse of the order they are read in.
     */
    @ReactMethod
    public void deviceControl(ReadableMap param){
    	if (param != null) {
    		boolean lightNight = param.getBoolean(LIGHT_NIGHT);
    		boolean lightShow = param.getBoolean(LIGHT_SHOW);
	    	int musicPlay =  param.getInt(MUSIC_PLAY);
	    	int voxSetting = param.getInt(VOX_SETTING);
	    	int weather = param.getInt(WEATHER_VALUE);
	    	int audio  = param.getInt(AUDIO_VALUE);
	    	int forecast = param.getInt(FORECAST_VALUE);
	    	//call device Control
	    	if (bluetoothSerialService != null) bluetoothSerialService.controlDevice(lightNight, lightShow, musicPlay, voxSetting, weather, forecast, audio);	
    	}
    }
    
    /**
     * With no service, neither callback is invoked; otherwise the boolean from the service picks
     * which one is called.
     */
    @ReactMethod
    public void setMusic(String filename, Callback errorCallback, Callback successCallback){
    			if (bluetoothSerialService != null) {
    				if (bluetoothSerialService.setMusic(filename)) 
    					successCallback.invoke();
    				else
    					errorCallback.invoke();
    			}			
    }

    /**
     * The answer comes later through onActivityResult. Without the activity captured by isEnabled,
     * no dialog is shown and the stored callbacks wait for a later result.
     */
    @ReactMethod
    public void enableBluetooth(Callback errorCallback, Callback successCallback) {
        enableBluetoothFailedCallback = errorCallback;
        enableBluetoothSuccessCallback = successCallback;

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (mainActivity != null)
            mainActivity.startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_ENABLE);
    }

    /**
     * Besides answering whether the adapter is on, this is where the activity, the A2DP proxy and
     * two of the receivers are set up; it is safe to call repeatedly because each step checks for
     * null first.
     */
    @ReactMethod
    public void isEnabled(Callback errorCallback, Callback successCallback) throws JSONException {
    	
    			if (mainActivity== null)
    		  	 mainActivity = (MainActivity) getCurrentActivity();
    			// Asks for the proxy again after onHostDestroy cleared the listener.
    			if (bluetoothProfileListener == null) getA2dpProxy();
    			
    		//broadcast for device discover
    			// Each receiver is created only with an activity to register it on.
    			if (discoverReceiver == null && mainActivity != null) {
	    			discoverReceiver = new BroadcastReceiver() {
	    				@Override
	    				public void onReceive(Context context, Intent intent) {
	    					String action = intent.getAction();
								if (BluetoothDevice.ACTION_FOUND.equals(action)) {
									// Get the BluetoothDevice object from the Intent
									BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
									WritableMap deviceMap = deviceToMap(device);
					        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
					        			.emit("NewUnpairDevice", deviceMap);
					      }	else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
									// The finished broadcast answers the stored discovery callback
									// once and clears it, so the next discovery needs a new call.
									if (bluetoothSerialService != null) bluetoothSerialService.stopDiscovery();
									if (deviceDiscoveredCallback != null) deviceDiscoveredCallback.invoke("ok");
									deviceDiscoveredCallback = null;
					     	} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					     					if (bluetoothSerialService != null) bluetoothSerialService.startDiscovery();
					     	} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
					     					// When the extra is missing, the state defaults to
					     					// STATE_DISCONNECTING, so it counts as a drop in the
					     					// check below.
					     					a2dpStatus =  intent.getIntExtra(BluetoothProfile.EXTRA_STATE,BluetoothProfile.STATE_DISCONNECTING);
					     					a2dpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					     				  Log.d(TAG,"a2dp intent "+ a2dpStatus + " "+ a2dpDevice.getAddress());
					     					// Losing audio to the same address as the serial link
					     					// tears the serial link down too, so the two always
					     					// drop together.
					     					if ((a2dpStatus == BluetoothProfile.STATE_DISCONNECTING || a2dpStatus == BluetoothProfile.STATE_DISCONNECTED) && bluetoothDevice != null && a2dpDevice.getAddress().equals(bluetoothDevice.getAddress())) {
					     						//call disconnect
					     						disconnect(null, null);
					     					}
					     						
					     	} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
					     					// Only the idle state sends true. For example, ringing
					     					// or off-hook both send false.
					     					String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
						    						//notify phone on off hook status to server
					     					if (bluetoothSerialService != null) bluetoothSerialService.telephonyState(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE));
						    				}
	    				}
	    			};
	    			// One receiver is registered under five separate filters on the captured
	    			// activity; onHostDestroy removes them with a single unregisterReceiver.
	    			if (mainActivity != null) {
			    			mainActivity.registerReceiver(discoverReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
								mainActivity.registerReceiver(discoverReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			    			mainActivity.registerReceiver(discoverReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			    			mainActivity.registerReceiver(discoverReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
			    			mainActivity.registerReceiver(discoverReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	    				}
    			}
    			
    			//broadcast for ibaby app
    			if (ibabyReceiver == null && mainActivity != null) {
    					// Suspend and resume actions toggle discovery in the service
    					ibabyReceiver = new BroadcastReceiver() {
    						@Override
    						public void onReceive(Context context, Intent intent) {
    								String action = intent.getAction();

    								// A resume action calls stopDiscovery on the service, and a
    								// suspend action calls startDiscovery.
    								if (ACTION_RESUME.equals(action)) {
    								   if (bluetoothSerialService != null) bluetoothSerialService.stopDiscovery();
    									} else if (ACTION_SUSPEND.equals(action)) {
    									 if (bluetoothSerialService != null) bluetoothSerialService.startDiscovery();
    									}
    						}
    					};
	    					// Registered on the captured activity, so these actions are received
	    					// only while the receiver stays registered, until onHostDestroy.
	    					if (mainActivity != null) {
		    					mainActivity.registerReceiver(ibabyReceiver, new IntentFilter(ACTION_RESUME));
		    					mainActivity.registerReceiver(ibabyReceiver, new IntentFilter(ACTION_SUSPEND));
		    				}
    			}
    			
    			
        // The answer depends only on the adapter being present and on; the receiver setup above
        // runs either way.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            successCallback.invoke();

        } else {

            errorCallback.invoke("Bluetooth is disabled.");

        }

    }

    /**
     * Whether the link is secure is passed straight to the service. The result arrives later
     * through notifyConnectionSuccess or notifyConnectionLost, not when this method returns.
     */
    @ReactMethod
    public void connect(String macAddress, boolean secure, Callback errorCallback, Callback successCallback) throws JSONException {
    	
    	// Broadcast receiver for volume change
    	// Created only with an activity to register it on, as in isEnabled.
    	if (volumeReceiver == null && mainActivity != null) {
    		volumeReceiver = new BroadcastReceiver() {
				    @Override
				    public void onReceive(Context context, Intent intent) {
				 				if (intent != null) {
				    				// On speakerphone the music volume goes out as a ratio; for
				    				// example, 6 of a maximum 15 sends 0.4 with -1 as the second
				    				// value.
				    				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				    				if (audioManager.isSpeakerphoneOn()) {
				    						int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				     						int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				     						//send volume to server
				     						float vol = (float)currentVolume/maxVolume;
				     						changeVolume(vol, -1);
				     				} else {
				     						// The voice-call volume is sent as a raw index, not a
				     						// ratio. The -1 in the other slot marks which value is
				     						// absent.
				     						float vol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				     						changeVolume(-1, vol);
				     				}
				    				}
				    		}
    		    };
    				if (mainActivity != null) mainActivity.registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    		}
        // Cancel any thread attempting to make a connection
        if (bluetoothDevice != null) {
            // Any previous link is stopped before the new address is looked up, so only one serial
            // connection is pending at a time.
            if (bluetoothSerialService != null) bluetoothSerialService.stop();
            bluetoothDevice = null;
        }

        // getRemoteDevice returns a device object for any valid address, even one that is out of
        // range, and throws for a malformed address.
        if (bluetoothAdapter != null) bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);

        if (bluetoothDevice != null) {
            // Stored for notifyConnectionSuccess and notifyConnectionLost; one of them is
            // invoked, once.
            connectSuccessCallback = successCallback;
            connectFailureCallback = errorCallback;
            // Seeds the A2DP state when no broadcast has reported a device yet. If audio is
            // already connected or connecting to this device, notifyConnectionSuccess then skips
            // its own A2DP connect.
            if (a2dpDevice == null && bluetoothA2dp != null) {
                a2dpStatus = bluetoothA2dp.getConnectionState(bluetoothDevice);
                if (a2dpStatus == BluetoothProfile.STATE_CONNECTED || a2dpStatus == BluetoothProfile.STATE_CONNECTING) {
                    a2dpDevice = bluetoothDevice;
                }
            }
            if (bluetoothSerialService != null) bluetoothSerialService.connect(bluetoothDevice, secure);
            Log.d(TAG, "connecting to Spp.");
        } else {
            // Reached only when there is no adapter, since a valid address always yields a device.
            errorCallback.invoke("Could not connect to " + macAddress);
        }
    }
    
   	/**
   	 * One argument carries the value and the other is -1, as the volume receiver sends them; the
   	 * service decides how to read each one.
   	 */
   	public void changeVolume(float vol, float sl) {
   		 if (bluetoothSerialService != null) bluetoothSerialService.changeVolume(vol, sl);
   	}
   	
   	//callback from service
   	public void audioStatusNotify(int status){
    		// Emitted at once even while paused, unlike sendUpdate, which holds updates.
    		this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("AudioStatus", status);	
  	  }
    	
    /**
     * Emits the event with no payload and does not wait for the host to resume.
     */
    public void inCallVoxNotify(){
      //call js
      this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("VoxInCall", null);
    }
    
    /**
     * Changes the caller's map by adding the A2DP flag, which is true only for STATE_CONNECTED, so
     * a connecting state reports false.
     */
    public void sendUpdate(WritableMap update) {
    	update.putBoolean(A2DP_STATUS, a2dpStatus == BluetoothProfile.STATE_CONNECTED);
    	if (AppActive) { //call js
	    	this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
	            .emit("StatusUpdate", update);
    	} else {
    	 // app in background, keep the latest update
    		mUpdate = update;
    	}
    }
    
    public void notifyConnectionLost(String error) {
        // A connect that never succeeded answers its error callback too.
        if (connectFailureCallback != null) {
            connectFailureCallback.invoke(error);
            connectFailureCallback = null;
        }
        // DeviceLost is emitted on every call, whether or not a connect callback was still
        // waiting.
        this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("DeviceLost", null);
        Log.d(TAG, "Spp connection lost");
        // Stopping the service and clearing the device lets the next connect start fresh, and
        // later A2DP broadcasts no longer match an address.
        if (bluetoothSerialService != null) bluetoothSerialService.stop();
        bluetoothDevice = null;
    }

    /**
     * Clearing the failure callback too means a later loss only emits DeviceLost and does not
     * answer the finished connect a second time.
     */
    public void notifyConnectionSuccess() {
        if (connectSuccessCallback != null) {
            connectSuccessCallback.invoke();
            connectSuccessCallback = null;
            connectFailureCallback = null;
        }
        //when spp connected, connect a2dp as well
        try {
            // connect(BluetoothDevice) is looked up by reflection on BluetoothA2dp. Each failure
            // is only logged, and the timer below is scheduled in every case.
            Method connectMethod = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
            // Skips the connect when A2DP is already connecting or connected to this same address.
            // For example, STATE_CONNECTED with a2dpDevice on another address still calls connect,
            // but the same address does not.
            if (connectMethod != null && bluetoothDevice != null && bluetoothA2dp != null && 
            	(a2dpStatus == BluetoothProfile.STATE_DISCONNECTED || a2dpStatus== BluetoothProfile.STATE_DISCONNECTING
            	|| a2dpDevice== null || !a2dpDevice.getAddress().equals(bluetoothDevice.getAddress()))) {
                connectMethod.setAccessible(true);
                Log.d(TAG,"invoke connect " + (a2dpDevice != null? a2dpDevice.getAddress():"nil") + " " + bluetoothDevice.getAddress()+" "+a2dpStatus);
                connectMethod.invoke(bluetoothA2dp, bluetoothDevice);
            } 
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
        } catch (InvocationTargetException ex) {
            Log.e(TAG, "Unable to invoke connect(BluetoothDevice) method on proxy. " + ex.toString());
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "Illegal Access! " + ex.toString());
        } catch (NullPointerException ex) {
        		Log.e(TAG, "Null Pointer in the recevied method "+ ex.toString());
        }
        // Any check left from an earlier success is cancelled, so only the newest connection is
        // checked.
        if (a2dpTimer != null) a2dpTimer.cancel();
        a2dpTimer = new Timer();
        // The task runs on the Timer's own thread, so disconnect can be called from there rather
        // than from the calling thread.
        a2dpTimer.schedule(new TimerTask(){
        			  @Override
								public void run() {
								    // Checked 5000 ms after the serial link comes up, using the
								    // state at that moment. If A2DP is not connected or connecting
								    // to the same address by then, the serial link is dropped as
								    // well. The device is read once, as the main thread may clear it.
								    BluetoothDevice device = bluetoothDevice;
								    if (a2dpStatus == BluetoothProfile.STATE_DISCONNECTED || a2dpStatus== BluetoothProfile.STATE_DISCONNECTING
            							|| a2dpDevice== null || device == null || !a2dpDevice.getAddress().equals(device.getAddress())) {
            				Log.d(TAG,"5s timeout " + (a2dpDevice != null? a2dpDevice.getAddress():"nil") + " " + 
            				          (device != null? device.getAddress():"nil")+" "+a2dpStatus);
            				disconnect(null, null);
            		}
        			}
        },5000);
        
    }
    
    /**
     * Selections other than 8 to 11 change no routing, and each routing call needs the activity
     * captured by isEnabled.
     */
    public void changeAudioRouting(int selection){
    		switch(selection) {
    				case BluetoothSerial.MESSAGE_SET_EARPIECE: 
								if (mainActivity != null) mainActivity.useEarpiece();
										break;
    				case BluetoothSerial.MESSAGE_SET_SPEAKER: 
    						if (mainActivity != null) mainActivity.useSpeaker();	
    								break;
    				case BluetoothSerial.MESSAGE_SET_A2DP: 
    						if (mainActivity != null) mainActivity.useA2dp();
    								break;
    				case BluetoothSerial.MESSAGE_SET_MUTE: 
    						if (mainActivity != null) mainActivity.useMute();
    								break;		
    		}
    		mAudioSelection = selection;
    }

    private int available() {
        // Counts buffered characters, not complete messages.
        return buffer.length();
    }

    private String read() {
        // Takes the whole buffer and empties it; an empty buffer returns "".
        int length = this.buffer.length();
        String data = this.buffer.substring(0, length);
        this.buffer.delete(0, length);
        return data;
    }

    // returns everything up to and including the delimiter, or "" if it is not buffered yet
    private String readUntil(String c) {
        String data = "";
        int index = this.buffer.indexOf(c, 0);
        if (index > -1) {
            // For example, buffer "ab\ncd" with c "\n" gives index 2, returns "ab\n" and leaves
            // "cd". An empty c matches at 0, so it returns "" and removes nothing.
            data = this.buffer.substring(0, index + c.length());
            this.buffer.delete(0, index + c.length());
        }
        return data;
    }
}
