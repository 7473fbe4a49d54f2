package com.raldebex.marseille.utils;

import android.os.AsyncTask;

/**
 * Base class of the background tasks that read or write local storage (database).
 */
public abstract class AsyncTaskIO<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
