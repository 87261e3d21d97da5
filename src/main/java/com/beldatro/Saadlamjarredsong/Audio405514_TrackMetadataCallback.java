/*
 * Fills the owner's track info once metadata arrives: title and description come from the
 * AudioItem, artist, album and year from the metadata or empty strings when it is null, and
 * shoutcast is cleared. After removing dialog 3 and setting the fields, it sets showingTrackInfo,
 * refreshes the metadata dialog so it reflects the new values, and opens dialog 2.
 */
package com.beldatro.Saadlamjarredsong;

final class Audio405514_TrackMetadataCallback implements TrackMetadataListener {

  final Audio405514 outer;
  final AudioItem item;
  
  Audio405514_TrackMetadataCallback(Audio405514 ctxt, AudioItem item) {
    this.outer = ctxt;
    this.item = item;
  }
  
  @Override
  public void onMetadataLoaded(TrackMetadata trackMetadata) {
    outer.removeDialog(3);
    outer.showTrackInfoProgress();
    outer.trackInfoTitle = item.title;
    if (null != trackMetadata) {
      outer.trackInfoArtist = trackMetadata.artist;
      outer.trackInfoAlbum = trackMetadata.album;
      outer.trackInfoYear = trackMetadata.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showTrackInfo();
    outer.showingTrackInfo = true;
    outer.updateMetadataDialog();
    outer.showDialog(2);
  }
  
}
