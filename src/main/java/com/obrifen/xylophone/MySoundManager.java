/*
 * Holds one shared SoundPool in static fields, so any code can play a loaded sound by a small
 * integer index. initSounds must run first, because it creates the pool, map and context that
 * addSound and playSound use. addSound records an index and loads a raw resource under it, and
 * playSound plays it once at full volume.
 */
package com.obrifen.xylophone;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Vector;

public class MySoundManager {

		//Static so you can call this anywhere
		private static SoundPool mSoundPool;
		private static HashMap<Integer, Integer> mSoundPoolMap;
		private static AudioManager  mAudioManager;
		private static Context mContext;
		private static Vector<Integer> mAvailibleSounds;
		private static Vector<Integer> mKillSoundQueue;

		private MySoundManager(){
		}

		static {
			mAvailibleSounds = new Vector<Integer>();
			mKillSoundQueue = new Vector<Integer>();
		}

		public static void initSounds(Context theContext) {
			// Calling init again releases the old pool and creates a new pool and map; the
			// available index list is kept.
			if (mSoundPool != null) mSoundPool.release();
			mContext = theContext.getApplicationContext();
			// Allows up to 20 streams at once, so fast repeated notes can overlap.
			mSoundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
			mSoundPoolMap = new HashMap<Integer, Integer>();
			mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		}

		public static void addSound(int Index,int SoundID) {
			mAvailibleSounds.add(Index);
			// SoundPool loads asynchronously, so playing an index right after adding it may
			// produce no sound.
			mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
		}

		public static void playSound(int index) {
			// Indexes never added are silently ignored; each stream id that play returns is
			// appended to mKillSoundQueue.
			if(mAvailibleSounds.contains(index)) {
				int soundId = mSoundPool.play(mSoundPoolMap.get(index), 1, 1, 1, 0, 1f);
				mKillSoundQueue.add(soundId);
			}
		}
		
	}
