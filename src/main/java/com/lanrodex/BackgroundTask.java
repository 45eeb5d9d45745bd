/*
 * WorkManager worker that relaunches the service through AppUtils.launchService with an empty
 * argument and reports success once that call returns, so WorkManager does not retry it.
 */
package com.lanrodex;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import util.AppUtils;

public class BackgroundTask extends Worker
{
    private Context context;

    public BackgroundTask(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
        this.context= context;
    }

    @Override
    public Result doWork()
    {
        AppUtils.launchService(context, "");
        return Result.success();
    }
}
