/*
 * Drives AudioCacheService end to end under Robolectric, with AudioCacheHost creating it, building
 * the helper services it starts and draining AsyncTasks and the main looper. A local HttpServer
 * serves three paths: a small audio body that counts its fetches, an HTML body behind an .mp3
 * name, and a slow stream that keeps sending until the client leaves. Each test calls the service
 * directly or sends it an action intent, then settles the host so the queued work ends before
 * asserting. The listener set in start records every status name in the order it arrives.
 */
package belnozo.alemdarmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	
	/**
	 * The body of /a.mp3; the download test compares the cached file to it byte for byte.
	 */
	private static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes();
	
	private final AudioCacheHost host = new AudioCacheHost();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Counts requests to /a.mp3, so the second download can be shown to use the cached file
	 * instead of fetching again.
	 */
	private final AtomicInteger audioFetches = new AtomicInteger();
	/**
	 * Filled by the client listener across the whole test, so an order check sees every status the
	 * test caused.
	 */
	private final List<String> statuses = new ArrayList<>();
	
	@Before
	public void start() throws IOException {
		controller = host.create();
		service = controller.get();
		service.setListener((uri, status) -> statuses.add(status.name()));
		// Port 0 lets the system pick a free port; url() reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			audioFetches.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page.mp3", exchange -> {
			// FileDownloader matches only the part before ';', lowercased, so the charset
			// parameter does not change the type it checks.
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		// sends a chunk every 20 ms, for 10 s at most, until the client goes away
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the reply chunked, with no end known in advance, so the client
			// reads until the server stops or the download is cancelled.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// Once the client disconnects, a write fails with IOException and the loop ends
				// early.
				for (int i = 0; i < 500; i++) {
					out.write(AUDIO);
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (IOException | InterruptedException e) {
				// the download was cancelled
			}
		});
		server.start();
	}
	
	@After
	public void stop() {
		// Stop at once, without waiting for open exchanges such as a slow stream.
		server.stop(0);
	}
	
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	private Intent action(String name, String extra, String value) {
		Intent intent = new Intent("belnozo.alemdarmusic.AudioCache.action." + name);
		// With a null extra the intent has no extras; SAVE_CACHE sent that way makes the service
		// use its default file name.
		if (extra != null) intent.putExtra("belnozo.alemdarmusic.extra." + extra, value);
		return intent;
	}
	
	private String last(String broadcast, String extra) {
		List<Intent> sent = host.broadcasts(broadcast);
		// Throws if no broadcast of that kind was sent, which fails the test.
		return sent.get(sent.size() - 1).getStringExtra("belnozo.alemdarmusic.extra." + extra);
	}
	
	@Test
	public void boundClientGetsTheService() {
		ServiceBinder binder = (ServiceBinder) controller.bind().get().onBind(new Intent(host.app, AudioCacheService.class));
		assertSame(service, binder.getService());
	}
	
	@Test
	public void settersMakeAnItemThatTheQueriesReport() {
		String uri = "http://127.0.0.1/music/song.mp3";
		// None of these URIs are held yet, so the first setter creates the item, named "song.mp3"
		// from the last path segment.
		service.setItemPath(uri, "/cache/song");
		service.setItemFlag(uri, true);
		service.setItemState(uri, 3, ItemStatus.READY);
		service.setItemProgress(uri, 40);
		assertTrue(service.containsItem(uri));
		assertEquals("/cache/song", service.getFilePath(uri));
		assertTrue(service.isItemCached(uri));
		assertEquals(ItemStatus.READY, service.getStatus(uri));
		assertEquals("song.mp3", service.getItemName(uri));
		assertEquals(3, service.getItem(uri).state);
		assertEquals(40, service.getItem(uri).progress);
		
		// A URI that was never set reads as the empty defaults and is not added by the queries.
		String unknown = "http://127.0.0.1/other.mp3";
		assertFalse(service.containsItem(unknown));
		assertEquals("", service.getFilePath(unknown));
		assertEquals("", service.getItemName(unknown));
		assertFalse(service.isItemCached(unknown));
		assertEquals(ItemStatus.NONE, service.getStatus(unknown));
	}
	
	@Test
	public void statusChangeReachesListenerAndIsBroadcast() {
		// One call reaches both the client listener and the STATUS_CHANGE broadcast.
		service.setItemStatus("http://127.0.0.1/a.mp3", ItemStatus.QUEUED);
		assertEquals(Arrays.asList("QUEUED"), statuses);
		assertEquals("QUEUED", last("STATUS_CHANGE", "STATUS"));
		assertEquals("http://127.0.0.1/a.mp3", last("STATUS_CHANGE", "FILE"));
	}
	
	@Test
	public void downloadFetchesTheFileOnceAndThenFindsItCached() throws IOException {
		String uri = url("/a.mp3");
		assertTrue(service.download(uri, false, true));
		host.settle();
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertTrue(service.isItemCached(uri));
		assertEquals(service.getFilePath(uri), last("DOWNLOADING", "TO_PATH"));
		// The first DOWNLOADED broadcast is the one from this download.
		assertTrue(host.broadcasts("DOWNLOADED").get(0).getBooleanExtra("belnozo.alemdarmusic.extra.AUTOPLAY", false));
		
		// The second call returns true without a fetch: audioFetches stays at 1 and the service
		// reports ALREADY_IN_CACHE with status READY.
		assertTrue(service.download(uri, false, false));
		host.settle();
		assertEquals(uri, last("ALREADY_IN_CACHE", "FROM_URI"));
		assertEquals(ItemStatus.READY, service.getStatus(uri));
		assertEquals(1, audioFetches.get());
	}
	
	@Test
	public void filePathsAreDistinctPerUriAndStayInTheCacheFolder() {
		String first = service.createFilePath("http://127.0.0.1/one/song.mp3");
		assertEquals(first, service.createFilePath("http://127.0.0.1/one/song.mp3"));
		assertFalse(first.equals(service.createFilePath("http://127.0.0.1/two/song.mp3")));
		// The "../" segments do not reach the path, because the file name is a UUID of the whole
		// URI.
		File escaping = new File(service.createFilePath("http://127.0.0.1/x/../../../etc/passwd"));
		assertEquals(service.getCacheDirectory(), escaping.getParent());
	}
	
	@Test
	public void htmlReplyAndHttpErrorEndInErrorWithNoFile() {
		// No context serves /missing.mp3, so the server answers 404, which FileDownloader turns
		// into an "HTTP 404" ERROR before it opens any file.
		for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			String uri = url(path);
			host.send(service, action("DOWNLOAD", "FROM_URI", uri));
			assertEquals(ItemStatus.ERROR, service.getStatus(uri));
			assertEquals(uri, last("ERROR", "FILE"));
			assertTrue(last("ERROR", "ERROR_MESSAGE").length() > 0);
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}
	
	@Test
	public void downloadWhileOfflineReturnsFalseAndLeavesTheStatus() {
		// Without active network info NetworkUtils.isAvailable returns false.
		goOffline();
		assertFalse(service.download(url("/a.mp3"), false, false));
		assertEquals(ItemStatus.NONE, service.getStatus(url("/a.mp3")));
	}
	
	private void goOffline() {
		ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
	}
	
	@Test
	public void cancelStopsARunningDownload() {
		String uri = url("/slow.mp3");
		service.download(uri, false, false);
		// Steps the host only until DOWNLOADING, so the cancel arrives while the slow body is
		// still streaming.
		host.runUntil(() -> service.getStatus(uri) == ItemStatus.DOWNLOADING);
		service.cancelDownload(uri);
		host.settle();
		assertEquals(ItemStatus.CANCELLED, service.getStatus(uri));
		// On cancel FileDownloader deletes the partial file.
		assertFalse(new File(service.getFilePath(uri)).exists());
	}
	
	@Test
	public void deleteRemovesTheFileAndClearsTheItemEvenOffline() throws IOException {
		// A delete does not depend on the network, so it is run offline.
		goOffline();
		String uri = "http://127.0.0.1/kept.mp3";
		File file = new File(service.createFilePath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		service.setItemPath(uri, file.getPath());
		service.setItemFlag(uri, true);
		host.send(service, action("DELETE", "FROM_URI", uri));
		assertFalse(file.exists());
		assertFalse(service.isItemCached(uri));
		assertEquals(ItemStatus.READY, service.getStatus(uri));
		assertEquals(uri, last("DELETED", "FROM_URI"));
		assertEquals(file.getPath(), last("DELETED", "TO_PATH"));
		
		// This item's path points at the file already deleted; the item still ends uncached and
		// READY, and deleteItem answers true.
		String gone = "http://127.0.0.1/gone.mp3";
		service.setItemPath(gone, file.getPath());
		service.setItemFlag(gone, true);
		assertTrue(service.deleteItem(gone));
		assertFalse(service.isItemCached(gone));
		assertEquals(ItemStatus.READY, service.getStatus(gone));
		
		assertFalse(service.deleteItem("http://127.0.0.1/unknown.mp3"));
	}
	
	@Test
	public void savedCacheLoadsIntoAFreshService() {
		service.setItemPath("http://127.0.0.1/a.mp3", "/cache/a");
		service.setItemFlag("http://127.0.0.1/a.mp3", true);
		service.setItemStatus("http://127.0.0.1/a.mp3", ItemStatus.DOWNLOADED);
		service.setItemState("http://127.0.0.1/b.mp3", 2, ItemStatus.ERROR);
		// One save to a named file, then one with no name, which uses the default file.
		host.send(service, action("SAVE_CACHE", "FILENAME", "a.dat"));
		assertEquals("a.dat", last("SAVED", "FILENAME"));
		host.send(service, action("SAVE_CACHE", null, null));
		assertEquals("belnozo.alemdarmusic_cache.dat", last("SAVED", "FILENAME"));
		// Destroying the service starts a save, and settle runs it to the end.
		controller.destroy();
		host.settle();
		
		// A new service starts with an empty map until LOAD_CACHE fills it.
		AudioCacheService fresh = host.create().get();
		host.send(fresh, action("LOAD_CACHE", "FILENAME", "a.dat"));
		assertEquals("a.dat", last("LOADED", "FILENAME"));
		assertEquals("/cache/a", fresh.getFilePath("http://127.0.0.1/a.mp3"));
		assertTrue(fresh.isItemCached("http://127.0.0.1/a.mp3"));
		assertEquals(ItemStatus.DOWNLOADED, fresh.getStatus("http://127.0.0.1/a.mp3"));
		assertEquals(2, fresh.getItem("http://127.0.0.1/b.mp3").state);
		assertEquals(ItemStatus.ERROR, fresh.getStatus("http://127.0.0.1/b.mp3"));
		assertFalse(fresh.isItemCached("http://127.0.0.1/b.mp3"));
		
		// The loaded map still reports status changes as broadcasts.
		fresh.setItemStatus("http://127.0.0.1/b.mp3", ItemStatus.QUEUED);
		assertEquals("QUEUED", last("STATUS_CHANGE", "STATUS"));
	}
	
	@Test
	public void garbageFileLoadsAsError() throws IOException {
		// The bytes lack FILE_HEADER, so AudioCacheLoader reports ERROR and no LOADED.
		Files.write(host.app.getFileStreamPath("junk.dat").toPath(), "not a cache map at all".getBytes());
		host.send(service, action("LOAD_CACHE", "FILENAME", "junk.dat"));
		assertEquals(1, host.broadcasts("ERROR").size());
		assertTrue(host.broadcasts("LOADED").isEmpty());
	}
	
	@Test
	public void requestPlaybackSavesTheCurrentFileThenLoadsTheNewOne() {
		// a.dat does not exist yet, so it loads as an empty map; the flag set next goes into that
		// map.
		service.requestPlayback("a.dat");
		host.settle();
		service.setItemFlag("http://127.0.0.1/a.mp3", true);
		// Switching files saves a.dat first, then loads b.dat, which does not hold the a.mp3 item.
		service.requestPlayback("b.dat");
		host.settle();
		assertEquals("a.dat", last("SAVED", "FILENAME"));
		assertEquals("b.dat", last("LOADED", "FILENAME"));
		assertFalse(service.containsItem("http://127.0.0.1/a.mp3"));
		
		// Switching back saves b.dat and reloads a.dat, which still holds the flag.
		service.requestPlayback("a.dat");
		host.settle();
		assertEquals("b.dat", last("SAVED", "FILENAME"));
		assertTrue(service.isItemCached("http://127.0.0.1/a.mp3"));
	}
	
	@Test
	public void destroySavesTheLoadedFile() {
		service.requestPlayback("a.dat");
		host.settle();
		service.setItemFlag("http://127.0.0.1/a.mp3", true);
		// Destroying the service saves the loaded a.dat, so the new service below finds the flag.
		controller.destroy();
		host.settle();
		
		AudioCacheService fresh = host.create().get();
		fresh.requestPlayback("a.dat");
		host.settle();
		assertTrue(fresh.isItemCached("http://127.0.0.1/a.mp3"));
	}
}
