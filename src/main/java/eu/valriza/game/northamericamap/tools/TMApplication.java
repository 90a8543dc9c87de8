package eu.valriza.game.northamericamap.tools;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import eu.valriza.game.northamericamap.data.LogBuffer;
import eu.valriza.game.northamericamap.database.SqlDataSource;

/**
 * The application: holds the one SqlDataSource (opened with the activity and handler given, so the
 * fill task can show its dialog and report message 201), the one LogBuffer and the running tasks.
 */
public class TMApplication extends Application {

	private SqlDataSource dataSource;
	private final LogBuffer logBuffer = new LogBuffer();
	private final List<BaseTask<?, ?, ?>> tasks = new ArrayList<>();

	/** Opens the data source once; a recreated activity keeps using the open one. */
	public void initialize(Activity activity, Handler handler) {
		if (dataSource == null || dataSource.getDatabase() == null) {
			dataSource = new SqlDataSource(activity, handler);
		}
	}

	public void reloadDatabase(Activity activity, Handler handler) {
		close(activity);
		initialize(activity, handler);
	}

	/** Re-attaches the running tasks to the new activity and handler. */
	public void resume(Activity activity, Handler handler) {
		for (BaseTask<?, ?, ?> task : tasks) {
			task.attach(activity, handler);
		}
	}

	/** Detaches the running tasks from an activity that is going away. */
	public void save(Activity activity) {
		for (BaseTask<?, ?, ?> task : tasks) {
			task.attach(null, null);
		}
	}

	public void close(Activity activity) {
		if (dataSource != null && dataSource.getDatabase() != null) {
			dataSource.getDatabase().close();
		}
		dataSource = null;
	}

	public void addTask(Activity activity, BaseTask<?, ?, ?> task) {
		tasks.add(task);
	}

	public void removeTask(BaseTask<?, ?, ?> task) {
		tasks.remove(task);
	}

	public SqlDataSource getDataSource() {
		return dataSource;
	}

	public SqlDataSource getDatabase() {
		return dataSource;
	}

	public SqlDataSource getDbHelper() {
		return dataSource;
	}

	public LogBuffer getLogBuffer() {
		return logBuffer;
	}

	public LogBuffer getLogger() {
		return logBuffer;
	}

	public LogBuffer getBilling() {
		return logBuffer;
	}
}
