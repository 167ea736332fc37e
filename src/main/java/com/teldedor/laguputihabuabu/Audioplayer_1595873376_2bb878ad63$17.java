package com.teldedor.laguputihabuabu;

final class Audioplayer_1595873376_2bb878ad63$17 implements TrackDetailsCallback {

    final Audioplayer_1595873376_2bb878ad63 outer;

    final AudioItem item;

    Audioplayer_1595873376_2bb878ad63$17(Audioplayer_1595873376_2bb878ad63 this$0, AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed first. All info fields are set before dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1595873376_2bb878ad63.access$5300(outer);
        outer.infoTitle = item.title;
        // Null details leave artist, album and genre empty rather than keeping values from a
        // previous track.
        if(details != null) {
            outer.infoArtist = details.artist;
            outer.infoAlbum = details.album;
            outer.infoGenre = details.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        // The description always comes from the item, and the comment is always cleared.
        outer.infoDescription = item.description;
        Audioplayer_1595873376_2bb878ad63.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1595873376_2bb878ad63.access$5500(outer);
        outer.showDialog(2);
    }
}
