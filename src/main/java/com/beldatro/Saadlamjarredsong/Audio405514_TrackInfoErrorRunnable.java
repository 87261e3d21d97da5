/*
 * Runnable that removes dialog 3 from its Audio405514 owner and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.beldatro.Saadlamjarredsong;

import android.widget.Toast;

final class Audio405514_TrackInfoErrorRunnable implements Runnable {

  final Audio405514 outer;
  
  Audio405514_TrackInfoErrorRunnable(Audio405514 ctxt) {
    this.outer = ctxt;
  }
  
  @Override
  public void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
