// The start: Robolectric stands in for the phone. It boots the app with the phone's storage at
// a given folder, starts the stand-in servers, opens the launcher activity (or the activity that
// takes a VIEW intent, as another app opening media would), then reads commands from standard
// input and prints the window on top after each. Tests drive the app through the same methods.
// It plays the part of the phone's activity manager: it launches the activities the app starts,
// hands results back and resumes the one below when the top one finishes.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Phone {
	/** The stand-in bitrate: the phone's decoders take a media source to last its size at this rate. */
	public static final int BYTES_PER_SECOND = 1000;

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Screen caller;
		int requestCode;
		boolean resumed;
		boolean stopped;
	}

	private final ArrayList<Screen> mStack = new ArrayList<Screen>();
	private final ArrayList<Intent> mOutside = new ArrayList<Intent>();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private V5List mV5List = null;
	private Menu mOpenMenu = null;
	private boolean mClosed = false;

	/** Usage: java phone.Phone, with -Dphone.storage=DIR, -Dphone.open=PATH_OR_URL, -Dphone.extras=K=V;K=V */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Phone.class, "session"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		String storage = System.getProperty("phone.storage", "");
		Phone phone = start(storage.isEmpty() ? null : new File(storage),
				viewIntent(System.getProperty("phone.open", ""), System.getProperty("phone.extras", "")));
		System.out.println(phone.show());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			if (line.equals("quit")) {
				break;
			}
			try {
				String out = phone.command(line);
				System.out.println(out != null ? out : phone.show());
			} catch (Exception e) {
				System.out.println("! " + e);
			}
		}
	}

	/** The VIEW intent another app sends to open a file path or a stream URL, or null. */
	public static Intent viewIntent(String target, String extras) {
		if (target == null || target.isEmpty()) {
			return null;
		}
		Uri uri = target.startsWith("/") ? Uri.fromFile(new File(target)) : Uri.parse(target);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		for (String pair : extras.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String key = pair.substring(0, eq);
				String value = pair.substring(eq + 1);
				if (value.matches("-?\\d+")) {
					intent.putExtra(key, Integer.parseInt(value));
				} else {
					intent.putExtra(key, value);
				}
			}
		}
		return intent;
	}

	/** Boots the app: storage, servers, the phone's decoder, then the launcher or VIEW activity. */
	public static Phone start(File storage, Intent view) throws Exception {
		if (storage != null) {
			storage.mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage.getAbsolutePath()));
		}
		StubServer.start();
		// The phone keeps the app's log in the file $PHONE_LOG, which the logcat stand-in prints.
		if (ShadowLog.stream == null && System.getenv("PHONE_LOG") != null) {
			ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("PHONE_LOG")), true);
		}
		// One wall clock for the app, as on a phone: Robolectric's starts at 1970, the JVM's is real.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowMediaPlayer.setMediaInfoProvider(Phone::decoder);
		if (sProcessStarted) {
			newProcess();
		}
		sProcessStarted = true;
		Phone phone = new Phone();
		Intent intent = view != null ? view
				: phone.mApp.getPackageManager().getLaunchIntentForPackage(phone.mApp.getPackageName());
		phone.launch(intent, -1);
		phone.settle();
		return phone;
	}

	private static boolean sProcessStarted = false;

	/**
	 * Each start is a new process of the app, as on a phone: the app's singletons begin anew
	 * (within one JVM, Robolectric keeps the app's static fields from start to start).
	 */
	private static void newProcess() throws Exception {
		String pkg = "com.gartevel.player.";
		for (String cls : new String[] { "AndroidMediaPlayer", "DaroonMediaPlayer", "DecodeModeManager",
				"StreamCategoryList", "V5ListMediaPlayer" }) {
			reset(pkg + cls, "instance", null);
		}
		reset(pkg + "MyNetworkStreamActivity", "groups", null);
		reset(pkg + "MyNetworkStreamActivity", "children", null);
		Application app = RuntimeEnvironment.getApplication();
		reset(pkg + "HomeActivity", "mAppContext", app);
		reset(pkg + "GuideDataManager", "mGuideCache", new HashMap<Object, Object>());
		// The database first: the providers take it when they are made.
		reset(pkg + "DatabaseAdapter$DatabaseAdapterHolder", "instance", ReflectionHelpers.callConstructor(
				Class.forName(pkg + "DatabaseAdapter"), ReflectionHelpers.ClassParameter.from(Context.class, app)));
		reset(pkg + "DataProviderManager$DataProviderManagerHolder", "instance",
				ReflectionHelpers.callConstructor(Class.forName(pkg + "DataProviderManager")));
		reset(pkg + "MediaPlayerManager$MediaPlpayManagerHolder", "instance",
				ReflectionHelpers.callConstructor(Class.forName(pkg + "MediaPlayerManager")));
	}

	/** Sets a static field of a class the last process used; a class not used yet starts anew anyway. */
	private static void reset(String className, String field, Object value) throws Exception {
		Class<?> cls = Class.forName(className, false, Phone.class.getClassLoader());
		java.lang.reflect.Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		if (!(Boolean) unsafe.getClass().getMethod("shouldBeInitialized", Class.class).invoke(unsafe, cls)) {
			ReflectionHelpers.setStaticField(cls, field, value);
		}
	}

	/** Another app opens a file path or stream URL (extras as K=V;K=V), or the launcher icon is tapped. */
	public void open(Intent intent) throws Exception {
		if (intent == null && !mClosed) {
			// The launcher icon brings the running app to the front as it was.
			return;
		}
		if (mClosed) {
			// The app ends its process when its last screen closes (HomeActivity.onDestroy).
			newProcess();
		}
		mClosed = false;
		launch(intent != null ? intent
				: mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()), -1);
		settle();
	}

	/** Taps through the first start's prompts: what's new, then the codec package download. */
	public Phone installCodec() throws Exception {
		if (show().contains("CheckUpdateLogDialog")) {
			tap("android:button2");
		}
		tap("Download");
		if (!waitForText("home_btn_local_file", 10)) {
			throw new IllegalStateException("the codec package did not install:\n" + show());
		}
		return this;
	}

	/** Containers the phone's own decoder does not read (Android's media formats lack them). */
	private static final List<String> UNSUPPORTED = Arrays.asList("amv", "asf", "avi", "f4v", "flv", "hlv",
			"m2ts", "mpeg", "mpg", "rm", "rmvb", "vob", "wmv", "ape", "tta", "wma");

	/**
	 * The phone's own decoder behind android.media.MediaPlayer: a source lasts mediaLength, and
	 * one that is not audio reports a video size once it plays.
	 */
	public static ShadowMediaPlayer.MediaInfo decoder(DataSource source) {
		String path = ReflectionHelpers.getField(source, "dataSource");
		long length = mediaLength(path);
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if (length < 0 || UNSUPPORTED.contains(extension)) {
			return null;
		}
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) length, 0);
		if (length == 0) {
			// A live stream has no end: it plays until it is stopped (the shadow completes a
			// source once no event lies ahead, so one waits at the far end).
			info.events.clear();
			info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		}
		if (!ShadowDaroonMediaPlayer.isAudio(path)) {
			info.scheduleEventAtOffset(1, (player, shadow) -> {
				ReflectionHelpers.setField(shadow, "videoWidth", ShadowDaroonMediaPlayer.VIDEO_WIDTH);
				ReflectionHelpers.setField(shadow, "videoHeight", ShadowDaroonMediaPlayer.VIDEO_HEIGHT);
				MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
				if (listener != null) {
					listener.onVideoSizeChanged(player, ShadowDaroonMediaPlayer.VIDEO_WIDTH, ShadowDaroonMediaPlayer.VIDEO_HEIGHT);
				}
			});
		}
		return info;
	}

	/**
	 * How long a media source lasts, in ms: a file's (or a DVD folder's) size, or an http
	 * source's Content-Length, at BYTES_PER_SECOND; 0 for a live stream, which has no length; -1
	 * for a source that cannot be opened. A player's re-streamed output lasts as its source.
	 */
	public static long mediaLength(String source) {
		try {
			if (source.startsWith("http://")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
				try {
					if (connection.getResponseCode() != 200) {
						return -1;
					}
					long size = connection.getContentLengthLong();
					return size < 0 ? 0 : size * 1000 / BYTES_PER_SECOND;
				} finally {
					connection.disconnect();
				}
			}
			Long out = ShadowDaroonMediaPlayer.streamedOut(source);
			if (out != null) {
				return out;
			}
			File file = new File(source.startsWith("file://") ? source.substring(7) : source);
			if (!source.contains("://") && file.exists()) {
				return size(file) * 1000 / BYTES_PER_SECOND;
			}
		} catch (IOException e) {
		}
		return -1;
	}

	private static long size(File file) {
		long size = file.length();
		File[] children = file.listFiles();
		if (children != null) {
			size = 0;
			for (File child : children) {
				size += size(child);
			}
		}
		return size;
	}

	// ---------------------------------------------------------------- activity manager

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activity;
	}

	public boolean isClosed() {
		return mClosed;
	}

	/** The intents the app sent to other apps (a send chooser, a market link, ...). */
	public List<Intent> outside() {
		return mOutside;
	}

	private void launch(Intent intent, int requestCode) throws Exception {
		String pkg = mApp.getPackageName();
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
			if (info != null && pkg.equals(info.activityInfo.packageName)) {
				component = new ComponentName(pkg, info.activityInfo.name);
			}
		}
		if (component == null || !pkg.equals(component.getPackageName())) {
			System.out.println("-> outside the app: " + describe(intent));
			mOutside.add(intent);
			return;
		}
		intent.setComponent(component);
		ActivityInfo info = mApp.getPackageManager().getActivityInfo(component, 0);
		if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
			for (Screen screen : new ArrayList<Screen>(mStack)) {
				if (screen.activity.getClass().getName().equals(component.getClassName())) {
					while (top() != screen.activity) {
						close(mStack.get(mStack.size() - 1));
					}
					screen.controller.pause();
					screen.controller.newIntent(intent);
					screen.controller.resume();
					return;
				}
			}
		}
		Screen top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if (top != null && top.activity.getClass().getName().equals(component.getClassName())
				&& (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
						|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
			top.controller.pause();
			top.controller.newIntent(intent);
			top.controller.resume();
			return;
		}
		if (top != null && top.resumed) {
			top.controller.pause();
			top.resumed = false;
		}
		Screen screen = new Screen();
		screen.caller = top;
		screen.requestCode = requestCode;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		screen.controller = Robolectric.buildActivity(cls, intent);
		screen.activity = screen.controller.get();
		mStack.add(screen);
		screen.controller.setup();
		screen.resumed = true;
		// A floating (dialog) window leaves the screen below it in sight: it is only paused.
		if (top != null && !top.activity.isFinishing() && !screen.activity.getWindow().isFloating()) {
			top.controller.stop();
			top.stopped = true;
		}
	}

	private void close(Screen screen) {
		boolean wasTop = top() == screen.activity;
		mStack.remove(screen);
		if (screen.resumed) {
			screen.controller.pause();
		}
		if (!screen.stopped) {
			screen.controller.stop();
		}
		screen.controller.destroy();
		Screen below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if (wasTop && below != null && !below.activity.isFinishing() && below.stopped) {
			below.controller.restart();
			below.stopped = false;
		}
		if (screen.requestCode >= 0 && screen.caller != null && mStack.contains(screen.caller)) {
			ShadowActivity finished = shadowOf(screen.activity);
			shadowOf(screen.caller.activity).callOnActivityResult(screen.requestCode,
					finished.getResultCode(), finished.getResultIntent());
		}
		if (wasTop && below != null && !below.activity.isFinishing()) {
			below.controller.resume();
			below.resumed = true;
		}
		if (mStack.isEmpty()) {
			mClosed = true;
		}
	}

	// The surfaces the phone has made for shown SurfaceViews of the screen on top.
	private final ArrayList<SurfaceView> mSurfaces = new ArrayList<SurfaceView>();

	private static void collectSurfaces(View v, List<SurfaceView> out) {
		if (v instanceof SurfaceView) {
			out.add((SurfaceView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectSurfaces(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** What the window system does: a shown SurfaceView of a screen in sight gets a surface, a hidden one loses it. */
	private void updateSurfaces() {
		List<SurfaceView> shown = new ArrayList<SurfaceView>();
		for (int i = mStack.size() - 1; i >= 0 && !mStack.get(i).stopped; i--) {
			collectSurfaces(mStack.get(i).activity.getWindow().getDecorView(), shown);
		}
		for (SurfaceView view : new ArrayList<SurfaceView>(mSurfaces)) {
			if (!shown.contains(view) || !view.isShown()) {
				mSurfaces.remove(view);
				SurfaceHolder holder = view.getHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
					callback.surfaceDestroyed(holder);
				}
			}
		}
		for (SurfaceView view : shown) {
			if (view.isShown() && !mSurfaces.contains(view)) {
				mSurfaces.add(view);
				SurfaceHolder holder = view.getHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
				}
			}
		}
	}

	/** Runs what is due on the main looper and carries out starts and finishes until all is still. */
	public void settle() throws Exception {
		for (int round = 0; round < 100; round++) {
			ShadowLooper.idleMainLooper();
			updateSurfaces();
			Activity top = top();
			ShadowActivity.IntentForResult started = top == null ? null
					: shadowOf(top).getNextStartedActivityForResult();
			if (started != null) {
				launch(started.intent, started.requestCode);
				continue;
			}
			Screen finishing = null;
			for (Screen screen : mStack) {
				if (screen.activity.isFinishing()) {
					finishing = screen;
				}
			}
			if (finishing == null) {
				return;
			}
			close(finishing);
		}
	}

	/** Lets time pass: the main looper's clock runs, and the app's own threads get real time. */
	public void waitFor(double seconds) throws Exception {
		long steps = Math.max(1, Math.round(seconds * 10));
		for (long i = 0; i < steps && !mClosed; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			settle();
		}
	}

	/** Waits, in steps of a tenth of a second, until the window on top shows the text. */
	public boolean waitForText(String text, double maxSeconds) throws Exception {
		for (int i = 0; i < maxSeconds * 10; i++) {
			if (show().contains(text)) {
				return true;
			}
			waitFor(0.1);
		}
		return show().contains(text);
	}

	// ---------------------------------------------------------------- windows

	private static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/** The popup on top, if one shows. */
	public PopupWindow popup() {
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	/** The dialog on top, if one shows over a live activity. */
	public Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			Activity owner = activityOf(dialog.getContext());
			if (dialog.isShowing() && (owner == null || mStack.isEmpty() || !owner.isDestroyed())) {
				return dialog;
			}
		}
		return null;
	}

	/** The root view of the window on top. */
	public View window() {
		PopupWindow popup = popup();
		if (popup != null) {
			return popup.getContentView();
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			return dialog.getWindow().getDecorView();
		}
		return top() == null ? null : top().getWindow().getDecorView();
	}

	private String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0) {
			return null;
		}
		try {
			String pkg = v.getResources().getResourcePackageName(v.getId());
			String name = v.getResources().getResourceEntryName(v.getId());
			return pkg.equals("android") ? "android:" + name : name;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean shown(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** The text of a row: each shown text in it, joined. */
	private String rowText(View row) {
		StringBuilder sb = new StringBuilder();
		collectText(row, sb);
		return sb.toString();
	}

	private void collectText(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		}
		if (v instanceof Checkable) {
			sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]").append(v.isEnabled() ? "" : " [disabled]");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectText(g.getChildAt(i), sb);
			}
		}
	}

	private View rowView(AdapterView<?> list, int position) {
		int first = list.getFirstVisiblePosition();
		if (position >= first && position - first < list.getChildCount()) {
			return list.getChildAt(position - first);
		}
		return list.getAdapter().getView(position, null, list);
	}

	/** What the window on top shows: title, each shown view with an id or text, list rows. */
	public String show() {
		StringBuilder sb = new StringBuilder();
		if (mClosed) {
			return "(the app is closed)\n" + (ShadowToast.shownToastCount() > 0 ? "  toast \"" + ShadowToast.getTextOfLatestToast() + "\"\n" : "");
		}
		PopupWindow popup = popup();
		Dialog dialog = dialog();
		if (popup != null) {
			sb.append("== popup over ").append(top().getClass().getSimpleName()).append('\n');
		} else if (dialog != null) {
			sb.append("== dialog ").append(dialog.getClass().getSimpleName()).append('\n');
		} else if (top() != null) {
			sb.append("== ").append(top().getClass().getSimpleName()).append(" \"").append(top().getTitle()).append("\"\n");
		}
		View root = window();
		if (root != null) {
			describe(root, sb);
		}
		if (ShadowToast.shownToastCount() > 0) {
			sb.append("  toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
		}
		return sb.toString();
	}

	private void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(v);
		boolean app = id != null && !id.startsWith("android:");
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter adapter = list.getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			if (v instanceof AbsSpinner) {
				sb.append("  ").append(id).append(' ').append(v.getClass().getSimpleName()).append(" \"")
						.append(list.getSelectedView() == null ? "" : rowText(list.getSelectedView()))
						.append("\" (").append(count).append(" choices)\n");
				return;
			}
			sb.append("  ").append(id).append(' ').append(v.getClass().getSimpleName()).append(" (").append(count).append(" rows)\n");
			for (int i = 0; i < count && i < 60; i++) {
				View row = rowView(list, i);
				String flags = row.isEnabled() && (!(adapter instanceof android.widget.ListAdapter) || ((android.widget.ListAdapter) adapter).isEnabled(i)) ? "" : " [disabled]";
				if (list instanceof ListView && ((ListView) list).getChoiceMode() != ListView.CHOICE_MODE_NONE) {
					flags += ((ListView) list).isItemChecked(i) ? " [x]" : " [ ]";
				}
				sb.append("    ").append(id).append(':').append(i).append("  ").append(rowText(row)).append(flags).append('\n');
			}
			return;
		}
		if (v instanceof WebView) {
			sb.append("  ").append(id == null ? "-" : id).append(" WebView \"").append(page((WebView) v)).append("\"\n");
			return;
		}
		boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
		if (app || text || (id != null && v instanceof Checkable)) {
			sb.append("  ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
			if (v instanceof TextView) {
				sb.append(" \"").append(((TextView) v).getText()).append('"');
			} else if (v.getContentDescription() != null) {
				sb.append(" (").append(v.getContentDescription()).append(')');
			}
			if (v instanceof SeekBar) {
				sb.append(' ').append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax());
			}
			if (!v.isEnabled()) {
				sb.append(" [disabled]");
			}
			if (v instanceof Checkable) {
				sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
			}
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), sb);
			}
		}
		if (v instanceof TabHost) {
			TabHost host = tabHost((TabHost) v);
			List<TabHost.TabSpec> specs = tabs(host);
			for (int i = 0; i < specs.size(); i++) {
				sb.append("  tab:").append(i).append(" \"").append(tabLabel(specs.get(i))).append('"')
						.append(i == host.getCurrentTab() ? " [x]" : " [ ]").append('\n');
			}
			if (!specs.isEmpty()) {
				describe(tabContent(specs.get(host.getCurrentTab())), sb);
			}
		}
	}

	// Robolectric's TabHost keeps the tabs as specs and runs no tab activity: the phone runs the
	// shown tab's activity itself.
	private final Map<TabHost.TabSpec, Activity> mTabActivities = new HashMap<TabHost.TabSpec, Activity>();

	/** The TabHost that holds the tabs: Robolectric gives a TabActivity one apart from its layout's. */
	private TabHost tabHost(TabHost shown) {
		return top() instanceof TabActivity ? ((TabActivity) top()).getTabHost() : shown;
	}

	private static List<TabHost.TabSpec> tabs(TabHost host) {
		return ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
	}

	private String tabLabel(TabHost.TabSpec spec) {
		View indicator = shadowOf(spec).getIndicatorAsView();
		return indicator != null ? rowText(indicator) : shadowOf(spec).getIndicatorLabel();
	}

	private View tabContent(TabHost.TabSpec spec) {
		Intent intent = shadowOf(spec).getContentAsIntent();
		if (intent == null) {
			return shadowOf(spec).getContentView();
		}
		Activity activity = mTabActivities.get(spec);
		if (activity == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				activity = Robolectric.buildActivity(cls, intent).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			mTabActivities.put(spec, activity);
		}
		return activity.getWindow().getDecorView();
	}

	/**
	 * The text of the page a web view shows, without its markup. loadData's page is a data: URL,
	 * where a '#' starts the fragment, so the page ends there.
	 */
	private static String page(WebView web) {
		ShadowWebView shadow = shadowOf(web);
		String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
				: shadow.getLastLoadData() != null ? shadow.getLastLoadData().data.replaceFirst("(?s)#.*", "")
				: shadow.getLastLoadedUrl();
		return html == null ? "" : html.replaceAll("(?s)<style.*?</style>", " ").replaceAll("<[^>]*>", " ")
				.replaceAll("\\s+", " ").trim();
	}

	private static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder(intent.toString());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				sb.append("\n   ").append(key).append(" = ")
						.append(value instanceof Intent ? describe((Intent) value) : String.valueOf(value));
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- finding views

	private View find(View v, String what) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		String id = idName(v);
		if (what.equals(id) || ("android:" + what).equals(id)) {
			return v;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(what)
				|| v.getContentDescription() != null && v.getContentDescription().toString().equalsIgnoreCase(what)) {
			return v;
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View found = find(g.getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		if (v instanceof AdapterView) {
			// A button inside a shown row (a row's own texts are taken as the row: see row()).
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), what);
				if (found != null && found.isClickable() && !(found instanceof TextView && !(found instanceof android.widget.Button))) {
					return found;
				}
			}
		}
		if (v instanceof TabHost && !tabs(tabHost((TabHost) v)).isEmpty()) {
			TabHost host = tabHost((TabHost) v);
			return find(tabContent(tabs(host).get(host.getCurrentTab())), what);
		}
		return null;
	}

	/** Shows the tab with the given label, if a shown TabHost has one. */
	private boolean tapTab(View v, String label) {
		if (v instanceof TabHost) {
			List<TabHost.TabSpec> specs = tabs(tabHost((TabHost) v));
			for (int i = 0; i < specs.size(); i++) {
				if (tabLabel(specs.get(i)).equalsIgnoreCase(label)) {
					tabHost((TabHost) v).setCurrentTab(i);
					return true;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tapTab(((ViewGroup) v).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The shown view named by its id name or its text. */
	public View view(String what) {
		View found = find(window(), what);
		if (found == null) {
			throw new IllegalArgumentException("nothing shown is called " + what);
		}
		return found;
	}

	/** Finds a list row named LISTID:N, or a row whose text contains the given text. */
	private Object[] row(String what) {
		View root = window();
		int colon = what.lastIndexOf(':');
		if (colon > 0 && what.substring(colon + 1).matches("\\d+")) {
			View list = find(root, what.substring(0, colon));
			if (list instanceof AdapterView) {
				return new Object[] { list, Integer.parseInt(what.substring(colon + 1)) };
			}
		}
		return rowByText(root, what);
	}

	private Object[] rowByText(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AdapterView && !(v instanceof AbsSpinner)) {
			AdapterView<?> list = (AdapterView<?>) v;
			int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
			for (int i = 0; i < count; i++) {
				if (rowText(rowView(list, i)).toLowerCase().contains(text.toLowerCase())) {
					return new Object[] { list, i };
				}
			}
			return null;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				Object[] found = rowByText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- commands

	public void tap(String what) throws Exception {
		if (tapTab(window(), what)) {
			settle();
			return;
		}
		View v = find(window(), what);
		if (v == null || v instanceof AdapterView) {
			Object[] row = row(what);
			if (row == null) {
				throw new IllegalArgumentException("nothing shown is called " + what);
			}
			AdapterView<?> list = (AdapterView<?>) row[0];
			int position = (Integer) row[1];
			if (list instanceof AbsSpinner) {
				list.setSelection(position);
			} else {
				list.performItemClick(rowView(list, position), position, list.getAdapter().getItemId(position));
			}
		} else if (!v.isEnabled()) {
			throw new IllegalStateException(what + " is disabled: the tap does nothing");
		} else {
			while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
				v = (View) v.getParent();
			}
			v.performClick();
		}
		settle();
	}

	public void longTap(String what) throws Exception {
		Object[] row = row(what);
		if (row != null) {
			AdapterView<?> list = (AdapterView<?>) row[0];
			int position = (Integer) row[1];
			// As the list does on a long press: its item listener, then the context menu.
			ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "performLongPress",
					ReflectionHelpers.ClassParameter.from(View.class, rowView(list, position)),
					ReflectionHelpers.ClassParameter.from(int.class, position),
					ReflectionHelpers.ClassParameter.from(long.class, list.getAdapter().getItemId(position)));
		} else {
			view(what).performLongClick();
		}
		settle();
	}

	/** Drags list row LISTID:N by its handle (its first view, at the left) onto row M. */
	public void drag(String what, int to) throws Exception {
		Object[] row = row(what);
		AdapterView<?> list = (AdapterView<?>) row[0];
		int first = list.getFirstVisiblePosition();
		View from = list.getChildAt((Integer) row[1] - first);
		View handle = from instanceof ViewGroup ? ((ViewGroup) from).getChildAt(0) : from;
		View target = list.getChildAt(to - first);
		float x = from.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
		float y1 = from.getTop() + from.getHeight() / 2f;
		float y2 = target.getTop() + target.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y2, 0));
		settle();
	}

	public void type(String id, String text) throws Exception {
		((EditText) view(id)).setText(text);
		settle();
	}

	/** The options menu of the screen on top, as the app builds it. */
	public Menu menu() {
		Activity activity = top();
		@SuppressWarnings("unchecked")
		Class<Menu> builder = (Class<Menu>) ReflectionHelpers.loadClass(activity.getClassLoader(),
				"com.android.internal.view.menu.MenuBuilder");
		Menu menu = ReflectionHelpers.callConstructor(builder, ReflectionHelpers.ClassParameter.from(Context.class, activity));
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static String listMenu(Menu menu) {
		StringBuilder sb = new StringBuilder("== menu\n");
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				sb.append("  ").append(item.getTitle()).append(item.isEnabled() ? "" : " [disabled]")
						.append(item.hasSubMenu() ? " ..." : "").append('\n');
			}
		}
		return sb.toString();
	}

	/** Picks an options menu item (also one in a submenu) by id name or title; a submenu is listed for the next pick. */
	public String menu(String what) throws Exception {
		Menu menu = mOpenMenu != null ? mOpenMenu : menu();
		mOpenMenu = null;
		MenuItem item = findItem(menu, what);
		if (item == null) {
			throw new IllegalArgumentException("no menu item " + what);
		}
		top().onOptionsItemSelected(item);
		if (item.hasSubMenu()) {
			mOpenMenu = item.getSubMenu();
			return listMenu(mOpenMenu);
		}
		settle();
		return null;
	}

	private MenuItem findItem(Menu menu, String what) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String id = null;
			try {
				id = mApp.getResources().getResourceEntryName(item.getItemId());
			} catch (Exception e) {
			}
			if (what.equals(id) || what.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
				return item;
			}
			MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), what) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	public String key(String name) throws Exception {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		if (code == KeyEvent.KEYCODE_MENU) {
			return listMenu(menu());
		}
		PopupWindow popup = popup();
		Dialog dialog = dialog();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		if (popup != null && code == KeyEvent.KEYCODE_BACK) {
			popup.dismiss();
		} else if (code == KeyEvent.KEYCODE_SEARCH && dialog == null) {
			search(null);
		} else {
			Window.Callback target = dialog != null ? dialog : top();
			target.dispatchKeyEvent(down);
			// As the window's key dispatcher does: the up is a tracked one when the down asked for it.
			// (Robolectric's window hands a tracked back key to its back dispatcher, so it goes to
			// onKeyUp straight.)
			boolean tracked = (down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0;
			KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0,
					KeyCharacterMap.VIRTUAL_KEYBOARD, 0, tracked ? KeyEvent.FLAG_TRACKING : 0);
			if (tracked) {
				((KeyEvent.Callback) target).onKeyUp(code, up);
			} else {
				target.dispatchKeyEvent(up);
			}
		}
		settle();
		return null;
	}

	private ActivityInfo searchable() throws Exception {
		PackageManager pm = mApp.getPackageManager();
		ActivityInfo here = pm.getActivityInfo(top().getComponentName(), PackageManager.GET_META_DATA);
		if (here.metaData != null && here.metaData.containsKey("android.app.searchable")) {
			return here;
		}
		String target = here.metaData == null ? null : here.metaData.getString("android.app.default_searchable");
		if (target == null) {
			Bundle app = pm.getApplicationInfo(mApp.getPackageName(), PackageManager.GET_META_DATA).metaData;
			target = app == null ? null : app.getString("android.app.default_searchable");
		}
		if (target == null) {
			return null;
		}
		String cls = target.startsWith(".") ? mApp.getPackageName() + target : target;
		return pm.getActivityInfo(new ComponentName(mApp.getPackageName(), cls), PackageManager.GET_META_DATA);
	}

	/** What the phone's search box does: the SEARCH intent to the screen's searchable activity. */
	public String search(String query) throws Exception {
		if (!top().onSearchRequested()) {
			return "search is off on this screen";
		}
		ActivityInfo info = searchable();
		if (info == null) {
			return "this screen has no searchable activity";
		}
		if (query == null) {
			return "search box open for " + info.name;
		}
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClassName(mApp.getPackageName(), info.name);
		intent.putExtra(SearchManager.QUERY, query);
		launch(intent, -1);
		settle();
		return null;
	}

	/** The rows the screen's suggestion provider gives for the text. */
	public List<String> suggest(String query) throws Exception {
		ActivityInfo info = searchable();
		XmlResourceParser xml = mApp.getResources().getXml(info.metaData.getInt("android.app.searchable"));
		String authority = null;
		for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
			if (event == XmlResourceParser.START_TAG && xml.getName().equals("searchable")) {
				authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
			}
		}
		Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		List<String> rows = new ArrayList<String>();
		Cursor cursor = mApp.getContentResolver().query(uri, null, " ?", new String[] { query }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
			cursor.close();
		}
		return rows;
	}

	public void shot(String file) throws Exception {
		View root = window();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(360 * 2, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(640 * 2, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Carries out one typed command; returns what to print instead of the window, or null. */
	public String command(String line) throws Exception {
		String[] parts = line.split("\\s+", 3);
		String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
		switch (parts[0]) {
		case "show":
			return null;
		case "tap":
			tap(rest);
			return null;
		case "long":
			longTap(rest);
			return null;
		case "drag":
			drag(parts[1], Integer.parseInt(parts[2]));
			return null;
		case "type":
			type(parts[1], parts.length > 2 ? parts[2] : "");
			return null;
		case "menu":
			return menu(rest);
		case "key":
			return key(rest);
		case "search":
			return search(rest);
		case "suggest":
			return "== suggestions\n  " + String.join("\n  ", suggest(rest));
		case "open":
			open(parts.length > 1 ? viewIntent(parts[1], parts.length > 2 ? parts[2] : "") : null);
			return null;
		case "v5list":
			// one V5List app: the new programme's receiver takes the place of the last one
			if (mV5List != null) {
				mApp.unregisterReceiver(mV5List);
			}
			mV5List = new V5List("V5List", rest.split("\\s+"));
			mV5List.play(this, mApp);
			return null;
		case "wait":
			waitFor(Double.parseDouble(rest));
			return null;
		case "shot":
			shot(rest);
			return "saved " + rest;
		default:
			return "commands: show, tap X, long X, drag LISTID:N M, type ID TEXT, menu ITEM, key NAME, search TEXT, suggest TEXT, wait SECONDS, shot FILE.png, open [PATH_OR_URL [K=V;...]], v5list URL..., quit";
		}
	}
}
