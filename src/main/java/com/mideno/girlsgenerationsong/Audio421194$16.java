package com.mideno.girlsgenerationsong;

// Display track info
final class Audio421194$16 implements Downloader.Listener
{
    final Audio421194 this$0;
    private final AudioItem val$item;

    Audio421194$16(Audio421194 audio, AudioItem item) {
        super();
        this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        this$0.showTrackInfo(val$item, track);
    }

    @Override
    public final void onPathFailed(String html, int errorCode) {
        switch (errorCode) {

        default:
            return;

        // Only codes -3 and -1 keep the HTML in lastBadHtml. Every other failure code is ignored.
        case -3:
        case -1:
            // Keep the HTML returned with these error codes
            this$0.lastBadHtml = html;
            return;
        }
    }
}
