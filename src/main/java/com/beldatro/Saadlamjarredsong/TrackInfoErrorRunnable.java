/*
 * Closes dialog 3 on the owning Audio405519 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.beldatro.Saadlamjarredsong;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio405519 owner;

    TrackInfoErrorRunnable(Audio405519 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
