package pt.aldalor.ecc2019.social_networks.youtube;

import java.util.ArrayList;

/**
 * Receives the videos FetchVideos read, on the UI thread. In Java so that implementers may
 * declare the list as ArrayList<VideoItem> or ArrayList<VideoItem?>.
 */
public interface IYoutube {
    /**
     * videos is empty when the request failed; nextPageToken is null on the last page; isChannel
     * is the flag FetchVideos was started with.
     */
    void postExecuteMethod(ArrayList<VideoItem> videos, String nextPageToken, boolean isChannel);
}
