package plugin.systemshare;

import android.net.Uri;

/**
 * The content of one share: a message, with an optional image (a content URI) and url. The title
 * and smartUrl (url is a smart, dynamic link) that callers pass change nothing in what is sent.
 */
public class Post {

    final String message;
    final Uri image;
    final String url;

    public Post(String title, String message, Uri image, String url, boolean smartUrl) {
        this.message = message;
        this.image = image;
        this.url = url;
    }

}
