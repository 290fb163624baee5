/*
 * Loads MP3 resources from /META-INF/sounds/ on the classpath into an in-memory byte cache keyed
 * by name, and queues names for one background PlayerThread that plays them one after another with
 * the JavaLayer Player. play() fills the cache under the sounds lock, appends the name to a
 * concurrent queue, then notifies the thread, which waits on its own monitor while the queue is
 * empty. The busy flag lets play(name) turn a sound away instead of queuing it while playback is
 * in progress.
 */
package com.welmevio.os;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

// plays specific sounds, caches them in memory and can interrupt
// the beep sound when instructed
public class PlayMP3 {
  private String filename;
  private Player player;
  private BufferedInputStream bis;
  /**
   * Each name is read from its resource once and kept for the life of this instance; access is
   * guarded by synchronizing on the map itself.
   */
  private HashMap<String, byte[]> sounds = new HashMap<String, byte[]>();
  private PlayerThread playerThread = new PlayerThread();
  private Queue<String> queue = new ConcurrentLinkedQueue<String>();
  /**
   * play() refuses only when the size already exceeds this, so up to 101 names can be pending.
   */
  private int maxQueueSize = 100;

  // starts the player thread
  public PlayMP3() {
	  playerThread.start();
  }
  
  public void close() { if (player != null) player.close(); }
  
  class PlayerThread extends Thread {
	  /**
	   * Set once the thread finds work and cleared when it comes back to wait with an empty queue,
	   * so it covers a whole run of queued sounds.
	   */
	  boolean busy = false;
	  
	  public void run() {
		  while (true) {
			  // This thread's monitor is held only while waiting for work, and playback runs
			  // outside it, so a play() call does not block at its notify.
			  try {
				  synchronized (this) {
					  busy = false;
					  while (queue.size() == 0) {
						  wait();
					  }
					  busy = true;
				  }
				  String name;
				  // Each Player.play() call blocks until its sound ends, so queued sounds play in
				  // order and never overlap.
				  while ((name = queue.poll()) != null) {
					  // load music
					  byte[] data;
					  // The name was cached before it was queued in play(), so this lookup finds
					  // the bytes.
					  synchronized (sounds) { data = sounds.get(name); }
					  InputStream is = new ByteArrayInputStream(data);
					  player = new Player(is);
					  player.play();
				  }
			  } catch (JavaLayerException e) {
				  e.printStackTrace();
			  } catch (InterruptedException e) {
				e.printStackTrace();
			  }
		  }
	  }
  }
  
  public static void main(String args[]) throws InterruptedException {
    // create a new MP3 instance
    PlayMP3 playMP3 = new PlayMP3();
    boolean res = playMP3.play("beep.mp3", true);
    res = playMP3.play("beep-01.mp3", true);
    res = playMP3.play("beep-02.mp3", true);
    res = playMP3.play("beep-04.mp3", true);
    res = playMP3.play("beep-05.mp3", true);
    res = playMP3.play("beep-06.mp3", true);
    res = playMP3.play("beep-07.mp3", true);
    res = playMP3.play("beep-08.mp3", true);
    res = playMP3.play("beep-09.mp3", true);
    res = playMP3.play("beep.mp3");
    System.out.println(System.currentTimeMillis());
    res = playMP3.play("beep-01.mp3");
    System.out.println(System.currentTimeMillis());
    res = playMP3.play("beep-02.mp3");
    System.out.println(System.currentTimeMillis());
    res = playMP3.play("beep-04.mp3");
    System.out.println(System.currentTimeMillis());
    res = playMP3.play("beep-05.mp3");
    System.out.println(System.currentTimeMillis());
    res = playMP3.play("beep-06.mp3");
    System.out.println(System.currentTimeMillis());
    res = playMP3.play("beep-07.mp3");
    System.out.println(System.currentTimeMillis());
    res = playMP3.play("beep-08.mp3");    
    System.out.println(System.currentTimeMillis());
    res = playMP3.play("beep-09.mp3");
    System.out.println(System.currentTimeMillis());
  }

  // queue the sound unless the player is busy
  public boolean play(String name) {
	  return play(name, false);
  }
  
  public boolean play(String name, boolean addSoundToQueue) {  	
	  if (queue.size() > maxQueueSize) return false;
	  if (!addSoundToQueue && playerThread.busy) return false;
	  // A failure while loading the resource lands in the catch below, so the name is not queued
	  // and false is returned.
	  try {
		  synchronized (sounds) {
		  if (!this.sounds.containsKey(name)) {
    		  bis = new BufferedInputStream(PlayMP3.class.getResourceAsStream("/META-INF/sounds/" + name));
    		  byte[] buf;
    		  try {
    			  ByteArrayOutputStream out = new ByteArrayOutputStream();
    			  byte[] chunk = new byte[4096];
    			  int n;
    			  while ((n = bis.read(chunk)) != -1) out.write(chunk, 0, n);
    			  buf = out.toByteArray();
    		  } finally {
    			  bis.close();
    		  }
    		  this.sounds.put(name, buf);
		  }
		  }
		  queue.add(name);
		  // Notifying under the same monitor the thread holds while checking the queue means a
		  // name added just before it waits is not missed.
		  synchronized (playerThread) { playerThread.notify();}    		  
	  } catch (Exception e) {
		  System.out.println("Problem playing file " + name);
		  System.out.println(e);
		  return false;
	  }
	return true;
  }
}
