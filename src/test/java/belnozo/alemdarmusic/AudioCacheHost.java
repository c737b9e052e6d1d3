package belnozo.alemdarmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start. Robolectric stands in for the device, and this class does the host's part: it creates
 * and binds AudioCacheService, sends it the intents named in -Dintents (ACTION or ACTION=value,
 * comma separated), builds each helper service it starts and hands it the intent, runs AsyncTasks
 * and the main looper through, and at the end destroys the service and runs the save that starts.
 * Then it prints every broadcast the service sent. A plain `mvn test` does not run it; the tests
 * use it as their host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
	
	final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService tasks = new PausedExecutorService();
	/** Helper services by class name, with the start id last handed to each. */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<String, Integer> lastStartId = new HashMap<>();
	private int startId;
	
	ServiceController<AudioCacheService> create() {
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return Robolectric.buildService(AudioCacheService.class).create();
	}
	
	void send(AudioCacheService service, Intent intent) {
		service.onStartCommand(intent, 0, ++startId);
		settle();
	}
	
	/** Runs the started services, AsyncTasks and the main looper until all are done. */
	void settle() {
		runUntil(() -> false);
	}
	
	void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && step()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("helper services still running");
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
	
	/** One round of the host's work: false when nothing was left to run. */
	private boolean step() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean busy = tasks.runAll() > 0;
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
			deliver(next);
		}
		Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
			ShadowService shadow = shadowOf(entry.getValue().get());
			// As on Android, stopSelf(id) stops the service only when id is the last start's.
			if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId.get(entry.getKey())) {
				entry.getValue().destroy();
				it.remove();
			}
			busy = true;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return busy;
	}
	
	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			}
			catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, controller);
		}
		lastStartId.put(name, ++startId);
		controller.get().onStartCommand(intent, 0, startId);
	}
	
	/** The broadcasts AudioCacheService sent, in order; a name picks one kind. */
	List<Intent> broadcasts(String name) {
		List<Intent> result = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith("belnozo.alemdarmusic.AudioCache.broadcast." + name)) result.add(intent);
		}
		return result;
	}
	
	@Test
	public void run() {
		ServiceController<AudioCacheService> controller = create();
		ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = binder.getService();
		for (String named : System.getProperty("intents", "START").split(",")) {
			String[] parts = named.trim().split("=", 2);
			Intent intent = new Intent("belnozo.alemdarmusic.AudioCache.action." + parts[0]);
			if (parts.length > 1) {
				boolean item = parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE");
				intent.putExtra(item ? "belnozo.alemdarmusic.extra.FROM_URI" : "belnozo.alemdarmusic.extra.FILENAME", parts[1]);
			}
			send(service, intent);
		}
		controller.destroy();
		settle();
		for (Intent intent : broadcasts("")) {
			StringBuilder line = new StringBuilder(intent.getAction());
			if (intent.getExtras() != null) {
				for (String key : intent.getExtras().keySet()) {
					line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
				}
			}
			System.out.println(line);
		}
	}
}
