package com.raldebex.marseille.utils;

import android.os.AsyncTask;

/**
 * Base class of the background tasks that use the network.
 */
public abstract class AsyncTaskNetwork<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
