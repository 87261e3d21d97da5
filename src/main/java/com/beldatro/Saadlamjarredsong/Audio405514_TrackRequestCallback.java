/*
 * Listener for a metadata fetch on behalf of an Audio405514 owner: a received StreamInfo goes
 * straight to the owner's showTrackInfo along with the item, while on error only the listed types
 * record the HTML and every other type changes nothing.
 */
package com.beldatro.Saadlamjarredsong;

final class Audio405514_TrackRequestCallback implements MetadataFetchTask.TrackRequestListener {

  final Audio405514 outer;
  final AudioItem item;
  
  Audio405514_TrackRequestCallback(Audio405514 ctxt, AudioItem item) {
    this.outer = ctxt;
    this.item = item;
  }
  
  @Override
  public void onError(String html, int errorType) {
    // keep the returned page for these error types
    switch (errorType) {
      case -3:
      case -1:
        outer.lastBadHtml = html;
    }
  }


  @Override
  public void onInfoReceived(StreamInfo shoutcastInfo) {
    outer.showTrackInfo(item, shoutcastInfo);
  }
  
}
