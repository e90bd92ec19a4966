// Stand-in for the Corona engine's FileServices: the plugins only construct it.
package com.ansca.corona.storage;

import android.content.Context;

public class FileServices {
	public FileServices(Context context) {
	}
}
