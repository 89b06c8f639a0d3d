/*
 * Plays WAV audio by URI, loading it on a background AsyncTask the first time and keeping the
 * loaded samples so that replaying the same URI starts at once. play always stops current playback
 * first, and stop also cancels a pending load.
 */
package com.pelrivo.toyfimessaging.wav;

import android.os.AsyncTask;

import com.caldafen.audio.AudioPlayerMem;
import com.caldafen.audio.AudioSampleMem;

public class WavAudioPlayer extends AudioPlayerMem
{
////////////////////////////////////////////////////////////////////////////
// INSTANCE VARIABLES
////////////////////////////////////////////////////////////////////////////
    private String                            uri;
    private AudioSampleMem                    cachedAudio;
    private AsyncTask<String,Void,AudioSampleMem> cachingTask;

////////////////////////////////////////////////////////////////////////////
// PUBLIC METHODS
////////////////////////////////////////////////////////////////////////////

	public WavAudioPlayer()
	{
		super();
	}

	public WavAudioPlayer(final int inStreamType)
	{
		super(inStreamType);
	}

    public boolean play(final String inUri)
    {
        boolean playing = true;

        stop();

        if (uri != inUri)
        {
            uri = inUri;
            // A new URI drops the previously cached samples.
            cachedAudio = null;
        }

        if (cachedAudio != null)
        {
            playing = super.play(cachedAudio);
        }
        else
        {
            cachingTask = new AsyncTask<String,Void,AudioSampleMem>()
            {
                @Override
                protected AudioSampleMem doInBackground(String... params)
                {
                    return WavUtil.loadSync(params[0]);
                }

                @Override
                protected void onPostExecute(AudioSampleMem audio)
                {
                    cachingTask = null;
                    // A null result means loading failed, so playback state is reset.
                    if (audio == null)
                    {
                        stop();
                    }
                    else
                    {
                        cachedAudio = audio;
                        WavAudioPlayer.super.play(cachedAudio);
                    }
                }
            };
            cachingTask.execute(uri);
            // Marks the player as playing while the load is still running, so play returns true
            // before any sound starts.
            setPlaying(true);
        }

        return playing;
    }

    @Override
    public void stop()
    {
        super.stop();

        if (cachingTask != null)
        {
            // Cancelling with interruption stops the pending load, and AsyncTask then skips
            // onPostExecute, so the cancelled audio is never played or cached.
            cachingTask.cancel(true);
            cachingTask = null;
            setPlaying(false);
        }
    }
}
