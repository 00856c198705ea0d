/*
 * Decides whether enough storage is left. It measures free bytes on external storage when that is
 * mounted, otherwise on SSDevCtl.m_ConManager.getFilesDir(). It then subtracts the caller's
 * reserve and requires at least 100 MB (104857600 bytes) to remain.
 */
package com.belnonex.pfu.util;

import android.os.Environment;
import android.os.StatFs;

import com.belnonex.pfu.net.SSDevCtl;

import java.io.File;

/**
 * 内部ストレージまたは外部ストレージの空き容量をチェックするクラス。
 *
 */
public class DiskChecker {

    /**
     * 【指定された予約容量を引いた】内部ストレージまたは外部ストレージが100MB以上空きがあるかどうかを判定する
     * @param reserveSize 予約容量
     * @return true:100MB以上空きがある、false:100MB未満の空きしかない。
     */
    public static boolean isStroageAvi(long reserveSize)
    {
    	boolean externalStorageMounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        File rootPath=null;

        long rightNow=0;
        try{
        	if(externalStorageMounted){
        		rootPath = Environment.getExternalStorageDirectory();
        	}else{
        		rootPath = SSDevCtl.m_ConManager.getFilesDir();
        	}
            // Available blocks times block size gives free bytes; a path that StatFs rejects with
            // IllegalArgumentException counts as no space.
            StatFs sf = new StatFs(rootPath.getPath());
            long blockSize = sf.getBlockSize();
            long allBlocks = sf.getAvailableBlocks();
            //Byte
            rightNow = allBlocks * blockSize;
        }catch(IllegalArgumentException e) {
        	return false;
        }
        // Example: 300 MB free with a 250 MB reserve leaves 50 MB, below the 100 MB limit, so the
        // result is false.
        if(rightNow - reserveSize < 104857600){
        	return false;
        }
        else return true;
    }

}
