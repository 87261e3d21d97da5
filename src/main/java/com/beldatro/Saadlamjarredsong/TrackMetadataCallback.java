/*
 * Receives loaded metadata for one AudioItem and fills the owner's track-info fields. Title and
 * description come from the item, and artist, album and year come from the metadata, or are empty
 * strings when it is null, while the stream field is cleared. It then closes dialog 3, refreshes
 * the views and opens dialog 2.
 */
package com.beldatro.Saadlamjarredsong;

final class TrackMetadataCallback implements TrackMetadataListener {

    final Audio405519 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio405519 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.showTrackInfoProgress();
        owner.trackInfoTitle = item.title;

        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateMetadataDialog();
        owner.showDialog(2);
    }
}
