package com.zalvorio.sitibadriah;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch track info in the background. The screens hold the
 * running one so they can cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
