package plugin.systemshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Builds the ACTION_SEND intents for a Post, for one network's app or the system chooser.
 */
public class IntentShare {

    /**
     * The package of the network's app, or null for a network with no mapping.
     */
    public static String networkToPackage(String network) {
        switch (network.toLowerCase()) {
            case "facebook": return "com.facebook.katana";
            case "messenger": return "com.facebook.orca";
            case "twitter": return "com.twitter.android";
            case "instagram": return "com.instagram.android";
            case "whatsapp": return "com.whatsapp";
            case "telegram": return "org.telegram.messenger";
            case "snapchat": return "com.snapchat.android";
            case "linkedin": return "com.linkedin.android";
            default: return null;
        }
    }

    /**
     * The installed package's info, or null when it is not installed.
     */
    public static PackageInfo getInstalledPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Intent buildIntent(Post post) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, post.url == null ? post.message : post.message + "\n" + post.url);
        if (post.image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, post.image);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }

    /**
     * Sends the post to the package's app. Returns false, starting nothing, when it is not
     * installed.
     */
    public static boolean sendPost(Post post, Activity activity, String packageName) {
        if (getInstalledPackage(activity, packageName) == null) {
            return false;
        }
        activity.startActivity(buildIntent(post).setPackage(packageName));
        return true;
    }

    /**
     * Opens the system chooser over the post, under the given title.
     */
    public static void showSelector(Post post, Activity activity, String title) {
        activity.startActivity(Intent.createChooser(buildIntent(post), title));
    }

}
