package plugin.systemshare;

import android.net.Uri;

/**
 * The content of one share: a message, with an optional image (a content URI) and url.
 */
public class Post {

    final String title;
    final String message;
    final Uri image;
    final String url;
    // True when url is a smart (dynamic) link; it is shared as it is either way.
    final boolean smartUrl;

    public Post(String title, String message, Uri image, String url, boolean smartUrl) {
        this.title = title;
        this.message = message;
        this.image = image;
        this.url = url;
        this.smartUrl = smartUrl;
    }

}
