/*
 * Records microphone audio to an AAC-encoded MPEG-4 file under a fixed base directory. Callers set
 * the file name, then call start and later stop. start checks external storage, creates the parent
 * folders and starts a MediaRecorder. stop tears that recorder down and clears the field, so a
 * later start builds a fresh one.
 */
package com.solvito.cloud.offline.utilities;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioRecorder
{
	final String path;
	String fileName;
	boolean isRecording;
	MediaRecorder recorder;

	public AudioRecorder(String path)
	{
		this.path = path;
	}

	public void setFileName(String fileName)
	{
		// Joined with a slash, so "a.m4a" under base "/x" gives "/x/a.m4a"; start needs this set
		// first, because a null name makes the File constructor throw.
		this.fileName = path + "/" + fileName;
	}

	public void start() throws IOException
	{
		String state = android.os.Environment.getExternalStorageState();
		if(!state.equals(android.os.Environment.MEDIA_MOUNTED))
		{
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}

		// make sure the directory we plan to store the recording in exists
		File directory = new File(fileName).getParentFile();
		if(!directory.exists() && !directory.mkdirs())
		{
			throw new IOException("Path to file could not be created.");
		}

		// Source, then format, then output file and encoder: MediaRecorder rejects these setters
		// out of order.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(fileName);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try
		{
			recorder.prepare();
			recorder.start();
		}
		catch (IOException | RuntimeException e)
		{
			// A recorder that could not start is released at once, not left to the garbage collector.
			recorder.release();
			recorder = null;
			throw e;
		}
		isRecording = true;
	}

	public void stop() throws IOException, RuntimeException
	{
		if(recorder != null)
		{
			try
			{
				recorder.stop();
				isRecording = false;
			}
			finally
			{
				// Runs even when stop throws, so the native recorder is freed and the field
				// cleared in both cases.
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		}
	}

	public boolean isRecording()
	{
		return isRecording;
	}
}
