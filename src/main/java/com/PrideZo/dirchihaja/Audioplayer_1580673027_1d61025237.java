package com.PrideZo.dirchihaja;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen of playlist 1d61025237. Opened with a VIEW intent for an audio file it shows and
 * plays that single track instead: its info in dialog 2, its title in the title bar, its image in
 * track_image, the playlist hidden.
 */
public class Audioplayer_1580673027_1d61025237 extends ListActivity
{

    private static final String PLAYLIST_ID = "1580673027_1d61025237";
    private static final String PLAYLIST_FILENAME = "playlist_1580673027_1d61025237";
    private static final String EXTRA_PREFIX = "com.PrideZo.dirchihaja.PlaylistManager.extra.";

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audioplayer_1d61025237);
        String s = Audioplayer_1580673027_1d61025237_PlaylistManager.getPrefix();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(s + "broadcast.PLAYLIST_LOADED");
        intentfilter.addAction(s + "broadcast.PLAYLIST_NOT_LOADED");
        intentfilter.addAction(s + "broadcast.PLAYLIST_EXPANDED");
        intentfilter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentfilter);
        startService(Audioplayer_1580673027_1d61025237_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        Intent intent = getIntent();
        if (bundle == null && "android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null)
        {
            // A track from outside the playlist: it becomes the pending track, its info is shown
            // and it is played.
            Uri uri = intent.getData();
            boolean flag = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            AudioItem audioitem = new AudioItem(flag ? uri.toString() : uri.getPath(), uri.getLastPathSegment(), "", flag ? "url" : "file");
            pendingTrack = audioitem;
            showDialog(3);
            Fetcher.fetch(this, audioitem, new Audioplayer_1580673027_1d61025237$16(this, audioitem));
        }
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void expandShippedPlaylist()
    {
        Audioplayer_1580673027_1d61025237_PlaylistManager.setLoadedPlaylist((new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title))).build());
        Intent intent = new Intent(Audioplayer_1580673027_1d61025237_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audioplayer_1580673027_1d61025237_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist)
    {
        tracks = new ArrayList<AudioItem>();
        if (playlist != null && playlist.tracks != null)
            tracks.addAll(playlist.tracks);
        ArrayList<String> arraylist = new ArrayList<String>();
        for (AudioItem audioitem : tracks)
            arraylist.add(audioitem.title);

        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arraylist));
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int i, long l)
    {
        AudioItem audioitem = (AudioItem)tracks.get(i);
        Fetcher.fetch(this, audioitem, new Audioplayer_1580673027_1d61025237$16(this, audioitem));
    }

    void handleFetchResult(AudioItem audioitem, FetchResult fetchresult)
    {
        if (fetchresult != null)
            startService((new Intent(this, AudioService.class)).setData(Uri.fromFile(fetchresult.file)));
        else
            Toast.makeText(this, getString(R.string.unable_to_play, new Object[] {
                lastFetchMessage
            }), 1).show();
    }

    /**
     * A single track has no place in the playlist: the list is hidden.
     */
    void setMediaControlsForNonPlaylistTrack()
    {
        getListView().setVisibility(View.GONE);
    }

    /**
     * Shows trackImage in track_image, or the placeholder when there is none or it can't be
     * decoded.
     */
    void placeImageFor()
    {
        ImageView imageview = (ImageView)findViewById(R.id.track_image);
        Bitmap bitmap = trackImage != null ? BitmapFactory.decodeFile(trackImage) : null;
        if (bitmap != null)
            imageview.setImageBitmap(bitmap);
        else
            imageview.setImageResource(R.drawable.track_placeholder);
        imageview.setVisibility(View.VISIBLE);
    }

    /**
     * Puts trackTitle in the title bar; the file name when the track has no title.
     */
    void setTitle()
    {
        setTitle(((CharSequence) (singleTrackName())));
    }

    private String singleTrackName()
    {
        if (!TextUtils.isEmpty(trackTitle) || trackPath == null)
            return trackTitle;
        else
            return trackPath.substring(trackPath.lastIndexOf('/') + 1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        if (i == 2)
        {
            if (!playingSingleTrack)
                return null;
            ArrayList<String> arraylist = new ArrayList<String>();
            String as[] = {
                singleTrackName(), trackArtist, trackAlbum, trackDescription
            };
            for (String s : as)
                if (!TextUtils.isEmpty(s))
                    arraylist.add(s);

            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info).setMessage(TextUtils.join("\n", arraylist)).setPositiveButton(android.R.string.ok, null).create();
        }
        if (i == 3)
        {
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            return progressdialog;
        } else
        {
            return super.onCreateDialog(i);
        }
    }

    /**
     * Preparing dialog 3 starts the info request of the pending track.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        final AudioItem audioitem = pendingTrack;
        if (i != 3 || audioitem == null)
            return;
        if ("url".equals(audioitem.type))
        {
            (new Handler(Looper.getMainLooper())).post(new Audioplayer_1580673027_1d61025237$18(this, audioitem));
            return;
        } else
        {
            (new Thread(() -> {
                try
                {
                    MediaInfo mediainfo = MediaInfo.read(audioitem);
                    runOnUiThread(() -> (new Audioplayer_1580673027_1d61025237$17(this, audioitem)).onMediaInfo(mediainfo));
                }
                catch (Exception exception)
                {
                    runOnUiThread(new Audioplayer_1580673027_1d61025237$19(this));
                }
            })).start();
            return;
        }
    }

    String trackPath;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDescription;
    String trackImage;
    boolean playingSingleTrack;
    String lastFetchMessage;
    private AudioItem pendingTrack;
    private List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((Audioplayer_1580673027_1d61025237_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandShippedPlaylist();
            else
                showPlaylist(Audioplayer_1580673027_1d61025237_PlaylistManager.getLoadedPlaylist());
        }
    };
}
