package com.sydetia.ibaby.eulabolla;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import ca.jaysoo.activityandroid.ActivityAndroidPackage;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.fenvidor.BluetoothSerialPackage;

import io.neson.react.notification.NotificationPackage;

import java.util.Arrays;
import java.util.List;

import me.rahul.mediapicker.MediaPickerPackage;

public class MainActivity extends ReactActivity {

  private static AudioManager audioManager;
  private int defaultMode;
  private boolean defaultSpeaker;
  private boolean defaultMic;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    /* Set AudioManager */
    audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Capture the audio state before useMute changes it, so onDestroy can put the mode,
    // speakerphone and microphone mute back the way they were.
    defaultMode = audioManager.getMode();
    defaultSpeaker = audioManager.isSpeakerphoneOn();
    defaultMic = audioManager.isMicrophoneMute();

    useMute();
  }

  @Override
  public void onDestroy() {
    // Restore the mode, speakerphone and microphone mute values captured in onCreate.
    audioManager.setMode(defaultMode);
    audioManager.setSpeakerphoneOn(defaultSpeaker);
    audioManager.setMicrophoneMute(defaultMic);
    super.onDestroy();
  }

  @Override
  protected String getMainComponentName() {
    // Must match the component name registered on the JavaScript side.
    return "Finance";
  }

  /**
   * Returns whether dev mode should be enabled.
   * This enables e.g. the dev menu.
   */
  @Override
  protected boolean getUseDeveloperSupport() {
    return false;
  }

  /**
   * A list of packages used by the app. If the app uses additional views
   * or modules besides the default ones, add more packages here.
   */
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
              new MainReactPackage(),
              new ActivityAndroidPackage(this),
              new NotificationPackage(this),
              new BluetoothSerialPackage(),
              new MediaPickerPackage()
      );
    }

  /* Audio Manager Setting */
  public void useSpeaker() {
    Log.d("Eula","Speaker Mode");
    
    // reset to the normal audio mode first
    if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
      audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    // set the speaker phone
    if (! audioManager.isSpeakerphoneOn()) {
      audioManager.setSpeakerphoneOn(true);
    }


  }
  public void useEarpiece() {
    Log.d("Eula","Earpiece Mode");

      // With the in-call mode and the speakerphone off, output goes to the earpiece. The
      // microphone is unmuted for this mode.
      if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
        audioManager.setMode(AudioManager.MODE_IN_CALL);
      }
      audioManager.setMicrophoneMute(false);
      // turn off the speaker phone
      if (audioManager.isSpeakerphoneOn()) {
        audioManager.setSpeakerphoneOn(false);
      }
  }
  public void useA2dp() {
    Log.d("Eula","A2DP Mode");

    if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
      audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    if (audioManager.isSpeakerphoneOn()) {
      audioManager.setSpeakerphoneOn(false);
    }
  }

    /**
     * Puts the mode back to the value captured at startup and turns the speakerphone on. It
     * depends on onCreate having set defaultMode first.
     */
    public void useMute() {
      Log.d("Eula","Mute Mode");
      if (audioManager.getMode() != defaultMode) {
        audioManager.setMode(defaultMode);
      }
      if (! audioManager.isSpeakerphoneOn()) {
        audioManager.setSpeakerphoneOn(true);
      }
    }
}
