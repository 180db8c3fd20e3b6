package com.valletro.android;

import android.os.AsyncTask;

/**
 * Work done off the UI thread, with its result handed back on it.
 *
 * @param <Params> the type of the parameters
 * @param <Progress> the type of the progress values
 * @param <Result> the type of the result
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
