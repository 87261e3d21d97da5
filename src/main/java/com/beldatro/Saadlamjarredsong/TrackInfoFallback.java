/*
 * Shows track info built only from the item's own title and description: it closes dialog 3, sets
 * artist, album, year and stream fields to empty strings, refreshes the owner's views, then opens
 * dialog 2.
 */
package com.beldatro.Saadlamjarredsong;

final class TrackInfoFallback implements Runnable {

    final Audio405519 owner;
    final AudioItem item;

    TrackInfoFallback(Audio405519 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showTrackInfoProgress();
        owner.updateMetadataDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
