package com.PrideZo.dirchihaja;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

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

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ListActivity needs a ListView with id android:list in this layout; placeImageFor also
        // needs track_image.
        setContentView(R.layout.audioplayer_1d61025237);
        PlayerScreen.listen(this, Audioplayer_1580673027_1d61025237_PlaylistManager.getPrefix(), receiver);
        startService(Audioplayer_1580673027_1d61025237_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        Intent intent = getIntent();
        // Only on a first creation: a screen recreated with saved state, e.g. after rotation, does
        // not fetch the track again.
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
        {
            // A track from outside the playlist: it becomes the pending track, its info is shown
            // and it is played.
            Uri uri = intent.getData();
            boolean remote = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            // The title is the last path segment and may be null.
            AudioItem track = new AudioItem(remote ? uri.toString() : uri.getPath(), uri.getLastPathSegment(), "", remote ? "url" : "file");
            // Set before showDialog(3), whose onPrepareDialog starts the info request from it; the
            // fetch below runs alongside.
            pendingTrack = track;
            showDialog(3);
            Fetcher.fetch(this, track, new TrackFetchListener(this, track));
        }
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        AudioItem track = tracks.get(position);
        Fetcher.fetch(this, track, new TrackFetchListener(this, track));
    }

    void handleFetchResult(AudioItem track, FetchResult result)
    {
        PlayerScreen.play(this, result, lastFetchMessage);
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
        ImageView imageView = findViewById(R.id.track_image);
        // decodeFile gives null for a missing or undecodable file.
        Bitmap bitmap = trackImage != null ? BitmapFactory.decodeFile(trackImage) : null;
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
            imageView.setImageResource(R.drawable.track_placeholder);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts trackTitle in the title bar; the file name when the track has no title.
     */
    void setTitle()
    {
        // Calls Activity.setTitle(CharSequence); this no-argument method only overloads it.
        setTitle(singleTrackName());
    }

    private String singleTrackName()
    {
        // An empty title with a null path returns the title as it is; "/sdcard/a.mp3" with no
        // title gives "a.mp3".
        if (!TextUtils.isEmpty(trackTitle) || trackPath == null)
            return trackTitle;
        else
            return trackPath.substring(trackPath.lastIndexOf('/') + 1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Dialog 2 exists only in single-track mode; null makes showDialog(2) show nothing.
            if (!playingSingleTrack)
                return null;
            return PlayerScreen.infoDialog(this, PlayerScreen.compose(singleTrackName(), trackArtist, trackAlbum, trackDescription));
        }
        if (id == 3)
            return PlayerScreen.progressDialog(this);
        else
        {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 starts the info request of the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        AudioItem track = pendingTrack;
        if (id == 3 && track != null)
            PlayerScreen.requestInfo(this, track, new SingleTrackNoInfoRunnable(this, track), new SingleTrackMediaInfoListener(this, track), new SingleTrackInfoErrorRunnable(this));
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
            String prefix = Audioplayer_1580673027_1d61025237_PlaylistManager.getPrefix();
            // Handles the result of the load started in onCreate.
            if (PlayerScreen.isNotLoaded(prefix, intent))
            {
                // No saved playlist: the shipped tracks are expanded into a new one, then saved.
                Audioplayer_1580673027_1d61025237_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
                PlayerScreen.expandShipped(Audioplayer_1580673027_1d61025237.this, prefix, Audioplayer_1580673027_1d61025237_PlaylistManager.class, PLAYLIST_FILENAME);
            } else
            {
                // tracks becomes the shown list, so click positions index into it.
                tracks = PlayerScreen.showPlaylist(Audioplayer_1580673027_1d61025237.this, Audioplayer_1580673027_1d61025237_PlaylistManager.getLoadedPlaylist());
            }
        }
    };
}
