/*
 * Registers the plugin's Lua library and listens to Corona runtime lifecycle events. When Corona
 * loads the plugin, invoke registers six functions under the library name it receives and leaves
 * that table for Lua; of the lifecycle hooks, only onExiting does any work, releasing the listener
 * reference. The nested Invite function reads an options table and builds a Google App Invite
 * intent. It launches the intent on the UI thread once the overlay permission check passes, then
 * hands the number of invitations sent to a Lua callback, posting that call back to the Corona
 * runtime through a task dispatcher.
 */
package plugin.systemshare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String EVENT_NAME = "pluginlibraryevent";
	
	private int fListener;
	public LuaLoader()
	{
		// REFNIL means no Lua registry reference is held.
		fListener = CoronaLua.REFNIL;

		// Registering with CoronaEnvironment is what makes the runtime call the lifecycle methods
		// below, including onExiting.
		CoronaEnvironment.addRuntimeListener(this);
	}
  @SuppressWarnings("unused")
	@Override
	public int invoke(LuaState L)
	{
		// Corona passes the library name as the first argument; register fills the table of that
		// name and leaves it on the stack, which is the single value returned.
		String libName = L.toString( 1 );
		
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
    			new Share(),
    			new SystemSharePanel(),
    			new IsServiceInstalled(),
    			new OpenApp(),
    			new UpTime(),
    			new Invite(),
    		};
    
    		L.register(libName, luaFunctions);

    		return 1;
	}

	/**
	 * The lifecycle hooks other than onExiting are left empty.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{

	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		
		
	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
	}
	@Override
	public void onResumed(CoronaRuntime runtime)
	{
	}
	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		// Frees the registry slot before the Lua state goes away; REFNIL then marks it as released.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = CoronaLua.REFNIL;
	}
  
  /**
   * Lua function invite(title, options, callback). The title seeds the IntentBuilder, known option
   * keys set its fields, and the callback stays in the Lua registry until the invite activity
   * returns a result.
   */
  class Invite implements NamedJavaFunction {
    
      /**
       * Request code sent with the overlay-permission settings screen; the invite screen itself
       * uses the code returned by registerActivityResultHandler instead.
       */
      public static final int REQUEST_CODE = 65622;

  	    private static final String TAG = "invite";
  
      @Override
      public String getName() {
          return "invite";
      }
      
       		/**
       		 * Copies the input to the output in 1024-byte chunks until read returns -1, then
       		 * closes both streams; exceptions are only logged.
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
            /**
             * Returns true when the app may draw over other apps; otherwise it opens this
             * package's overlay settings page with REQUEST_CODE and returns false.
             */
            public boolean checkDrawOverlayPermission(final Activity activity) {
			if (!Settings.canDrawOverlays(activity)) {
				activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + activity.getPackageName())), REQUEST_CODE);
				return false;
			} else {
				return true;
			}
		}
  
  
  
          @Override
          public int invoke(LuaState state) {
  
              try {
                  final String title = state.checkString(1);
                  state.checkType(2, LuaType.TABLE);
                  try {
                    // A missing or non-function third argument is printed and returns no values
                    // before anything is stored or built.
                    state.checkType(3, LuaType.FUNCTION);
                    }
                    catch (Exception ex) {
                      ex.printStackTrace();
                      return 0;
                    }
                    
                    // ref pops the copied callback into the registry; the integer key is what the
                    // result task later uses to fetch and release it.
                    state.pushValue(3);
                  final int luaFunctionReferenceKey = state.ref(LuaState.REGISTRYINDEX);
                  
                  
                  // Created here while the Lua state is at hand, so a result that arrives later
                  // from the activity can be posted back to this runtime.
                  final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(state);
                  
                  final AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(title);
                  
                  // Standard Lua table walk: nil starts next at the first key, each step leaves
                  // the key at -2 and the value at -1, and popping the value keeps the key on top
                  // for the following next call.
                  state.pushNil();
                  while (state.next(2)) {
                      // Keys are compared as strings; keys not named below are ignored.
                      final String k = state.toString(-2);
                      
                      
                      if (k.equals("message")) builder.setMessage(state.toString(-1));
                      else if (k.equals("link")) builder.setDeepLink(Uri.parse(state.toString(-1)));
                      else if (k.equals("imgPath")) {
                          // The image is copied to Pictures/corona.png in external storage and the
                          // builder gets a file Uri for that copy; a path that cannot be opened
                          // throws here and ends the whole call in the outer catch.
                          String imgPath=state.toString(-1) ;
                          FileInputStream inputStream = new FileInputStream(imgPath);
                          
                          String folderPath = Environment.getExternalStorageDirectory() + File.separator
    									+ "Pictures";
			   File file = new File(folderPath, "corona.png");
			   copyFile(inputStream, new FileOutputStream(file));	
			   
			   builder.setCustomImage(Uri.fromFile(file));
                      }
                      else if (k.equals("action")) builder.setCallToActionText(state.toString(-1));
                      else if (k.equals("emailSubject")) builder.setEmailSubject(state.toString(-1));
                      else if (k.equals("emailContent")) builder.setEmailHtmlContent(state.toString(-1));
                      else if (k.equals("iosAppId")) builder.setOtherPlatformsTargetApplication(1, state.toString(-1));
    
                      
                      state.pop(1);
                  }
                  
                  final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                  
                  if (activity == null)
                      return 0;
                      
 // Launching happens on the UI thread, so invoke returns 0 to Lua at once and the result reaches
 // Lua only through the callback.
 activity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              // Without the overlay permission the settings page opens instead and
                              // the invite is not shown; nothing here retries it.
                              if (checkDrawOverlayPermission(activity)) {
				          showInviteWindow();
				      }
                      
                      }
                      private void showInviteWindow() {
			  
   			
                          // The returned request code is tied to this handler, so the result of
                          // the invite activity started below reaches it.
                          final int requestCode = activity.registerActivityResultHandler(new CoronaActivity.OnActivityResultHandler() {
                              
                              @Override
                              public void onHandleActivityResult(CoronaActivity activity,
                                                                 int requestCode,
                                                                 int resultCode,
                                                                 Intent data) {
                                      // On RESULT_OK the count is the number of invitation ids
                                      // returned, for example 3 when three contacts were invited;
                                      // any other result code, such as a cancel, reports 0.
                                      final int numOfRecipients = resultCode == Activity.RESULT_OK ? AppInviteInvitation.getInvitationIds(resultCode, data).length : 0;
                                      
                                      CoronaRuntimeTask task = new CoronaRuntimeTask() {
                                          @Override
                                          public void executeUsing(CoronaRuntime runtime) {
                                              try {
                                                  LuaState L = runtime.getLuaState();
                                                  // The reference is released right after fetching, so
                                                  // the registry slot is freed even if the call
                                                  // throws; call(1, 0) passes the count as the only
                                                  // argument and discards any results.
                                                  L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                                  L.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                                  L.pushInteger(numOfRecipients);
                                                  L.call(1, 0);
                                              }
                                              catch (Exception ex) {
                                                  ex.printStackTrace();
                                              }
                                          }
                                      };
                                      
                                      // Call the Lua listener on the Corona runtime thread.
                                      dispatcher.send(task);
                              }
                          });
                      // The intent is built only now, after the options loop has configured the
                      // builder.
                      final Intent intent = builder.build();

                          activity.startActivityForResult(intent, requestCode);
                      
                      }
                  });
                  
              }
              catch (Exception ex) {
                  ex.printStackTrace();
              }
  
              return 0;
          }
  
  }
}
