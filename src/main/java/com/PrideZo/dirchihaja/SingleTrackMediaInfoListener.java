/*
 * Takes media info for a single track outside the playlist, fills the activity's track fields from
 * it and the item, and then opens dialog 2 in place of dialog 3.
 */
package com.PrideZo.dirchihaja;

final class SingleTrackMediaInfoListener
        implements MediaInfoListener
{

    @Override
    public final void onMediaInfo(MediaInfo mediainfo)
    {
        outer.removeDialog(3);
        outer.setMediaControlsForNonPlaylistTrack();
        outer.trackPath = audioItem.path;
        // Without media info, title, artist and album are blank, the same result
        // SingleTrackNoInfoRunnable gives.
        if (mediainfo != null)
        {
            outer.trackTitle = mediainfo.title;
            outer.trackArtist = mediainfo.artist;
            outer.trackAlbum = mediainfo.album;
        } else
        {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackDescription = "";
        outer.trackImage = audioItem.image;
        outer.setTitle();
        // The flag is set before placeImageFor and showDialog(2), which run last.
        outer.playingSingleTrack = true;
        outer.placeImageFor();
        outer.showDialog(2);
    }

    SingleTrackMediaInfoListener(Audioplayer_1580673027_1d61025237 activity, AudioItem audioitem)
    {
        outer = activity;
        audioItem = audioitem;
    }

    final Audioplayer_1580673027_1d61025237 outer;
    final AudioItem audioItem;
}
