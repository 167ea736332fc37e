package com.teldedor.laguputihabuabu;

import android.widget.Toast;

final class Audioplayer_1595873376_2bb878ad63$19 implements Runnable {

    final Audioplayer_1595873376_2bb878ad63 outer;

    Audioplayer_1595873376_2bb878ad63$19(Audioplayer_1595873376_2bb878ad63 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast. The duration 1 is Toast.LENGTH_LONG.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
