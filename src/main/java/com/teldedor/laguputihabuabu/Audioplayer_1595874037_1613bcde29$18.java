package com.teldedor.laguputihabuabu;

final class Audioplayer_1595874037_1613bcde29$18 implements Runnable {
    final Audioplayer_1595874037_1613bcde29 owner;
    final AudioItem item;

    Audioplayer_1595874037_1613bcde29$18(
            Audioplayer_1595874037_1613bcde29 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This sets the same fields as the details callback, but artist, album and genre are
        // always empty. Here access$5500 runs before the fields are set.
        owner.removeDialog(3);
        Audioplayer_1595874037_1613bcde29.access$5300(owner);
        Audioplayer_1595874037_1613bcde29.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoNote = "";
        owner.infoPath = item.path;
        Audioplayer_1595874037_1613bcde29.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

}
