/*
 * Backs the Lua call share(network, message, imagePath, url, smartUrl). IntentShare maps the
 * network name to a package, and a non-empty local image path becomes a content Uri from Corona's
 * FileContentProvider. The resulting Post is then sent to that package on the UI thread through
 * IntentShare.sendPost. Lua gets no return values whether or not the share works; failures reach
 * only the log.
 */
package plugin.systemshare;

import android.net.Uri;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.storage.FileContentProvider;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Implements the share Lua API function.
 * <p>
 * Shares content through the app of the given network.
 */
public class Share implements NamedJavaFunction {

    private static final String TAG = "CoronaShare";

    @Override
    public String getName() {
        return "share";
    }
    
    /**
     * Copies the input to the output in 1024-byte chunks until read returns -1, then closes both
     * streams; exceptions are only logged.
     */
    private void copyFile(FileInputStream in, FileOutputStream out) 
	{
		try 
		{
			byte [] buffer = new byte[1024];
			int len;
			while((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			
			in.close();
			out.flush();
			out.close();
			
		} 
		catch (FileNotFoundException e) 
		{           
        Log.e("tag", e.getMessage());
		} 
		catch (Exception e) 
		{
			Log.e("tag", e.getMessage());
		}
	}

    @Override
    public int invoke(LuaState L) {
        try {
            final String network = L.checkString(1);
            final String message = L.checkString(2);
            // Arguments 3 to 5 are optional: imagePath defaults to the empty string, meaning no
            // image, url defaults to null and smartUrl to false.
            final String imagePath = L.checkString(3, "");
            final String url = L.checkString(4, null);
            final boolean smartUrl= L.checkBoolean(5, false);
            
            // Convert the network string to a package name.
            final String shareType = IntentShare.networkToPackage(network);
            // An unrecognised network name returns before any UI work is queued.
            if (shareType == null) {
                return 0;
            }

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                return 0;
            }

             
            
            // The Uri is built on the calling thread before the runnable is queued, so the
            // runnable only captures final values.
            final Uri imgUri = !imagePath.equals("")
                    ? FileContentProvider.createContentUriForFile(activity.getApplicationContext(), imagePath) : null;
          
          
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // sendPost returning false is taken to mean the target app is missing, and
                        // it is only logged.
                        if (IntentShare.sendPost(new Post(null, message, imgUri, url, smartUrl), activity, shareType) == false) {
                            Log.e(TAG, network + " not installed");
                        }
                    } catch (RuntimeException ex) {
                        Log.d(TAG, ex.getLocalizedMessage());
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

}
