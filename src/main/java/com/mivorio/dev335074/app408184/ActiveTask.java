package com.mivorio.dev335074.app408184;

import android.os.AsyncTask;

/** A track-info task a screen keeps while it runs, so that it can cancel it. */
public abstract class ActiveTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
