package com.teldedor.laguputihabuabu;

/**
 * Load listener tied to one owner and one item.
 */
final class Audioplayer_1595874037_1613bcde29$16 implements TrackLoader.TrackLoadListener {
    final Audioplayer_1595874037_1613bcde29 owner;
    final AudioItem item;

    Audioplayer_1595874037_1613bcde29$16(
            Audioplayer_1595874037_1613bcde29 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        // Passes the item and the loaded info to owner through access$3300.
        Audioplayer_1595874037_1613bcde29.access$3300(
                owner, item, trackInfo);
    }

    @Override
    public final void onTrackLoadError(String message, int code) {
        // Keep the message only for codes -3 and -1
        if (code == -3 || code == -1) {
            // Messages with any other code are dropped, and an earlier message stays until
            // replaced.
            owner.trackLoadMessage = message;
        }
    }

}
