package com.teldedor.laguputihabuabu;

final class Audioplayer_1595873376_2bb878ad63$18 implements Runnable {

    final Audioplayer_1595873376_2bb878ad63 outer;

    final AudioItem item;

    Audioplayer_1595873376_2bb878ad63$18(Audioplayer_1595873376_2bb878ad63 this$0, AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the details callback but with no details: only the title and description
        // are filled, and the rest are cleared.
        outer.removeDialog(3);
        Audioplayer_1595873376_2bb878ad63.access$5300(outer);
        Audioplayer_1595873376_2bb878ad63.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1595873376_2bb878ad63.access$5100(outer);
        // trackInfoShown is set just before dialog 2 is shown, as in the details callback.
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
