/*
 * Base for the app's AsyncTasks that registers each running task with the application and lets a
 * screen hand it an activity and handler. onPreExecute adds the task under its current activity,
 * and onPostExecute or onCancelled removes it. The hooks that attach and attachActivity call do
 * nothing until a subclass overrides them.
 */
package eu.valriza.game.northamericamap.tools;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

public abstract class BaseTask<TParams, TProgress, TResult>
		extends AsyncTask<TParams, TProgress, TResult> {

	/**
	 * Each task keeps its own activity, so attaching one task leaves the others as they are.
	 */
	protected Activity activity;
	protected Handler handler;
	/**
	 * Not assigned in this class, yet read by onPreExecute, onPostExecute and onCancelled, so it
	 * must be set before execute is called.
	 */
	protected TMApplication application;

	public BaseTask(){
		super();
	}

	protected void onActivityChanged(Activity activity) {

	}

	public void attachActivity(Activity activity){
		this.activity = activity;
		if(activity != null) {
			onActivityChanged(activity);
		}
	}

	protected void onActivityAttached(Activity activity, Handler handler) {

	}

	protected void onNoActivity() {

	}

	/**
	 * Unlike attachActivity, a null activity here still triggers a callback (onNoActivity) and
	 * also replaces the stored handler.
	 */
	public void attach(Activity activity,Handler handler) {
		this.activity = activity;
		this.handler = handler;
		if (activity == null) {
			onNoActivity();
		} else {
			onActivityAttached(activity, handler);
		}
	}

	@Override
	protected void onCancelled() {
		application.removeTask(this);
	}

	@Override
	protected void onPostExecute(TResult result) {
		application.removeTask(this);
	}

	@Override
	protected void onPreExecute() {
		application.addTask(activity, this);
	}

}
