package com.teldedor.laguputihabuabu;

final class Audioplayer_1595874037_1613bcde29$17 implements TrackDetailsCallback {
    final Audioplayer_1595874037_1613bcde29 owner;

    final AudioItem item;

    Audioplayer_1595874037_1613bcde29$17(
            Audioplayer_1595874037_1613bcde29 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // The fields are filled before showDialog(2) so the dialog can read them.
        owner.removeDialog(3);
        Audioplayer_1595874037_1613bcde29.access$5300(owner);
        owner.infoTitle = item.title;
        // Null details leave artist, album and genre as empty strings, never null.
        if (trackDetails != null) {
            owner.infoArtist = trackDetails.artist;
            owner.infoAlbum = trackDetails.album;
            owner.infoGenre = trackDetails.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoNote = "";
        owner.infoPath = item.path;
        Audioplayer_1595874037_1613bcde29.access$5100(owner);
        owner.trackInfoShown = true;
        Audioplayer_1595874037_1613bcde29.access$5500(owner);
        owner.showDialog(2);
    }

}
