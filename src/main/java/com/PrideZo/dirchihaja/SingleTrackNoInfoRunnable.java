/*
 * Used when no media info is available: sets the activity up to play one track outside the
 * playlist, with path and image from the item and every text field blank, then dialog 2 replaces
 * dialog 3.
 */
package com.PrideZo.dirchihaja;

final class SingleTrackNoInfoRunnable
        implements Runnable
{
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.setMediaControlsForNonPlaylistTrack();
        outer.trackPath = audioItem.path;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackDescription = "";
        outer.trackImage = audioItem.image;
        outer.setTitle();
        outer.playingSingleTrack = true;
        outer.placeImageFor();
        outer.showDialog(2);
    }

    SingleTrackNoInfoRunnable(Audioplayer_1580673027_1d61025237 activity, AudioItem audioitem)
    {
        outer = activity;
        audioItem = audioitem;
    }

    final Audioplayer_1580673027_1d61025237 outer;
}
