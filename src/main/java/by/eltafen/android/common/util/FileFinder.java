package by.eltafen.android.common.util;

import by.eltafen.android.common.http.ISuccess;

import java.io.File;
import java.io.FileFilter;

/**
 * Lists folders and the files of one extension.
 */
public class FileFinder {

    private static final FileFinder INSTANCE = new FileFinder();

    public static FileFinder getInstance() {
        return INSTANCE;
    }

    /**
     * The folders and the files ending with ext (any file when ext is null) in path, or null
     * when path cannot be listed. With a callback, the folders are searched down too and each
     * matching file is handed to it, on the calling thread.
     */
    public File[] getAllDirectoriesWithFiles(String path, final String ext, ISuccess<File> callback) {
        File[] files = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || ext == null || file.getName().toLowerCase().endsWith(ext.toLowerCase());
            }
        });
        if (files != null && callback != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    getAllDirectoriesWithFiles(file.getPath(), ext, callback);
                } else {
                    callback.success(file);
                }
            }
        }
        return files;
    }

}
