/*
 * Returns the bare names, not paths, of the files in path/folder, skipping any name that contains
 * ".tmp" anywhere. For example, "a.tmp.jpg" is skipped as well. If the folder is missing or is not
 * a directory, the list is empty.
 */
package com.bratelix.ksynclib.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件下载的辅助类
 *
 */
public class KFileDownUtil {

    /**
     * 获取文件夹里面已经存在的文件
     *
     * @param path
     * @param folder
     * @return
     */
    public static List<String> getFolderExistFiles(String path, String folder) {
        List<String> existsFiles = new ArrayList<>();
        File folderFile = new File(path, folder);
        if (folderFile.exists() && folderFile.isDirectory()) {
            File[] files = folderFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // The filter checks the whole name with contains rather than the ending, so
                    // ".tmp" in the middle of a name also excludes it.
                    return !filename.contains(".tmp");
                }
            });
            for (File file : files) {
                existsFiles.add(file.getName());
            }
        }
        return existsFiles;
    }
}
