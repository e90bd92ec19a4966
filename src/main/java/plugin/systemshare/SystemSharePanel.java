/*
 * Backs the Lua call systemSharePanel(message, imagePath, url, smartUrl), which returns no values
 * to Lua. It builds a Post with the same fields that share uses, but it picks no network. Instead,
 * on the UI thread, it passes the Post to IntentShare.showSelector so the user chooses the target
 * app. A non-empty image path is turned into a content Uri first.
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
 * Implements the systemSharePanel Lua API function.
 * <p>
 * Allows the user to share content using the system share UI
 */
public class SystemSharePanel implements NamedJavaFunction {

    private static final String TAG = "CoronaSharePanel";

    @Override
    public String getName() {
        return "systemSharePanel";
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
        	final String message= L.checkString(1);
            Log.i(TAG, "message:"+message);
        	// imagePath defaults to the empty string, which means no image; url defaults to null
        	// and smartUrl to false.
        	final String imagePath = L.checkString(2, "");
            final String url = L.checkString(3, null);
            
            final boolean smartUrl= L.checkBoolean(4, false);
            
            
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null) {
                return 0;
            }

             
            
            // A non-empty path is exposed through Corona's FileContentProvider, so the share
            // carries a content Uri rather than a raw file path.
            final Uri imgUri = !imagePath.equals("")
                    ? FileContentProvider.createContentUriForFile(activity.getApplicationContext(), imagePath) : null;
          
          
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The selector title is a fixed Arabic string, not a Lua argument; runtime
                        // errors while building or showing the selector are logged and dropped.
                        IntentShare.showSelector(new Post(null, message, imgUri, url, smartUrl), activity, "أرسل الى اصدقائك او انشر على صفحتك");                    } catch (RuntimeException ex) {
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
