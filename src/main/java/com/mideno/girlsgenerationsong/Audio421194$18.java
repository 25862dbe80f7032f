package com.mideno.girlsgenerationsong;

final class Audio421194$18 implements Runnable
{
    final Audio421194 this$0;
    private final AudioItem val$item;
    
    Audio421194$18(Audio421194 audio, AudioItem item) {
        super();
        this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3); // "getting track info" dialog
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = this.val$item.title;
        // No result is available, so only the item's title and description are shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2); // track info dialog
    }
}
