/*
 * Passes stream info for an AudioItem to the owner's showTrackInfo. On error, it keeps the
 * returned HTML in lastBadHtml only for response codes -1 and -3 and ignores every other code.
 */
package com.beldatro.Saadlamjarredsong;

final class TrackRequestCallback implements MetadataFetchTask.TrackRequestListener {

    final Audio405519 owner;
    final AudioItem item;

    TrackRequestCallback(Audio405519 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(StreamInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int response) {

        switch (response) {
            case -1:
            case -3: {
                owner.lastBadHtml = html;
                break;
            }
        }
    }
}
