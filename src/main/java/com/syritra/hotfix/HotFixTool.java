package com.syritra.hotfix;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class HotFixTool {

	public static long GetFreeDiskSpace(){
		long free_space = 0;
		try{
			File sd_path = Environment.getDataDirectory();
			StatFs statFS = new StatFs(sd_path.getPath());
			long blockSize = statFS.getAvailableBytes();
			long megAvailable = blockSize / (1024 * 1024);
			free_space = megAvailable;
		}catch (Throwable e){

		}
		return free_space;
	}
	
}
