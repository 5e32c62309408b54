package com.garrelix.krish;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.surina.soundtouch.SoundTouch;

/**
 * Records microphone audio into a WAV file while the activity is listening, stops after about half
 * a second of quiet, then passes the clip through SoundTouch and hands the processed file to the
 * activity to play.
 */
public class AudioRecorder
{
    public static final String
            LISTENING_THRESHOLD_KEY = "recorderThreshold";

    /**
     * Minimum peak sample value, compared against the loudest 16-bit sample in each read, that
     * counts as sound. Shared by every instance.
     */
    private static int
            threshold;

    public static AudioRecorder
            audioRecorder = null;

    private int
            framePeriod,//number of frames read from the recorder on every pass
            bufferSize,//size of the buffer
            payloadSize,//number of audio bytes written to the file
            sampleRate;

    private byte
            buffer[];//buffer to where audio data is taken from AudioRecord object

    private static MainActivity
            activity;

    /**
     * Read period in units of 1/1024 second; framePeriod = sampleRate * 128 / 1024, so 44100 Hz
     * gives 5512 frames, about 125 ms.
     */
    private final static int
            TIME_INTERVAL = 128;

    /**
     * Tried in this order, highest first, until one yields an AudioRecord in the INITIALIZING
     * state.
     */
    private static final int
            samplingRates[] = {44100, 22050, 16000, 11025, 8000};

    private boolean
            wasWriting = false;

    private String
            outputFilePath,
            inputFilePath;

    private final short
            numberOfChannels;

    private RandomAccessFile
            randomAccessWriter;

    private final int
            sampleSize;

    private AudioRecord
            recorder;

    /**
     * Returns the shared recorder, building one at the first workable sample rate. With
     * reInitialize set, the old instance is released first, so its microphone handle is freed
     * before a new one is opened.
     */
    static public AudioRecorder getInstance(MainActivity activity, boolean reInitialize)
    {
        Log.e("RecorderLog","getInstance() called ");
        AudioRecorder.activity = activity;
        if (reInitialize && audioRecorder != null)
        {
           audioRecorder.release();
           audioRecorder = null;
        }
        if(audioRecorder == null)
        {
            for(int i  = 0 ;i<samplingRates.length;i++)
            {
                try
                {
                    audioRecorder = new AudioRecorder(MediaRecorder.AudioSource.MIC, 
                            samplingRates[i],//we will pick different sampling rates if the highest sampling rate in the array is not acceptable
                            AudioFormat.CHANNEL_IN_MONO, 
                            AudioFormat.ENCODING_PCM_16BIT);
                    // A rate that fails leaves state at ERROR, so the loop goes on to the next
                    // lower rate. Any exception ends the search at once.
                    if(audioRecorder.getState() == State.INITIALIZING)
                        break;
                }
                catch(Exception ignore)
                {
                    break;
                }
            }
        }
        return audioRecorder;
    }

    public static void setThreshold(int threshold)
    {
        AudioRecorder.threshold = threshold;
    }

    // CONSTRUCTOR
    private AudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat)
    {
        int periodsPerBuffer = 10;
        this.sampleRate = sampleRate;
        //Give the channel configuration a numeric value to be written to wav header
        if(channelConfig == AudioFormat.CHANNEL_IN_MONO)
        	numberOfChannels = 1;
        else
        	numberOfChannels = 2;
        
        if(audioFormat == AudioFormat.ENCODING_PCM_16BIT)
        	sampleSize = 2;
        else
        	sampleSize = 1;
        
        // Example: 16000 Hz gives 16000 * 128 / 1024 = 2000 frames. The AudioRecord buffer holds
        // ten such periods, 2000 * 10 * 2 * 1 = 40000 bytes for 16-bit mono.
        framePeriod = sampleRate * TIME_INTERVAL  / 1024;
        bufferSize = framePeriod * periodsPerBuffer * sampleSize * numberOfChannels;
        
        // If the platform minimum is larger, it is used instead, and framePeriod is cut to a tenth
        // of that buffer so the per-read buffer stays in step.
        if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat))
        {
        	bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            framePeriod = bufferSize  / ( periodsPerBuffer * sampleSize * numberOfChannels);
        }
        recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
        {
            recorder.release();
            setState(State.ERROR);
        }
        else
        {
        	//prefer the external cache dir, fall back to the internal one
            File externalCacheDir = activity.getExternalCacheDir();
            String dirPath = externalCacheDir != null?externalCacheDir.getAbsolutePath():activity.getCacheDir().getAbsolutePath();
            // A state other than INITIALIZING makes getInstance try the next rate.
            if(dirPath != null)
            {
                inputFilePath = dirPath + "/input.wav";
                outputFilePath = dirPath + "/output.wav";
                setState(State.INITIALIZING);
            }
            else
            	state = State.ERROR;
        }
    }

    //recording operations 

    /*
	 * Prepare the recorder for recording.
	 * Writes the wav header to the input file and sets the state to READY.
	 * In case the recorder is not in INITIALIZING or RECORDING state, or the file
	 * cannot be written, the state is set to ERROR.
	 */
	public void prepare()
	{
        Log.e("RecorderLog","prepare() called "+state);
        try
        {
            if(state == State.INITIALIZING || state == State.RECORDING)
            {
            	
                if(recorder.getState() == AudioRecord.STATE_INITIALIZED && inputFilePath != null)
                {
                    //Write the wav header without the file size information
                	randomAccessWriter = new RandomAccessFile(inputFilePath, "rw");
                	// Truncates any earlier clip so the new data starts right after the 44-byte
                	// header.
                	randomAccessWriter.setLength(0);
                	randomAccessWriter.writeBytes("RIFF");
                	// RIFF chunk size and, below, data size are left as 0 here. closeFile writes
                	// them at offsets 4 and 40 once payloadSize is known.
                	randomAccessWriter.writeInt(0);
                	randomAccessWriter.writeBytes("WAVE");
                	randomAccessWriter.writeBytes("fmt ");
                	// WAV fields are little-endian, but RandomAccessFile writes big-endian, hence
                	// each reverseBytes.
                	randomAccessWriter.writeInt(Integer.reverseBytes(16));
                	randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
                	randomAccessWriter.writeShort(Short.reverseBytes(numberOfChannels));
                	randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));
                	randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate*sampleSize*numberOfChannels));
                	randomAccessWriter.writeShort(Short.reverseBytes((short) (numberOfChannels*sampleSize)));
                	randomAccessWriter.writeShort(Short.reverseBytes((short) (8*sampleSize)));
                	randomAccessWriter.writeBytes("data");
                	randomAccessWriter.writeInt(0);
                	payloadSize = 0;
                    // When called again during RECORDING, only the header file is reopened and
                    // the count starts again; the buffer and state are kept so the loop goes on.
                    if(state != State.RECORDING)
                    {
                        buffer = new byte[framePeriod*numberOfChannels*sampleSize];
                        setState(State.READY);
                    } 
                }
                else
                {
                    Log.e(AudioRecorder.class.getName(), "prepare() method called on uninitialized recorder");
                    setState(State.ERROR);
                }
            }
            else
            {
                Log.e(AudioRecorder.class.getName(), "prepare() method called on illegal state");
                release();
                setState(State.ERROR);
            }
        }
        catch(Exception e)
        {
            setState(State.ERROR);
        }
	}

    /**
     * 
     * Starts the recording, and sets the state to RECORDING.
     * Call after prepare().
     * 
     **/
    public void start()
    {
        Log.e("RecorderLog", "start() called " + state);
        if (state == State.READY)
        {
            payloadSize = 0;
            recorder.startRecording();
            setState(State.RECORDING);
            int quietBytes = 0;
            while(!Thread.currentThread().isInterrupted())
            {
                // A negative error code makes the peak loop and the writes do nothing.
                int bytesRead = recorder.read(buffer, 0, buffer.length); // reads the data from the recorder and saves it to buffer
                Log.e("IN RECORDER", "GET STATE OF ACTIVITY IS ABOUT TO BE CALLED");
                MainActivity.State state = activity.getState();
                if(state == MainActivity.State.RUNNING || state == MainActivity.State.BLINK)
                {
                    // When the activity has left LISTEN through some other path, the partial clip
                    // is closed and a fresh header is written, so the next utterance starts a new
                    // file.
                    if(wasWriting)
                    {
                        closeFile(false);
                        prepare();
                        wasWriting = false;
                    }
                }
                else
                {
                    Log.e("IN RECORDER", "AFTER GET STATE");
                    int max = 0;
                    // Reads little-endian 16-bit mono pairs, so bytes/2 samples. Only positive
                    // peaks count, since max starts at 0.
                    for(int i = 0; i<bytesRead/2 ;i++)
                    {
                        short x = getShort(buffer[2*i], buffer[2*i + 1]);
                        if(x > max)
                            max = x;
                    }
                    if(max >= threshold)
                    {
                        Log.e("IN RECORDER", "TEST AND SET IS ABOUT TO BE CALLED");
                        // Only the first loud read of a clip moves the activity from RUNNING to
                        // LISTEN.
                        if (!wasWriting && activity.testAndSetState(MainActivity.State.RUNNING, MainActivity.State.LISTEN, false))
                        {
                            Log.e("IN RECORDER", "AFTER TEST AND SET");
                            activity.listen();
                        }
                        quietBytes = 0;
                        writeData(bytesRead);
                    }
                    else if (wasWriting)
                    {
                        // With 16-bit mono, sampleRate/2 bytes is about a quarter second; at
                        // 44100 Hz that is 22050 bytes.
                        quietBytes += bytesRead;
                        if (quietBytes > sampleRate / 2)
                        {
                            wasWriting = false;
                            // Quiet reads before the cutoff are still written, so the clip keeps
                            // short pauses.
                            closeFile(true);
                            playRecording();
                            break;
                        } else
                        {
                            writeData(bytesRead);
                        }
                    }
                }
            }
            release();
        }
        else
        {
            Log.e(AudioRecorder.class.getName(), "start() called on illegal state");
            setState(State.ERROR);
        }
    }

    /**
     * Writes the processed copy to output.wav, leaving input.wav as recorded. Skipped when the
     * thread is already interrupted.
     */
    private void playRecording()
    {
        if(inputFilePath != null && outputFilePath != null && !Thread.currentThread().isInterrupted())
        {
            float tempo = 1.2f;
            int semiTones = 0;
            float speed = 1;
            float octaves = 0.5f;
            SoundTouch soundTouch = new SoundTouch();
            soundTouch.setTempo(tempo);
            soundTouch.setPitchSemiTones(semiTones);
            soundTouch.setSpeed(speed);
            soundTouch.setPitchOctaves(octaves);
            soundTouch.processFile(inputFilePath, outputFilePath);
            Log.e("IN RECORDER", "TEST AND SET IS ABOUT TO BE CALLED");
            // The talk callback runs only if the activity is still in LISTEN at this point.
            if (activity.testAndSetState(MainActivity.State.LISTEN, MainActivity.State.TALK, true))
            {
                Log.e("IN RECORDER", "AFTER TEST AND SET");
                activity.talk(outputFilePath);
            }
        }
    }

    /**
     * Appends the first count bytes of buffer. An I/O failure is logged but leaves payloadSize and
     * wasWriting unchanged, and recording goes on.
     */
    private void writeData(int count)
    {
    	try
    	{
    		randomAccessWriter.write(buffer, 0, count);
            payloadSize += count;
            wasWriting = true;
        }
    	catch (IOException e)
    	{
    		Log.e(AudioRecorder.class.getName(), "Error occured in updateListener, recording is aborted");
    		e.printStackTrace();
    	}
    }

    private short getShort(byte argB1, byte argB2)
    {
        // Low byte masked to avoid sign extension; the high byte keeps its sign, giving a signed
        // 16-bit sample.
        return (short)( (argB2 << 8) | (argB1 & 0xff));
    }

    /**
     * 
     * Resets the recorder to the INITIALIZING state, as if it was just created.
     * In case the class was in RECORDING state, the recording is stopped.
     * In case of exceptions the class is set to the ERROR state.
     * 
     */
    public void reset()
    {
    	Log.e("RecorderLog","reset() called "+state);
        try
        {
        	if(state != State.ERROR)
        	{
        		// release sets state to STOPPED and nulls recorder, so a new AudioRecord must be
        		// built before setState.
        		release();
        		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        		setState(State.INITIALIZING);
        	}
        }
        catch(Exception e)
        {
        	Log.e(AudioRecorder.class.getName(), e.getMessage());
            state = State.ERROR;
        }
    }

    /**
     * 
     * 
     * Finalizes the wave file header and closes the file.
     * When shouldRelease is set, also stops the recorder and sets the state to STOPPED.
     * 
     */
    private void closeFile(boolean shouldRelease)
    {
        if (state == State.RECORDING)
        {
            // Set the file length info on the wav file's header.
            try
            {
                // Offsets follow the 44-byte header written in prepare: RIFF size at 4, data size
                // at 40. 36 + payload counts every byte after the first 8.
                randomAccessWriter.seek(4); // Write size to RIFF header
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                randomAccessWriter.seek(40); // Write size to Sub chunk 2 size header field
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
                randomAccessWriter.close();
            }
            catch (IOException e)
            {
                Log.e(AudioRecorder.class.getName(), "I/O exception occured while closing output file");
                setState(State.ERROR);
            }

            // Without shouldRelease, the AudioRecord keeps running so prepare can start the next
            // clip during the loop.
            if(shouldRelease)
            {
                recorder.stop();
                setState(State.STOPPED);
            }
        }
        else
        {
            Log.e(AudioRecorder.class.getName(), "stop() called on illegal state");
            setState(State.ERROR);
        }
    }
    
    /**
     * 
     * 
     * Releases the resources associated with this class and closes the open file
     * 
     */
	private void release ()
	{
		Log.e("RecorderLog","release() called "+state);
		// Closes the file in RECORDING or READY; in other states no file is treated as open.
		if(state == State.RECORDING)
            closeFile(true);
		else if(state == State.READY)
		{
			try
			{
				randomAccessWriter.close(); // Close prepared file
			}
			catch (IOException e)
			{
		        Log.e(AudioRecorder.class.getName(), "I/O exception occured while closing output file");
				e.printStackTrace();
                setState(State.ERROR);
			}
		}
        if(wasWriting)
        {
            wasWriting = false;
        }
		if (recorder != null)
		{
			recorder.release();
			recorder = null;
		}
        // Always ends STOPPED, even after an ERROR set above.
        setState(State.STOPPED);
	}
	
	
	//state handling 

	/**
     * 
     * 
     * 
     * Returns the state of the recorder in an AudioRecorder.State typed object.
     * Useful, as no exceptions are thrown.
     * 
     * @return recorder state
     */
    public State getState()
    {
        return state;
    }

    /**
     * 
     * Sets the state of the recorder in an AudioRecorder.State typed object.
     * @param state recorder state
     */
    private void setState(State state)
    {
        this.state = state;
    }

    /**
     * 
     * Recorder state.
     * 
     */
    public enum State
	{INITIALIZING, READY, RECORDING, ERROR, STOPPED};
	
	/**
     * Current state of the recorder class. 
     * See {@link #getState()}
     */
	private volatile State state = State.ERROR;
}
