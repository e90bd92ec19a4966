// Part of the Storage replacement (see FirebaseStorage): a download to a local file.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
	FileDownloadTask(Task<TaskSnapshot> task) {
		super(task);
	}

	public static class TaskSnapshot {
	}
}
