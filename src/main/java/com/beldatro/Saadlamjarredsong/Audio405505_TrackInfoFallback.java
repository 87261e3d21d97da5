/*
 * Runnable that fills the owner's track info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast empty, then sets showingTrackInfo and opens dialog 2. It calls
 * updateMetadataDialog before the fields are set, unlike the metadata callback, which calls it
 * after.
 */
package com.beldatro.Saadlamjarredsong;

final class Audio405505_TrackInfoFallback implements Runnable {

  final Audio405505 outer;
  final AudioItem item;
  
  Audio405505_TrackInfoFallback(Audio405505 ctxt, AudioItem item) {
    this.outer = ctxt;
    this.item = item;
  }
  
  @Override
  public void run() {
    outer.removeDialog(3);
    outer.showTrackInfoProgress();
    outer.updateMetadataDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
  
}
