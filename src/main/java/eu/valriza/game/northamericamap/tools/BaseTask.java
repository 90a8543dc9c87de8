package eu.valriza.game.northamericamap.tools;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

public abstract class BaseTask<TParams, TProgress, TResult>
		extends AsyncTask<TParams, TProgress, TResult> {

	/**
	 * The field is static, so every task shares the last activity attached. Attaching in one task
	 * replaces it for all the others.
	 */
	protected static Activity activity;
	protected Handler handler;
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

	public void attach(Activity activity,Handler handler) {
		this.activity = activity;
		this.handler = handler;
		if (activity == null) {
			onNoActivity();
		} else {
			onActivityAttached(activity, handler);
		}
	}

	/**
	 * Cancellation and completion both unregister the task. application must be set before
	 * execute, since onPreExecute already uses it.
	 */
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
