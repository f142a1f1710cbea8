/*
 * Opens the player activity with a VIEW intent for a temporary mp3 whose title and artist are
 * registered with the metadata shadow. It checks that only this activity handles such an intent,
 * then that the activity shows the track alone: an info dialog with title and artist, the title as
 * window title, a placeholder image, a hidden list, and a play request for that file sent to the
 * audio service. Waiting, dialog lookup and service intent reading reuse helpers from
 * PlayerScreensTest.
 */
package com.PrideZo.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audioplayer_1580673027_1d61025237 opened with a VIEW intent for an audio file. */
@RunWith(RobolectricTestRunner.class)
public class SingleTrackViewTest {
	/**
	 * Gives a real file path, which the registered metadata is keyed on.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsAndPlaysThatTrackAloneWithThePlaylistHidden() throws Exception {
		File song = tmp.newFile("song.mp3");
		// The shadow retriever returns these values only for this exact path.
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue Hour");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg");
		// Exactly one activity may resolve the implicit intent.
		List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
		assertEquals(1, handlers.size());
		assertEquals(Audioplayer_1580673027_1d61025237.class.getName(), handlers.get(0).activityInfo.name);

		// setClass makes the intent explicit while keeping its data and type; setup drives the
		// activity through create, start and resume.
		ActivityController<Audioplayer_1580673027_1d61025237> controller = Robolectric.buildActivity(
				Audioplayer_1580673027_1d61025237.class, view.setClass(RuntimeEnvironment.getApplication(),
						Audioplayer_1580673027_1d61025237.class)).setup();
		Audioplayer_1580673027_1d61025237 activity = controller.get();
		// The dialog appears after the metadata is read, so the test polls for it instead of
		// checking at once.
		PlayerScreensTest.waitFor(() -> PlayerScreensTest.infoDialog() != null);

		assertEquals("Blue Hour\nNight Band", shadowOf(PlayerScreensTest.infoDialog()).getMessage().toString());
		assertEquals("Blue Hour", activity.getTitle().toString());
		ImageView image = activity.findViewById(R.id.track_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		// No artwork is registered, so the image falls back to the placeholder drawable.
		assertEquals(R.drawable.track_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, activity.getListView().getVisibility());
		// The next intent sent to the audio service must ask it to play this file's path.
		assertEquals(song.getPath(), PlayerScreensTest.play(PlayerScreensTest.nextAudioServiceIntent()));
		controller.pause().stop().destroy();
	}
}
