/*
 * Static helpers for free-space queries, folder lookup or creation, recursive deletion, and moving
 * a file by rename while backing up any file it replaces. The public methods reject null or empty
 * arguments with IllegalArgumentException, report missing or uncreatable paths with
 * FileNotFoundException, and report failed renames with FileMoveFailedException. deleteFolder
 * relies on deleteFiles, which walks the tree with an explicit list instead of recursion. moveFile
 * restores the backed-up destination when the move fails.
 */
package com.belnonex.pfu.util;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * ファイルに関する汎用的な処理を集めたユーティリティクラス。
 */
public class FileUtils {
	private static final int RETRY_INTERVAL = 100;
	private static final int RETRY_NUM = 30;
	
	/**
	 * 指定された場所のファイル格納用空き容量をバイトで取得する。
	 * @param root ファイル格納場所
	 * @return 空き容量(Byte)
	 */
	public static long getFreeSpaceSize(String root) {
		// A null or empty path fails here; a nonempty but invalid path makes StatFs throw
		// IllegalArgumentException instead.
		if(TextUtils.isEmpty(root)) {
			throw new IllegalArgumentException("path is null or empty.");
		}
		
		StatFs stat = new StatFs(root);
		long block = stat.getAvailableBlocks();
		// block is a long, so the product is computed in long and does not overflow for large
		// volumes; for example, 1000 blocks of 4096 bytes gives 4096000.
		long freeSpaceSize = block * stat.getBlockSize();
				
		return freeSpaceSize;
	}
	
	/**
	 * 指定した空き容量(Byte)を超える容量が存在するか調べる。
	 * 
	 * @param root ファイル保存先のディレクトリ
	 * @return true：容量あり、false：容量不足
	 */
	public static boolean existsFreeSpace(String root, long thresholdSize) {
		long nFreeSize = getFreeSpaceSize(root);
		
		// The comparison is strict: exactly thresholdSize free bytes yields false.
		return nFreeSize > thresholdSize;
	}
	
	
	/**
	 * 指定したディレクトリから指定したフォルダを取得する。フォルダが存在しない場合、
	 * フォルダを作成して返す。
	 * 
	 * @param parentFolder
	 * @param folderName
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getFolder(String parentFolder, String folderName) 
			throws FileNotFoundException {
		// Delegates with creation enabled.
		return getFolder(parentFolder, folderName, true);
	}
	
	/**
	 * 指定したディレクトリから指定したフォルダを取得する。
	 * 
	 * <p>createIfNotExistsが<code>true</code>の場合、
	 * フォルダが存在しない場合はフォルダを作成して返す。</p>
	 * 
	 * <p>createIfNotExistsが<code>false</code>の場合、
	 * フォルダが存在しない場合も作成せずにそのパスを返す。</p>
	 * 
	 * @param parentFolder
	 * @param folderName
	 * @param createIfNotExists
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getFolder(String parentFolder, String folderName, boolean createIfNotExists) 
			throws FileNotFoundException {
		// The exception message is the bad argument itself, so it is null or empty.
		if (TextUtils.isEmpty(parentFolder)) {
			throw new IllegalArgumentException(parentFolder);
		}
		if (TextUtils.isEmpty(folderName)) {
			throw new IllegalArgumentException(folderName);
		}
		
		File folder = new File(parentFolder, folderName);
		
		// 存在するとき
		if (folder.exists()) {
			// An existing path is returned as is, even when it is a plain file rather than a
			// folder.
			return folder;
		}

		// 存在しないとき
		if (createIfNotExists) {
			// フォルダを作成する
			if (!folder.mkdirs()) {
				// フォルダの作成に失敗したとき
				throw new FileNotFoundException(folder.getAbsolutePath());
			}
		}
		
		// With createIfNotExists false, this can be a path that does not exist yet.
		return folder;
	}
	
    /**
     * 指定したフォルダ内の下位のフォルダ・ファイルを削除する。
     * フォルダ自身も削除する。
     * 
     * @param folder
     * @return 削除の結果が成功ならtrue
     */
    public static boolean deleteFolder(File folder) {
    	if (folder == null) {
    		throw new IllegalArgumentException("folder is null");
    	}
    	
    	// Success is judged at the end: if deleteFiles stopped early, the folder is still
    	// non-empty, delete fails and false is returned.
    	FileUtils.deleteFiles(folder);
        if (folder.exists()) {
        	return folder.delete();
        }
        // A folder that does not exist counts as deleted.
        return true;
    }
	

    /**
     * 指定したフォルダ・ファイルを削除する。
     * 指定したフォルダがディレクトリのときの動作は、複数のフォルダの場合でも再起呼び出し不要。<BR/>
     * ex.<BR/>
     *  ●   削除ファイル
     *  ○   フォルダ
     * 
     * ○test1<BR/>
     *      ● file1.txt<BR/>
     *      ● file2.txt<BR/>
     *      ● file3.txt<BR/>
     *      ○ test2<BR/>
     *          ● file9.txt<BR/>
     *          ○ test3<BR/>
     *              ● file1.txt<BR/>
     *              ● file8.txt<BR/>
     *      ○ test4<BR/>
     *          ● file5.txt<BR/>
     *          ○ test5<BR/>
     *              ● file6.txt<BR/>
     *              ○ empty9<BR/>
     *              ○ empty5<BR/>
     *              ○ empty8<BR/>
     *      ○ empty6<BR/>
     *      ○ test6<BR/>
     *          ● file7.txt<BR/>
     *          ○ empty12<BR/>
     *          ○ empty3<BR/>
     *          ○ empty4<BR/>
     *          ○ empty7<BR/>
     *          ○ empty10<BR/>
     *          ○ test7<BR/>
     *          ○ test10<BR/>
     *              ● file66.txt<BR/>
     *              ○ empty21<BR/>
     *              ○ empty22<BR/>
     *              ○ empty23<BR/>
     *              ○ empty24<BR/>
     *              ○ test31<BR/>
     *              ○ test32<BR/>
     *              ○ test33<BR/>
     *              ○ test34<BR/>
     *          ● file88.txt<BR/>
     *          ● file99.txt<BR/>
     *      ○ empty11
     * 
     * @param file
     */
    private static boolean deleteFiles(final File file) {
        // For a directory, this removes everything inside but not the directory itself, without
        // recursion: fileList acts as a stack of absolute paths whose head is always handled next.
        // It returns false at the first entry that cannot be deleted and leaves the rest in place;
        // a non-directory is simply deleted.
        final char sep = File.separatorChar;
        if (file.isDirectory()) {
            final String[] list = file.list();
            // list returns null when the directory cannot be read, and that case is treated the
            // same as an empty directory.
            if (list == null || list.length == 0) {
            	// 空のフォルダ
            	return true;
            }
            
            // フォルダ配下のすべてのファイル・フォルダのフルパスをリスト化
            final Vector<String> fileList = new Vector<String>(list.length);
            
            for (int i = 0; i < list.length; i++) {
                fileList.addElement(new StringBuffer(file.getAbsolutePath())
                                        .append(sep).append(list[i]).toString());
            }

            // ファイル・フォルダの削除
            // ただしフォルダは空にした時点で削除
            while (fileList.size() != 0) {
                // フォルダ配下が0になるまで上から順に要素を取り出して処理する。
                while (fileList.size() > 0) {
                    // The head is always the one handled; deleting it or expanding it decides what
                    // sits at index 0 next.
                    final String path = fileList.elementAt(0);
                    
                    final File child = new File(path);
                    
                    if (child.isFile()) {
                        if (!child.delete()) {
                        	return false;
                        }
                        // removeElement drops the first matching string, which is the head just
                        // deleted.
                        fileList.removeElement(path);
                    } else {
                        final String[] thisChildList = child.list();
                        
                        if (thisChildList != null && thisChildList.length != 0) {
                            // サブ配下のすべてのファイル・フォルダのフルパスをリスト化
                            int j;
                            // A non-empty folder is replaced by its children at the front,
                            // followed by the folder itself, so it is revisited only once they are
                            // gone. Example: [a, b] with a holding x and y becomes [a/x, a/y, a,
                            // b]; after x and y are deleted, a is empty and is deleted, then b.
                            fileList.removeElement(path);
                            for (j = 0; j < thisChildList.length; j++) {
                                fileList.insertElementAt(new StringBuffer(path)
                                        .append(sep).append(thisChildList[j])
                                        .toString(), j + 0);
                            }
                            // Here j equals the child count, so the folder is placed directly
                            // after its children.
                            fileList.insertElementAt(path, j + 0);
                        } else {
                        	// 空のフォルダを削除
                            if (!child.delete()) {
                            	return false;
                            }
                            fileList.removeElement(path);
                        }
                    }
                }
            }
            
            return true;
        }
        
        // A plain file or a missing path goes straight to delete, which returns false when nothing
        // was removed.
        return file.delete();
    }
    
    /**
     * 指定したファイルを移動する。上書きを許可する。
     * 
     * @param srcFilePath 移動元のファイルの絶対パス
     * @param destFilePath 移動先のファイルの絶対パス
     * @throws FileNotFoundException destFilePathのディレクトリが存在しないかつ作成もできない場合に送出される。
     * @throws NotAllowOverwriteException overwriteがfalseの場合で、destFilePathのファイルが既存の場合に送出される。
     * @throws FileMoveFailedException ファイルの移動に失敗したときに送出される。
     * @throws IllegalArgumentException srcFilePath、またはdestFilePathがnullまたは空文字のときに送出される。
     */
    public static void moveFile(String srcFilePath, String destFilePath) throws FileNotFoundException, NotAllowOverwriteException, FileMoveFailedException {
    	// Overwrite is allowed, so an existing destination is replaced.
    	moveFile(srcFilePath, destFilePath, true);
    }
    
    /**
     * 指定したファイルを移動する。
     * 
     * @param srcFilePath 移動元のファイルの絶対パス
     * @param destFilePath 移動先のファイルの絶対パス
     * @param overwrite 上書きを許可するときはtrueを指定する。
     * @throws FileNotFoundException destFilePathのディレクトリが存在しないかつ作成もできない場合に送出される。
     * @throws NotAllowOverwriteException overwriteがfalseの場合で、destFilePathのファイルが既存の場合に送出される。
     * @throws FileMoveFailedException ファイルの移動に失敗したときに送出される。
     * @throws IllegalArgumentException srcFilePath、またはdestFilePathがnullまたは空文字のときに送出される。
     */
    public static void moveFile(String srcFilePath, String destFilePath, boolean overwrite) throws FileNotFoundException, NotAllowOverwriteException, FileMoveFailedException {
        // 引数に対する仮チェック
        if (srcFilePath == null || srcFilePath.length() == 0) {
            throw new IllegalArgumentException("srcFilePath is null or empty.");
        }
        if (destFilePath == null || destFilePath.length() == 0) {
            throw new IllegalArgumentException("destFilePath is null or empty.");
        }
        
        // src files
        File srcFile = new File(srcFilePath);
        
        // 存在チェック
        if (!srcFile.exists()) {
        	throw new FileNotFoundException(srcFilePath);
        }
        // An unreadable source is reported the same way as a missing one.
        if (!srcFile.canRead()) {
        	throw new FileNotFoundException(srcFilePath);
        }
        
        // check directory of dest file
        // create folder if not exists
        File destFile = new File(destFilePath);
        // destFilePath must include a directory part: for a bare file name getParent returns null
        // and new File(null) throws NullPointerException.
        File destParent = new File(destFile.getParent());
        if (!destParent.exists()) {
        	// ディレクトリが存在しないので作成する。
        	if (!destParent.mkdirs()) {
        		// ディレクトリの作成に失敗したとき
        		throw new FileNotFoundException(destParent.getAbsolutePath());
        	}
        }
        
        // 上書きチェック
        boolean existsDestFile = destFile.exists();
        // This check runs after the parent folder was created, so a refused overwrite can still
        // leave new folders behind.
        if (existsDestFile && !overwrite) {
        	throw new NotAllowOverwriteException(destFilePath);
        }
        
        // ファイルの移動
        // 同一マウントのみ使用想定のため、renameToだけ使用する。
        File backupFile = null;
        boolean backedUp = false;
        try {
        	if (existsDestFile) {
        		// 移動先ファイル名のバックアップ
        		backupFile = new File(destFile.getParentFile(), destFile.getName() + ".ORG");
            	if (!destFile.renameTo(backupFile)) {
            		throw new FileMoveFailedException(getFileMoveFailedDetailMessage(
            				destFilePath, backupFile.getAbsolutePath()));
            	}
            	backedUp = true;
        	}
        	// ファイルの移動に失敗した場合は例外がスローされる
        	if (!srcFile.renameTo(destFile)) {
        		throw new FileMoveFailedException(getFileMoveFailedDetailMessage(
        				srcFilePath, destFilePath));
        	}
        } catch(Throwable ex) {
        	// Any failure after the backup, including the move itself failing, renames the backup
        	// back to the destination name before rethrowing.
        	if (backedUp) {
        		// 例外がスローされたらファイルのリストアを行う
        		backupFile.renameTo(destFile);
        	}
        	
        	// Rethrowing a caught Throwable compiles because Java's precise rethrow narrows it to
        	// the checked exceptions the try block can actually throw.
        	throw ex;
        }
        if (backedUp) {
        	// 移動に成功したらバックアップファイルを削除する。
        	backupFile.delete();
        }
    }

    /**
     * Builds "from->to" for the exception message, for example "/a/x.pdf->/b/x.pdf".
     */
    private static String getFileMoveFailedDetailMessage(String filePathFrom, String filePathTo) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(filePathFrom).append("->").append(filePathTo);
		return buffer.toString();
    }

    /**
     * Private constructor prevents instances outside this class.
     */
    private FileUtils() {
    }
}
