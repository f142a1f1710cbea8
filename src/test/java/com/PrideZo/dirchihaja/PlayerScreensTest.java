/*
 * Runs the same checks against five player ListActivity classes, each paired with the track-info
 * text it should show for a file with metadata and for a url track. Screens are built with
 * Robolectric. The playlist-manager intents they start are run on the test thread by runManager,
 * which calls IntentService's onHandleIntent through reflection. AudioService intents are run by
 * play against a shadow media player prepared for the path. waitFor idles the main looper and
 * polls for up to ten seconds, and each test's opened screens and optional loopback server are
 * closed afterwards. LaunchApp reuses the static runManager and titles helpers.
 */
package com.PrideZo.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the five player screens, each screen opened from its launcher entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
	/**
	 * Only compared byte for byte and served over HTTP; playback goes through ShadowMediaPlayer
	 * media info, so the content need not decode as audio.
	 */
	static final byte[] AUDIO = "ID3 not really audio".getBytes();

	/**
	 * Each row becomes one constructor call, so every test runs once per screen, and the run is
	 * named after the screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// screen, dialog text for a file with metadata, dialog text for a url track
		return Arrays.asList(new Object[][] {
			{Audioplayer_1580502103_8e51bda59e.class, "One\nArtist A\nAlbum B\n1999\nFirst track", "Two\nSecond track"},
			{Audioplayer_1580669452_201f9f7666.class, "One\nArtist A\nAlbum B\nJazz\none.mp3", "Two\nsong.mp3"},
			{Audioplayer_1580673027_1d61025237.class, "Meta Title\nArtist A\nAlbum B", "song.mp3"},
			{Audioplayer_1580674365_fd38a4e9af.class, "One\nArtist A\nAlbum B\nJazz\nFirst track", "Two\nSecond track"},
			{Audioplayer_1580676162_dd3d4d86f0.class, "One\nArtist A\nAlbum B\nJazz\n03:05", "Two"},
		});
	}

	/**
	 * A fresh directory per test for the local track files.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Class<? extends ListActivity> screen;
	private final String metadataInfo;
	private final String urlInfo;
	private HttpServer server;
	/**
	 * Every screen built by open, paused, stopped and destroyed after the test.
	 */
	private final List<ActivityController<? extends ListActivity>> opened = new ArrayList<>();

	public PlayerScreensTest(Class<? extends ListActivity> screen, String metadataInfo, String urlInfo) {
		this.screen = screen;
		this.metadataInfo = metadataInfo;
		this.urlInfo = urlInfo;
	}

	@After
	public void closeScreensAndServer() {
		for (ActivityController<? extends ListActivity> controller : opened) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void listsShippedTracksThenTheSavedPlaylist() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The screen under test must be among the package's launcher activities.
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)
				.stream().anyMatch(r -> r.activityInfo.name.equals(screen.getName())));
		List<String> shipped = Arrays.asList(RuntimeEnvironment.getApplication().getResources()
				.getStringArray(R.array.playlist_titles));

		ListActivity first = open(null);
		first.deleteFile(savedName(first)); // a first start: no playlist left by another test
		// With no saved playlist, the manager runs LOAD and then EXPAND, and the list shows
		// R.array.playlist_titles.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
		assertEquals(shipped, titles(first));

		ListActivity second = open(null);
		// A second start runs LOAD only and lists the same shipped titles.
		assertEquals(Arrays.asList("LOAD"), runManager());
		assertEquals(shipped, titles(second));
	}

	@Test
	public void playsAFetchedTrackOrSaysWhichOneItCannotPlay() throws Exception {
		File local = tmp.newFile("local.mp3");
		Files.write(local.toPath(), AUDIO);
		String url = startServer();
		String missing = tmp.getRoot() + "/missing.mp3";
		String notFound = url + "nothing.mp3";
		// The port comes from freePort and is left unbound, so a request for this url fails to
		// connect.
		String noServer = "http://127.0.0.1:" + freePort() + "/song.mp3";
		ListActivity activity = openWith(
				new String[] {local.getPath(), url + "song.mp3", missing, notFound, noServer},
				new String[] {"file", "url", "file", "url", "url"});

		// A file track plays from its own path, while a url track plays from a copy downloaded
		// under the screen's cache directory.
		tap(activity, 0);
		assertEquals(local.getPath(), play(nextAudioServiceIntent()));
		tap(activity, 1);
		String downloaded = play(nextAudioServiceIntent());
		assertTrue(downloaded.startsWith(activity.getCacheDir().getPath()));
		assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(downloaded).toPath())));

		// Items 2 to 4 are a missing file, a url answered with 404 and a url with no server; each
		// must end in an unable_to_play toast naming that track's path.
		for (int i = 2; i < 5; i++) {
			int toasts = ShadowToast.shownToastCount();
			tap(activity, i);
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(activity.getString(R.string.unable_to_play, new String[] {missing, notFound, noServer}[i - 2]),
					ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void showsTrackInfoFromMetadataFromTheTrackOrSaysItCannot() throws Exception {
		File one = tmp.newFile("one.mp3");
		File broken = tmp.newFile("broken.mp3");
		String path = one.getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Meta Title");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		// 185000 ms is 3 minutes 5 seconds, the 03:05 the fifth screen is expected to show.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
		// Reading metadata from broken.mp3 throws, so the third item must produce the
		// unable_to_get_track_info toast and no dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
				new IllegalArgumentException("unreadable"));
		String url = "http://127.0.0.1:" + freePort() + "/song.mp3";
		String[] paths = {path, url, broken.getPath()};
		String[] types = {"file", "url", "file"};
		// This screen gets each track as an ACTION_VIEW intent carrying the track's uri, rather
		// than through a saved playlist and a long click.
		boolean single = screen == Audioplayer_1580673027_1d61025237.class;
		ListActivity activity = single ? null : openWith(paths, types);

		for (int i = 0; i < 3; i++) {
			Dialog before = ShadowDialog.getLatestDialog();
			ListActivity shown = activity;
			if (single) {
				shown = open(new Intent(Intent.ACTION_VIEW).setDataAndType(i == 1 ? android.net.Uri.parse(url)
						: android.net.Uri.fromFile(new File(paths[i])), "audio/mpeg"));
			} else {
				ListView list = activity.getListView();
				// A long click on row i, with a null view and i as both position and id.
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
			}
			if (i < 2) {
				// Waits for a shown dialog that differs from the one captured before this item, so
				// a dialog left by the previous item does not count.
				waitFor(() -> infoDialog() != null && infoDialog() != before);
				assertEquals(RuntimeEnvironment.getApplication().getString(R.string.track_info),
						shadowOf(infoDialog()).getTitle().toString());
				assertEquals(i == 0 ? metadataInfo : urlInfo, shadowOf(infoDialog()).getMessage().toString());
			} else {
				String unable = RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info);
				waitFor(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
				assertNull(shadowOf(shown).getDialogById(3));
				assertNull(infoDialog());
			}
		}
	}

	/** The latest dialog when it is a shown track-info dialog. */
	static AlertDialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is excluded explicitly; only a showing
		// AlertDialog counts.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
				? (AlertDialog) dialog : null;
	}

	ListActivity open(Intent view) {
		// Uses the given view intent or a new launcher intent, aimed at this run's screen class.
		// setup runs the screen up to resumed.
		Intent intent = view != null ? view
				: new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		opened.add(Robolectric.buildActivity(screen, intent).setup());
		return opened.get(opened.size() - 1).get();
	}

	/** Opens the screen over a saved playlist of the given tracks. */
	ListActivity openWith(String[] paths, String[] types) throws Exception {
		// The screen's LOAD intent is still queued when the playlist file is written under the
		// name savedName reads from it. runManager then loads that file rather than the shipped
		// list.
		ListActivity activity = open(null);
		String[] titles = {"One", "Two", "Three", "Four", "Five"};
		String[] descriptions = {"First track", "Second track", "Third track", "", ""};
		Playlist playlist = new Playlist.PlaylistBuilder("test", "Test")
				.addTracks(paths, Arrays.copyOf(titles, paths.length), Arrays.copyOf(descriptions, paths.length), types)
				.build();
		new Playlist.PlaylistFile(playlist).write(activity, savedName(activity));
		assertEquals(Arrays.asList("LOAD"), runManager());
		assertEquals(Arrays.asList(titles).subList(0, paths.length), titles(activity));
		return activity;
	}

	/** Runs the playlist manager intents the screens started, as its worker would; returns their actions. */
	static List<String> runManager() throws Exception {
		List<String> actions = new ArrayList<>();
		// onHandleIntent is protected in IntentService, so it is called reflectively on a created
		// service; the job runs on the test thread.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Loops until no started-service intent is left, so intents started while earlier ones are
		// handled are run too.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> manager = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
			shadowOf(Looper.getMainLooper()).idle();
			// Keeps the part after the action's last dot; an action ending in .LOAD is recorded as
			// LOAD.
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** The playlist file the screen asks its manager to load. */
	static String savedName(Activity activity) {
		// peek leaves the intent queued for runManager; the next started service must carry the
		// manager's FILENAME extra.
		return shadowOf(activity).peekNextStartedService()
				.getStringExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME");
	}

	static List<String> titles(ListActivity activity) {
		List<String> titles = new ArrayList<>();
		// A null adapter counts as an empty list.
		for (int i = 0; activity.getListAdapter() != null && i < activity.getListAdapter().getCount(); i++) {
			titles.add((String) activity.getListAdapter().getItem(i));
		}
		return titles;
	}

	static void tap(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// performItemClick with a null view calls the list's item click listener for that
		// position.
		list.performItemClick(null, position, position);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A ten-second deadline. Every round polls once before the deadline is checked, so a
		// condition already true never times out.
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Waits for the screen to start AudioService; the screen's manager intents are passed over. */
	static Intent nextAudioServiceIntent() throws InterruptedException {
		// A one-element array lets the lambda hand back the intent. Intents for other services
		// taken while waiting are dropped.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (next != null && next.getComponent().getClassName().equals(AudioService.class.getName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Lets AudioService play the started intent's file; returns the file's path. */
	static String play(Intent intent) {
		String path = intent.getData().getPath();
		// Registers 1000 ms media info for the path, so the shadow player can prepare and play
		// this data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Records each player the service creates; exactly one must exist, be playing, and use
		// this path as its source.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
		return path;
	}

	String startServer() throws Exception {
		// Serves only /song.mp3 (200 with the AUDIO bytes); every other path gets a 404 with no
		// body.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
			if (found) {
				exchange.getResponseBody().write(AUDIO);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static int freePort() throws Exception {
		// Binding port 0 yields a free port, which is returned after the socket closes, leaving
		// nothing listening there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
