package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

/**
 * Process-wide logging and instrumentation hub; all static entry points forward to the single
 * instance below.
 */
final class Logger {
	@SuppressLint("StaticFieldLeak")
	private static volatile Context appContext;
	private static String packageName;

	interface Callback {
		void deliver(Map<String, Object> data);
	}

	/**
	 * Max number of recent log lines we'll send with a debug-event.
	 */
	private static final int MAX_LOG_EVENT_ENTRIES = 50;

	/**
	 * Maximum number of nested actions supported by the SDK
	 */
	private static final int MAX_ACTION_NESTING = 8;

	/**
	 * Also used to decide which actions are sampled, so one in sampleRate calls is recorded.
	 */
	private static final Random random = new SecureRandom();
	private static volatile boolean enabled = false;

	@SuppressLint("StaticFieldLeak")
	static final Logger instance = new Logger();

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * The flag is shared with native code, so Java and native logging are always toggled together.
	 */
	public static void setEnabled(boolean e) {
		enabled = e;

		// Changing this affects the C side as well.
		JNI.setDebug(e);
	}

	private volatile Callback connection; // Callback for sending debug data
	private Map<String, Object> pendingDebugData; // Debug data to send when connection is set
	private final Object pendingLock = new Object(); // Lock for pendingDebugData

	/**
	 * Each ring buffer holds at most 50 entries, so debug data carries only the most recent lines.
	 */
	private final RingBuffer<String> logBuffer = new RingBuffer<>(MAX_LOG_EVENT_ENTRIES);
	private final RingBuffer<String> callTraceBuffer = new RingBuffer<>(MAX_LOG_EVENT_ENTRIES);
	private final RingBuffer<TrackedAction> completedActions = new RingBuffer<>(MAX_LOG_EVENT_ENTRIES);

	/**
	 * Zero means sampled actions are never recorded; see pushAction.
	 */
	private volatile int sampleRate = 0;

	// This list contains a stack of TrackedAction objects that are
	// not yet completed. It uses ThreadLocal to avoid having to synchronize
	// on all running actions, and to avoid mixing up actions
	// from multiple threads.
	private final ThreadLocal<Stack<TrackedAction>> actionStack =
			new ThreadLocal<Stack<TrackedAction>>() {
				@Override
				protected Stack<TrackedAction> initialValue() {
					return createActionStack();
				}

				protected Stack<TrackedAction> createActionStack() {
					return new Stack<>();
				}
			};

	public static void warn(String fmt, Object... args) {
		instance.logWarning(fmt, args);
	}

	/**
	 * Warnings are sent back in debug-data, together with a few recent call-traces and other logs.
	 *
	 * @param fmt String-format-style formatting of message, or just the message itself
	 * @param args Arguments for `String.format`
	 */
	void logWarning(String fmt, Object... args) {
		// If the format fails, the raw format string is logged instead and the format error is
		// reported separately.
		String msg = formatMessage(fmt, args);
		Log.w("Garlador", msg);
		synchronized (logBuffer) {
			logBuffer.add(timestamped(msg));
		}
	}

	public static void warnTransient(@NonNull String fmt, Object... args) {
		instance.logWarningTransient(fmt, args);
	}

	/**
	 * Transient warnings won't be sent back as debug-data. Use this for things that do not signal a bug in Garlador.
	 *
	 * @param fmt String-format-style formatting of message, or just the message itself
	 * @param args Arguments for `String.format`
	 */
	void logWarningTransient(@NonNull String fmt, Object... args) {
		String msg = formatMessage(fmt, args);
		Log.w("Garlador", msg);
	}

	static void setConnection(Callback callback) {
		instance.attachConnection(callback);
	}

	/**
	 * The connection is set before draining, so a report racing with this call goes straight to
	 * the callback rather than into the pending slot. Only the last pending report is kept.
	 */
	void attachConnection(Callback callback) {
		connection = callback;
		synchronized (pendingLock) {
			if (pendingDebugData != null) {
				callback.deliver(pendingDebugData);
				pendingDebugData = null;
			}
		}
	}

	static void setSampleRate(int newRate) {
		instance.storeSampleRate(newRate);
	}

	void storeSampleRate(int newRate) {
		sampleRate = newRate;
	}

	static void setPackageName(String newPackageName) {
		packageName = newPackageName;
	}

	static void flushNative() {
		JNI.setDebugLogger();
	}

	public static void logDebug(String message) {
		instance.logDebugLocked(message);
	}

	void logDebugLocked(String message) {
		if (!isEnabled()) return;

		// The %.4096s precision truncates the message to 4096 characters before it is logged and
		// buffered.
		final String msg = String.format("Thread %s: %.4096s", threadName(), message);
		logToLogcat("Garlador", msg);
		synchronized (logBuffer) {
			logBuffer.add(timestamped(msg));
		}
	}

	public static void debug(String format, Object... args) {
		instance.debugLocked(format, args);
	}

	void debugLocked(String format, Object... args) {
		if (!isEnabled()) return;
		logDebugLocked(formatMessage(format, args));
	}

	/**
	 * With no args the format is returned unformatted, so a literal '%' in a plain message is
	 * safe. On a bad format the error is reported and the unformatted string is returned.
	 */
	private static String formatMessage(String format, Object... args) {
		String msg = format;

		if (args != null && args.length > 0) {
			try {
				msg = String.format(format, args);
			}
			catch (IllegalFormatException e) {
				reportThrowable(e);
			}
		}
		return msg;
	}

	/**
	 * Helper for timing. Use like this:
	 * <p>final long now = System.nanoTime()
	 * ...stuff...
	 * Logger.recordTiming("Time doing foo: ", now)
	 */
	public static void recordTiming(String key, long start) {
		instance.recordTimingDetail(key, start, null);
	}

	void recordTimingDetail(String key, long start, @Nullable String details) {
		if (!enabled) {
			return;
		}

		long nanos = System.nanoTime() - start;
		// Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.50ms.
		double millis = nanos / 1000000d;
		String msg;
		msg = String.format(Locale.ENGLISH, "Thread %s: %s total_time=%.2fms", threadName(), key, millis);
		if (details != null) {
			msg += " " + details;
		}

		logToLogcat("GarladorCanonical", msg);

		synchronized (callTraceBuffer) {
			callTraceBuffer.add(timestamped(msg));
		}
	}

	/**
	 * Log.d throws outside the Android runtime, for example in plain JVM unit tests, so stdout is
	 * used instead.
	 */
	private static void logToLogcat(String tag, String msg) {
		try {
			Log.d(tag, msg);
		}
		catch (RuntimeException e) {
			// Log to stdout if the API call is unsupported, e.g. outside Android.
			System.out.println(msg);
		}
	}

	/**
	 * Returns a stacktrace, including nested exceptions.
	 */
	static String stackTraceToString(Throwable throwable) {
		StringBuilder sb = new StringBuilder(throwable.toString() + "\n");
		for (StackTraceElement el : throwable.getStackTrace()) {
			sb.append("\t at ");
			sb.append(el.toString());
			sb.append("\n");
		}
		// Walks the whole cause chain, appending each cause's frames under a "Caused by:" line.
		while (throwable.getCause() != null) {
			throwable = throwable.getCause();
			sb.append("Caused by: ");
			sb.append(throwable.toString());
			sb.append("\n");
			for (StackTraceElement el : throwable.getStackTrace()) {
				sb.append("\t at ");
				sb.append(el.toString());
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	private static String threadName() {
		return Thread.currentThread().getName();
	}

	/**
	 * Report a caught exception. This wraps the exception so our debug events may link them easily.
	 *
	 * @param format Message prefix (will be formatted)
	 * @param e      The wrapped exception
	 */
	static void logException(@NonNull String format, @NonNull Exception e) {
		// The cause is passed on but the stack trace is copied from e, so the report points at the
		// original throw site while the message carries the caller's context.
		Exception wrapper = new Exception(formatMessage("%s: %s: %s", format, e.getClass().getName(), e.getMessage()), e.getCause());
		wrapper.setStackTrace(e.getStackTrace());
		reportThrowable(wrapper);
	}

	/**
	 * Report a caught throwable. Do not use this for exceptions; wrap them and include additional context through {@link #logException(String, Exception)}.
	 *
	 * @param e Throwable to log
	 */
	static void reportThrowable(Throwable e) {
		instance.handleUncaughtException(e, Thread.currentThread());
	}

	static void reportThrowableInThread(Throwable e, Thread t) {
		instance.handleUncaughtException(e, t);
	}

	/**
	 * Reports a throwable as debug data. If no connection is attached yet, only the latest report
	 * is held and earlier pending ones are overwritten.
	 */
	void handleUncaughtException(Throwable e, Thread t) {
		warn("Caught RuntimeException in thread %s: %s", t.getName(), stackTraceToString(e));

		logErrorDetails(e);

		Map<String, Object> wrapper = new HashMap<>();
		wrapper.put("text", "Uncaught RuntimeException");
		Map<String, Object> debugData = buildDebugData();
		debugData.put("stacktrace", stackTraceToString(e));
		debugData.put("thread", t.getName());
		wrapper.put("data", debugData);

		// The connection is checked under the lock that attachConnection drains under, so a report
		// is either drained there or sees the new connection.
		synchronized (pendingLock) {
			if (connection == null) {
				logDebug("Not configured for connectivity yet, storing debug data for later");
				pendingDebugData = wrapper;
			}
			else {
				connection.deliver(wrapper);
			}
		}

		if (e instanceof WrappedException) {
			// Wrapped exceptions are re-thrown so they still reach their own handler.
			throw (WrappedException)e;
		}
	}

	/**
	 * Attach the throwable's class and message to the current action.
	 *
	 * @param t the caught Throwable
	 */
	static void logUncaught(Throwable t) {
		instance.logErrorDetails(t);
	}

	void logErrorDetails(Throwable e) {
		putActionString("error", e.getClass().getName());
		putActionString("error-message", e.getMessage());
	}

	static void submitDebugData(String text) {
		instance.sendDebugData(text);
	}

	void sendDebugData(String text) {
		if (connection == null) {
			Logger.warn("Not submitting debug data since the SDK hasn't been configured yet, make sure you call Garlador.start() before calling submitDebugData");
			return;
		}
		Map<String, Object> wrapper = new HashMap<>();
		wrapper.put("text", text);
		wrapper.put("data", buildDebugData());
		connection.deliver(wrapper);
	}

	@NonNull
	static List<TrackedAction> takeCompletedActions() {
		return instance.takeCompletedActionsLocked();
	}

	@NonNull
	synchronized List<TrackedAction> takeCompletedActionsLocked() {
		List<TrackedAction> actions = new ArrayList<>(completedActions.size());

		while (completedActions.size() > 0) {
			actions.add(completedActions.remove());
		}
		return actions;
	}

	@Nullable
	static Map<String, Object> getActionsPayload() {
		return instance.buildActionsPayload();
	}

	@Nullable
	Map<String, Object> buildActionsPayload() {
		// Consumes the completed actions, so a second call returns null until more actions finish.
		List<TrackedAction> actions = takeCompletedActions();

		// Don't return data if there are no completed actions
		if (actions.size() == 0) return null;

		Map<String, Object> data = new HashMap<>();
		data.put("context", getDeviceInfo());
		data.put("data", actions);
		return data;
	}

	private static Map<String, Object> getDeviceInfo() {
		return instance.buildDeviceInfo();
	}

	private	Map<String, Object> buildDeviceInfo() {
		Map<String, Object> result = new HashMap<>();
		result.put("hardware", Build.MODEL);
		result.put("os", Build.VERSION.RELEASE);
		result.put("platform", "Android");
		result.put("sdkVersion", "3.3.7");
		return result;
	}

	private Map<String, Object> buildDebugData() {
		Map<String, Object> debugData = buildDeviceInfo();
		synchronized (callTraceBuffer) {
			debugData.put("callTrace", callTraceBuffer.toArray());
		}
		synchronized (logBuffer) {
			debugData.put("logTrace", logBuffer.toArray());
		}
		String currentPackageName = packageName;
		if (currentPackageName != null) {
			debugData.put("package", currentPackageName);
		}
		debugData.put("diskProperties", buildDiskProperties());
		// Heap headroom is max minus currently used memory. For example, max 256 MB with 100 MB
		// used gives 156 MB.
		debugData.put("availableHeapSpace", availableHeapBytes());

		return debugData;
	}

	/**
	 * Reads device-wide free space and capacity, plus bytes used by the SDK's own directories and
	 * by shared-prefs files whose names contain "garlador". SDK usage is omitted until
	 * setAppContext has been called.
	 */
	private static Map<String, Long> buildDiskProperties() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		Map<String, Long> data = new HashMap<>();
		data.put("free", stat.getAvailableBytes());
		data.put("capacity", stat.getTotalBytes());

		if (appContext == null) return data;

		final File dataPath = appContext.getFilesDir();
		final File prefsPath = new File(dataPath.getParentFile(), "shared_prefs");

		long garladorUsage = 0;
		garladorUsage += MiscUtils.sizeOf(new File(dataPath, "Garlador"));
		garladorUsage += MiscUtils.sizeOf(new File(dataPath, "Garlador-Retry"));
		garladorUsage += MiscUtils.sizeOf(new File(dataPath, "Garlador-Upload"));
		// listFiles returns null when the directory is missing or unreadable; in that case prefs
		// usage is simply skipped.
		final File[] prefs = prefsPath.listFiles();
		if (prefs != null) {
			for (File pref : prefs) {
				if (pref.getName().contains("garlador")) {
					garladorUsage += pref.length();
				}
			}
		}
		data.put("garlador", garladorUsage);
		return data;
	}

	private static long availableHeapBytes() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		return rt.maxMemory() - used;
	}

	private static String timestamped(String msg) {
		// Seconds since the epoch with millisecond precision, e.g. 1500000000.123.
		double now = System.currentTimeMillis() / 1000.0;
		return String.format(Locale.ENGLISH,"%.3f %s", now, msg);
	}

	static void setAppContext(Context context) {
		Logger.appContext = context;
	}

	/**
	 * Start a new action. This should be called for all "important" calls in the public API.
	 * The action will be put on a stack to support nested actions (kept in thread-local storage).
	 * More information can be attached to the action by using the `addAction...` methods.
	 * <p>
	 * IMPORTANT: New actions should finish before returning from the method they started.
	 *
	 * @param operation The operation type ("Init" etc.)
	 */
	@AnyThread
	static void startSampledAction(@NonNull String operation) {
		Logger logger = instance;
		logger.pushAction(operation, logger.sampleRate);
	}

	@AnyThread
	static void startAction(@NonNull String operation, int sampleRate) {
		instance.pushAction(operation, sampleRate);
	}

	@AnyThread
	void pushAction(@NonNull String operation, int sampleRate) {
		// A rate of 0 disables sampling. Otherwise about one call in sampleRate is kept, and a
		// rate of 1 keeps every call. A negative rate makes nextInt throw.
		if (sampleRate == 0) return;

		// An unsampled action pushes nothing. The matching endAction can then pop an enclosing
		// sampled action early, or do nothing on an empty stack.
		if (random.nextInt(sampleRate) != 0) return;

		TrackedAction action = new TrackedAction(operation);
		Stack<TrackedAction> actionStack = this.actionStack.get();
		// Beyond 8 open actions the stack is assumed to be leaking from unmatched starts. It is
		// reported and cleared, and the new action, marked "overflow", starts a fresh stack.
		if (actionStack.size() >= MAX_ACTION_NESTING) {
			action.properties.put("instrumentation-error", "overflow");
			reportThrowable(new StackOverflowError("Instrumenting action caused overflow: " + operation));
			actionStack.removeAllElements();
		}
		actionStack.push(action);

		// The date and rate are attached after the push so they land on this new action, the top
		// of the stack.
		putActionString("date", MiscUtils.formatDate(new Date(HawkAuthenticator.getServerTimeMillis())));
		putActionInt("instrumentationRate", sampleRate);
	}

	/**
	 * End the current action.
	 * This must be called once for each previous call to startAction(), even if
	 * we don't actually end up reporting it. This is used by the action-stack to function.
	 */
	@AnyThread
	@Nullable
	static void endAction() {
		instance.popAction();
	}

	@AnyThread
	@Nullable
	TrackedAction popAction() {
		Stack<TrackedAction> actionStack = this.actionStack.get();
		// An end without a matching start is ignored.
		if (actionStack.size() == 0) {
			return null;
		}
		final TrackedAction action = actionStack.pop();
		action.finish();
		if (isEnabled()) {
			recordTimingDetail(action.name, action.startTime, action.toString());
		}
		// Synchronizing on this pairs with takeCompletedActionsLocked. Once 50 completed actions
		// are buffered, further adds go to the ring buffer's overflow handling.
		synchronized (this) {
			completedActions.add(action);
		}
		return action;
	}

	@AnyThread
	static void recordQueueWait(long start) {
		long nanos = System.nanoTime() - start;
		float millis = nanos / 1000000f;
		addActionDouble("queueWaitMs", millis);
	}

	@AnyThread
	static void addActionString(@NonNull String k, String v) {
		instance.putActionString(k, v);
	}

	@AnyThread
	static void addActionInt(@NonNull String k, int v) {
		instance.putActionInt(k, v);
	}

	@AnyThread
	static void addActionDouble(@NonNull String k, double v) {
		instance.putActionDouble(k, v);
	}

	@AnyThread
	static void addActionBoolean(@NonNull String k, boolean v) {
		instance.putActionBoolean(k, v);
	}

	/**
	 * Properties always go to the innermost open action on the calling thread, and are dropped
	 * when none is open.
	 */
	@AnyThread
	void putActionString(@NonNull String k, String v) {
		final Stack<TrackedAction> actionStack = this.actionStack.get();
		if (actionStack.size() == 0) {
			// Silently return if no action started.
			return;
		}
		actionStack.peek().properties.put(k, v);
	}

	@AnyThread
	void putActionInt(@NonNull String k, int v) {
		final Stack<TrackedAction> actionStack = this.actionStack.get();
		if (actionStack.size() == 0) {
			// Silently return if no action started.
			return;
		}
		actionStack.peek().properties.put(k, v);
	}

	@AnyThread
	void putActionDouble(@NonNull String k, double v) {
		final Stack<TrackedAction> actionStack = this.actionStack.get();
		if (actionStack.size() == 0) {
			// Silently return if no action started.
			return;
		}
		actionStack.peek().properties.put(k, v);
	}

	@AnyThread
	void putActionBoolean(@NonNull String k, boolean v) {
		final Stack<TrackedAction> actionStack = this.actionStack.get();
		if (actionStack.size() == 0) {
			// Silently return if no action started.
			return;
		}
		actionStack.peek().properties.put(k, v);
	}
}
