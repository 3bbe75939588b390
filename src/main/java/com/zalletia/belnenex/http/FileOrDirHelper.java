/*
 * Deletes a directory tree depth-first: plain files go through deleteFile, subdirectories through
 * recursion, and each directory is removed only after its contents. The first failure stops the
 * walk and returns false, leaving whatever was not yet removed on disk.
 */
package com.zalletia.belnenex.http;

import java.io.File;

public class FileOrDirHelper {

    private FileOrDirHelper() {
    }

    /**
     * 循环向下递归删除文件
     *
     * @param dir 需要删除的文件夹
     * @return true 删除成功 false 删除失败
     */
    public static boolean deleteRecursively(File dir) {
        // A path that is missing or is a plain file returns false without deleting anything.
        if (dir.exists() && dir.isDirectory()) {
            //列出该目录下的所有文件
            File[] files = dir.listFiles();
            //逐个递归删除文件
            boolean result = true;
            //先把文件中的所有文件删除，在删除文件夹
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // deleteFile reports whether the path was an existing file, so a file that
                    // stays behind surfaces later, when dir.delete() fails on the non-empty
                    // directory.
                    result = deleteFile(files[i].getAbsolutePath());
                    //一旦删除失败，则停止再继续删除，将跳过将文件夹删除，直接返回删除失败。
                    if (!result) {
                        break;
                    }
                } else {
                    result = deleteRecursively(files[i]);
                    //一旦删除失败，则停止再继续删除，将跳过将文件夹删除，直接返回删除失败。
                    if (!result) {
                        break;
                    }
                }
            }
            //一旦删除失败，则跳过将文件夹删除，直接返回删除失败。
            if (!result) {
                return false;
            }

            // delete succeeds only on an empty directory, so this runs last; if it fails, control
            // falls through to return false.
            if (dir.delete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除单个文件
     *
     * @param filePath 被删除文件的文件名
     * @return 路径为已存在的文件时返回true，否则返回false
     */
    public static boolean deleteFile(String filePath) {
        boolean flag = false;
        File file = new File(filePath);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }
}
