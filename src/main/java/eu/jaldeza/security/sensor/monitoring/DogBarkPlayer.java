/*
 * Plays a bundled dog-bark sound once through a ResponseAudioOutput and stops it after at most
 * fifteen seconds. A generation counter, raised by every start and stop, lets each timeout thread
 * stop only the playback it was created for. Every public method synchronizes on the instance, the
 * same lock the timeout thread takes.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import eu.jaldeza.security.sensor.R;

public final class DogBarkPlayer {private final Context context;private MediaPlayer player;private ResponseAudioOutput output;private int generation;public DogBarkPlayer(Context context){this.context=context.getApplicationContext();}
 /**
  * Any earlier playback is stopped first. epoch is the generation after both increments, so a
  * later start or stop changes it and the old timer does nothing. On a load or start failure, the
  * player and output are released before the exception propagates.
  */
 public synchronized void start(){stop();int epoch=++generation;output=new ResponseAudioOutput(context);AudioAttributes attributes=output.open(AudioAttributes.CONTENT_TYPE_MUSIC);try{player=MediaPlayer.create(context,R.raw.dog_bark,attributes,AudioManager.AUDIO_SESSION_ID_GENERATE);}catch(RuntimeException error){stop();throw error;}if(player==null){output.close();output=null;throw new IllegalStateException("Dog-bark audio could not be loaded");}if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&output.speaker()!=null)player.setPreferredDevice(output.speaker());player.setLooping(false);player.setVolume(1,1);player.start();if(!player.isPlaying()){stop();throw new IllegalStateException("Dog-bark audio did not start");}Thread timeout=new Thread(()->{try{Thread.sleep(15000);}catch(InterruptedException error){Thread.currentThread().interrupt();}synchronized(this){if(generation==epoch)stop();}},"valve-dog-bark-timeout");timeout.setDaemon(true);timeout.start();}
 /**
  * The generation rises even when nothing plays, which cancels a pending timeout; player.stop
  * errors are ignored so release always runs.
  */
 public synchronized void stop(){generation++;if(player!=null){try{player.stop();}catch(Exception ignored){}player.release();player=null;}if(output!=null){output.close();output=null;}}
 public synchronized boolean isPlaying(){return player!=null&&player.isPlaying();}
 public synchronized String outputDetail(){return output==null?"":output.detail();}}
