package com.teldedor.laguputihabuabu;

/**
 * Listener bound to one AudioItem, which is passed on with the loaded track info.
 */
final class Audioplayer_1595873376_2bb878ad63$16 implements TrackLoader.TrackLoadListener {

    final Audioplayer_1595873376_2bb878ad63 outer;

    final AudioItem item;

    Audioplayer_1595873376_2bb878ad63$16(Audioplayer_1595873376_2bb878ad63 this$0, AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        Audioplayer_1595873376_2bb878ad63.access$3300(outer, item, trackInfo);
    }

    @Override
    public final void onTrackLoadError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message in trackLoadError. Any other code is
        // dropped.
        if(errorCode != -3 && errorCode != -1)
            return;
        else {
            outer.trackLoadError = message;
            return;
        }
    }
}
