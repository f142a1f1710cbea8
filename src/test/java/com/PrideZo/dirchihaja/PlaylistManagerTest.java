/*
 * Tests six playlist manager services, one run per row of the parameter table, each class found by
 * reflection from its name and its static members from a space-separated name list. Before each
 * test the static current playlist and AudioService.playlist are cleared, a local receiver
 * subscribes to the five job broadcasts, and the service is created. Tests then run jobs through
 * onHandleIntent on the test thread and check the broadcast names and extras, the current
 * playlist, files read back and the status kept in shared preferences. The received list is shared
 * between the receiver and handle, which clears it for each job.
 */
package com.PrideZo.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The jobs of the six playlist managers, driven as the app drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, the same for all six managers, whereas action and broadcast names
     * carry the manager's own prefix.
     */
    private static final String X = "com.PrideZo.dirchihaja.PlaylistManager.extra.";
    /**
     * Only these broadcast suffixes are subscribed to, so the assertions that a job sent exactly
     * one broadcast see nothing outside this set.
     */
    private static final String[] JOB_BROADCASTS =
            {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
    // Indexes into the manager's static members named in the parameter table.
    private static final int GET = 0, SET = 1, LOAD_INTENT = 2, PREFIX = 3, STATUS = 4,
            EXPANDING = 5, LOADING = 6, SAVING = 7;

    /**
     * The test name shown for each run is the row's first column.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Member names must appear in the same order as the index constants, because a method's
        // slot is its word's position in that string.
        return Arrays.asList(new Object[][] {
            // manager; get/set current playlist, load intent, prefix, status getters; metadata EXPAND copies
            {"1580499691_298e846be3", "getCurrent setCurrent createLoadIntent getNamePrefix"
                    + " readStatus isExpanding isBusyLoading isBusySaving", "location author genre cover"},
            {"1580502103_8e51bda59e", "getCurrentPlaylist setCurrentPlaylist loadIntent getPrefix"
                    + " getStatus isExpanding isLoading isSaving", "description album artist coverArt"},
            {"1580669452_201f9f7666", "getLoadedPlaylist setLoadedPlaylist createLoadIntent getActionPrefix"
                    + " readStatus isExpanding isLoading isSavingOrExpanding", "description subtitle details"},
            {"1580673027_1d61025237", "getLoadedPlaylist setLoadedPlaylist createLoadIntent getPrefix"
                    + " readStatus isExpanding isLoadingOrExpanding isSavingOrExpanding", "category description version"},
            {"1580674365_fd38a4e9af", "getCurrentPlaylist setCurrentPlaylist createLoadIntent getActionPrefix"
                    + " getStatus isExpanding isLoading isSaving", "copyright bitRate author options"},
            {"1580676162_dd3d4d86f0", "getCurrentPlaylist setCurrentPlaylist createLoadIntent getActionPrefix"
                    + " readStatus isExpanding isLoadingOrExpanding isSavingOrExpanding", "author description genre"},
        });
    }

    /**
     * For the first row this is
     * "com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.", followed by
     * "action." or "broadcast." and a job or broadcast name.
     */
    private final String prefix;
    private final Class<?> cls;
    /**
     * A listed name with no declared method leaves its slot null.
     */
    private final Method[] statics;
    private final String[] copied;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper delivers a broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<?> controller;
    private IntentService manager;

    public PlaylistManagerTest(String name, String members, String copiedFields) throws Exception {
        prefix = "com.PrideZo.dirchihaja.Audioplayer_" + name + ".PlaylistManager.";
        cls = Class.forName("com.PrideZo.dirchihaja.Audioplayer_" + name + "_PlaylistManager");
        String[] names = members.split(" ");
        statics = new Method[names.length];
        for (Method m : cls.getDeclaredMethods()) {
            // Declared methods whose names are not listed get -1 and are skipped.
            int i = Arrays.asList(names).indexOf(m.getName());
            if (i >= 0) {
                // Lets call invoke members that are not public.
                m.setAccessible(true);
                statics[i] = m;
            }
        }
        copied = copiedFields.split(" ");
    }

    @Before
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setUp() throws Exception {
        // Checked first, so a row whose prefix does not match its class fails before any job runs.
        assertEquals(prefix, call(PREFIX));
        // The current playlist is static and outlives a test; the cast passes one null argument
        // instead of a null argument array.
        call(SET, (Playlist) null);
        // Loading and expanding assign this static too, and tests assert it is the same instance
        // as the current playlist.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so broadcasts sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : JOB_BROADCASTS) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The raw cast is needed because cls is a wildcard class; create runs onCreate, and handle
        // calls onHandleIntent directly instead of using the service's worker.
        controller = Robolectric.buildService((Class) cls).create();
        manager = (IntentService) controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void loadReadsSavedPlaylistBack() throws Exception {
        new Playlist.PlaylistFile(sample()).write(context, "saved.pl");

        // The manager's own load intent builder supplies the action and extras for the file name.
        List<Intent> got = handle((Intent) call(LOAD_INTENT, context, "saved.pl"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), names(got));
        assertEquals("sample", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist current = (Playlist) call(GET);
        assertEquals(describe(sample()), describe(current));
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void expandAddsShippedTracksAndSaves() throws Exception {
        Playlist base = new Playlist.PlaylistBuilder("base", "Base").build();
        for (String field : copied) {
            // Each copied field gets a value such as "genre of base"; no setAccessible is called,
            // so these fields must not be private.
            Playlist.class.getDeclaredField(field).set(base, field + " of base");
        }
        call(SET, base);

        // Asking to save after expanding makes one job send both broadcasts, expanded first and
        // saved second.
        List<Intent> got = handle(expandIntent().putExtra(X + "FILENAME", "expanded.pl"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(got));
        assertEquals("base", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("expanded.pl", got.get(1).getStringExtra(X + "FILENAME"));
        Playlist expanded = (Playlist) call(GET);
        assertSame(expanded, AudioService.playlist);
        // Expected lines: the base's id and title, then one line per shipped track, with entry i
        // taken from each of the four parallel resource arrays.
        List<String> shipped = new ArrayList<>(Arrays.asList("base Base"));
        String[] files = array(R.array.playlist_files), titles = array(R.array.playlist_titles),
                descriptions = array(R.array.playlist_descriptions), types = array(R.array.playlist_track_types);
        for (int i = 0; i < files.length; i++) {
            shipped.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i]);
        }
        assertEquals(shipped, describe(expanded));
        for (String field : copied) {
            // The field name is the failure message, so a missed copy names its field.
            assertEquals(field, field + " of base", Playlist.class.getDeclaredField(field).get(expanded));
        }
        // The saved file must read back to the same playlist as the one in memory.
        assertEquals(shipped, describe(readFile("expanded.pl")));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        call(SET, sample());

        List<Intent> got = handle(intent("SAVE").putExtra(X + "FILENAME", "saved.pl"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), names(got));
        assertEquals("saved.pl", got.get(0).getStringExtra(X + "FILENAME"));
        assertEquals(describe(sample()), describe(readFile("saved.pl")));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() throws Exception {
        new Playlist.PlaylistFile(sample()).write(context, "saved.pl");
        Playlist base = new Playlist.PlaylistBuilder("base", "Base").build();
        call(SET, base);

        // Sent as a start command, not through onHandleIntent; the load and expand jobs afterwards
        // must each report cancellation.
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        assertError("CANCELLED_LOADING", (Intent) call(LOAD_INTENT, context, "saved.pl"));
        assertError("CANCELLED_EXPANDING", expandIntent());
        // Cancelled jobs leave the current playlist untouched.
        assertSame(base, call(GET));
    }

    @Test
    public void failuresReportTheirStatus() throws Exception {
        // A missing file is reported as not loaded, not as an error.
        assertNotLoaded("NOT_FOUND", (Intent) call(LOAD_INTENT, context, "missing.pl"));

        new Playlist.PlaylistFile(sample()).write(context, "old.pl");
        // One day is 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        try (RandomAccessFile file = new RandomAccessFile(context.getFileStreamPath("old.pl"), "rw")) {
            file.seek(4); // after the int magic: the long timestamp
            // Rewriting the timestamp to two days ago makes the file older than the one-day limit
            // below.
            file.writeLong(System.currentTimeMillis() - 2 * day);
        }
        // Built by hand, because the load intent builder takes no maximum age.
        assertNotLoaded("STALE", intent("LOAD").putExtra(X + "FILENAME", "old.pl").putExtra(X + "MAX_AGE_MILLISECS", day));
        // A stale file sets neither the manager's playlist nor AudioService's.
        assertNull(call(GET));
        assertNull(AudioService.playlist);
        // Bytes that are not a playlist file give ERROR_LOADING under the not-loaded broadcast,
        // while an empty name below gives it under ERROR.
        try (FileOutputStream out = context.openFileOutput("bad.pl", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertNotLoaded("ERROR_LOADING", (Intent) call(LOAD_INTENT, context, "bad.pl"));

        assertError("ERROR_LOADING", (Intent) call(LOAD_INTENT, context, ""));
        assertError("ERROR_EXPANDING", expandIntent());
        assertError("ERROR_SAVING", intent("SAVE").putExtra(X + "FILENAME", "saved.pl"));
        call(SET, sample());
        // Even with a playlist set, a save without a file name fails.
        assertError("ERROR_SAVING", intent("SAVE"));
    }

    @Test
    public void statusGettersAnswerFromStoredStatus() throws Exception {
        // Before any job has stored a status, the stored status reads UNKNOWN and every flag is
        // false.
        assertEquals("UNKNOWN false false false", statusSeen());
        List<String> seen = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(
                prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        // Each stored change records the status and the expanding, loading and saving getters at
        // that moment.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> seen.add(statusSeen());
        prefs.registerOnSharedPreferenceChangeListener(listener);

        call(SET, new Playlist.PlaylistBuilder("base", "Base").build());
        handle(expandIntent().putExtra(X + "FILENAME", "expanded.pl"));
        handle((Intent) call(LOAD_INTENT, context, "missing.pl"));

        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // While expanding, all three busy getters answer true; saving makes only the saving getter
        // true and loading only the loading getter.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false",
                "SAVING false false true", "SAVED false false false",
                "LOADING false true false", "NOT_FOUND false false false"), seen);
    }

    private String statusSeen() {
        return call(STATUS, context) + " " + call(EXPANDING, context) + " " + call(LOADING, context)
                + " " + call(SAVING, context);
    }

    private void assertNotLoaded(String status, Intent job) throws Exception {
        assertOnly("PLAYLIST_NOT_LOADED", status, job);
    }

    private void assertError(String status, Intent job) throws Exception {
        assertOnly("ERROR", status, job);
    }

    /**
     * Expects exactly one broadcast of the given kind whose STATUS extra equals the status, which
     * is also the failure message.
     */
    private void assertOnly(String broadcast, String status, Intent job) throws Exception {
        List<Intent> got = handle(job);
        assertEquals(status, Arrays.asList(broadcast), names(got));
        assertEquals(status, got.get(0).getStringExtra(X + "STATUS"));
    }

    private Intent intent(String job) {
        // The explicit component targets the manager class; the action is, for example, the prefix
        // plus "action.SAVE".
        return new Intent(prefix + "action." + job, null, context, cls);
    }

    private Intent expandIntent() {
        // Resource ids of the four parallel arrays the expansion reads its tracks from.
        return intent("EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs a job as the worker would and returns the broadcasts it sent. */
    private List<Intent> handle(Intent job) throws Exception {
        // Cleared first so only this job's broadcasts are returned.
        received.clear();
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, job);
        // LocalBroadcastManager delivers on the main looper, so without idling, received could
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next handle clearing received does not change what a test holds.
        return new ArrayList<>(received);
    }

    private List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // "…broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(b.getAction().replace(prefix + "broadcast.", ""));
        }
        return names;
    }

    private Object call(int member, Object... args) {
        try {
            // The members are static, so there is no receiver; reflection failures, including
            // exceptions the member throws, become assertion failures.
            return statics[member].invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String[] array(int id) {
        return context.getResources().getStringArray(id);
    }

    private Playlist readFile(String name) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, name);
        // The file must be read before its playlist can be built.
        return file.readPlaylist(context);
    }

    private static Playlist sample() {
        // One track in the app's private storage format; tests compare it only through describe.
        return new Playlist.PlaylistBuilder("sample", "Sample").addTracks(new String[] {"/music/a.mp3"},
                new String[] {"A"}, new String[] {"Track A"}, new String[] {"file"}).build();
    }

    /** The playlist's id and title, then path|title|description|type of each track. */
    private static List<String> describe(Playlist playlist) {
        // The first line joins id and title with a space, e.g. "sample Sample".
        List<String> lines = new ArrayList<>(Arrays.asList(playlist.id + " " + playlist.title));
        for (AudioItem t : playlist.tracks) {
            lines.add(t.path + "|" + t.title + "|" + t.description + "|" + t.type);
        }
        return lines;
    }
}
