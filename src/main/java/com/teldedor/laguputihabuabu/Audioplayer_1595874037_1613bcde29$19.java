package com.teldedor.laguputihabuabu;

import android.widget.Toast;

final class Audioplayer_1595874037_1613bcde29$19 implements Runnable {
    final Audioplayer_1595874037_1613bcde29 owner;
    Audioplayer_1595874037_1613bcde29$19(
            Audioplayer_1595874037_1613bcde29 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the dialog is removed. The info fields and trackInfoShown are left unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
