/*
 * Runs AsyncTask work on the serial or the pooled executor, chosen per call, on API 11 and later.
 * Older platforms fall back to execute and ignore serialExecute. ChecksumRunnable carries a long
 * checksum fixed when it is constructed.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

@SuppressLint("NewApi")
public abstract class EpubTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {	

	public void run( boolean serialExecute, Params... params ){
		if (Build.VERSION.SDK_INT >= 11) executeOnExecutor( serialExecute ? SERIAL_EXECUTOR : THREAD_POOL_EXECUTOR, params );
		else execute( params );
	}

	protected static abstract class ChecksumRunnable implements Runnable {
		protected long checksum;
		ChecksumRunnable( long checksum ) {
			this.checksum = checksum;
		}
	}
}
