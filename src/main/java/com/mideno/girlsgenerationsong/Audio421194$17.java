package com.mideno.girlsgenerationsong;

final class Audio421194$17 implements TrackInfoCallback
{
    final Audio421194 this$0;
    private final AudioItem val$item;

    Audio421194$17(Audio421194 audio, AudioItem item) {
        super();
        this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        this$0.removeDialog(3); // "getting track info" dialog
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = this.val$item.title;
        // Title and description always come from the item. Artist, album and year come from the
        // result, or are blank when the result is null.
        if (result != null) {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        // The fields are all set before the view is updated and the dialog is shown.
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2); // track info dialog
    }
}
