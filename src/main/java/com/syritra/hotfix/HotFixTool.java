/*
 * Reports free space on the device's data partition in whole mebibytes, or 0 if the query throws
 * anything.
 */
package com.syritra.hotfix;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class HotFixTool {

	public static long GetFreeDiskSpace(){
		long free_space = 0;
		try{
			File data_path = Environment.getDataDirectory();
			StatFs statFS = new StatFs(data_path.getPath());
			free_space = statFS.getAvailableBytes() / (1024 * 1024);
		}catch (Throwable e){

		}
		return free_space;
	}
	
}
