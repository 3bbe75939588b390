/*
 * Walks every storage root recursively on a background thread and sorts the files it finds into
 * images grouped by directory, audio, video, documents and APKs, then offers those results and a
 * plain directory listing to callers. startSearch stops and joins any earlier search, clears the
 * shared result lists and starts a SearchThread. scanDirectory fills the lists while the running
 * flag stays true, and notifyProgress posts to a Handler so the listener hears of progress at most
 * once a second and once more when the scan ends. The getters return the live lists the search
 * thread writes, so readers should wait for the final notice.
 */
package com.zalletia.escreen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalletia.belnenex.MimeUtil;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileSearcher {
    private final int maxDepth = 1;
    /**
     * Set by getInstance; volatile so the double-checked lock there publishes a fully built
     * object.
     */
    private volatile static FileSearcher instance;
    public interface OnSearchListener {
        public void onSearchOver();
    }
    /**
     * Storage roots are fixed here from FileUtils.getStorageDirs, so storage mounted later is not
     * seen by this instance.
     */
    public FileSearcher(Context context) {
        roots = FileUtils.getStorageDirs(context);
    }
    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static FileSearcher getInstance(Context context) {
        if (instance == null) {
            synchronized (FileSearcher.class) {
                if (instance == null) {
                    instance = new FileSearcher(context);
                }
            }
        }
        return instance;
    }
    private long lastNotifyTime = 0;
    /**
     * Takes the looper of the thread that constructs the searcher, so onSearchOver runs on that
     * thread, not on the search thread; the same callback fires for throttled progress and for the
     * final notice.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (listener != null)
                    listener.onSearchOver();
            }
        };
    };
    // Notifies the listener at most once per second unless forced
    private void notifyProgress(boolean over) {
        // With lastNotifyTime at 0 the first file always notifies; after that, a file 800 ms after
        // the last notice is skipped and one 1200 ms after is sent.
        if (System.currentTimeMillis() - lastNotifyTime > 1000 || over) {
            handler.sendEmptyMessage(1);
            lastNotifyTime = System.currentTimeMillis();
        }
    }
    /**
     * Directories matching this fixed list, ignoring case, or whose names start with a dot are not
     * descended into.
     */
    private boolean isSkippedName(String name) {
        return name.equals(".") || name.equals("..")
                || name.equalsIgnoreCase("Android")
                || name.equalsIgnoreCase("LOST.DIR")
                || name.equalsIgnoreCase("tencentmapsdk")
                || name.equalsIgnoreCase("taobao") 
                || name.equalsIgnoreCase("alipay") 
                || name.equalsIgnoreCase("navione") 
                || name.equalsIgnoreCase("picstore") 
                || name.equalsIgnoreCase("qzone") 
                || name.equalsIgnoreCase("tencent") 
                || name.equalsIgnoreCase("brut.googlemaps")
                || name.startsWith(".");
    }
    private boolean isAudio(File file) {
        return MimeUtil.getMimeType(file.getAbsolutePath()).startsWith("audio/");
    }
    private boolean isVideo(File file) {
        return MimeUtil.getMimeType(file.getAbsolutePath()).startsWith("video/");
    }
    /**
     * Documents go by extension alone, ignoring case, while images, audio and video go by the MIME
     * type derived from the path.
     */
    private boolean isDocument(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".txt")
                || name.endsWith(".pdf") || name.endsWith(".doc")
                || name.endsWith(".docx") || name.endsWith(".xls")
                || name.endsWith(".xlsx") || name.endsWith(".ppt")
                || name.endsWith(".pptx");
    }
    private boolean isApk(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".apk");
    }
    
    /**
     * Depth-first walk: each subdirectory is scanned as soon as it is met, and each file lands in
     * at most one list, tested in image, audio, video, document, APK order.
     */
    private void scanDirectory(File dir) {
        // listFiles gives null for unreadable directories, which are then skipped.
        File[] fileList = dir.listFiles();
        ArrayList<File> images = new ArrayList<File>();
        // Only records that an image was seen; its parent is this directory, whose path becomes
        // the key in imagesByDir.
        File last = null;
        if (fileList != null) {
            for (File ff : fileList) {
                // Checked per entry so stopSearch ends the walk quickly; a directory cut short
                // still files the images found so far.
                if (!running)
                    break;
                if (ff.isDirectory()) {
                    if (isSkippedName(ff.getName())) {
                        continue;
                    }
                    scanDirectory(ff);
                } else if (isImage(ff) ) {
                    last = ff;
                    images.add(ff);
                } else if (isAudio(ff)) {
                    audioFiles.add(ff);
                } else if (isVideo(ff)) {
                    videoFiles.add(ff);
                } else if (isDocument(ff)) {
                    docFiles.add(ff);
                } else if (isApk(ff)) {
                    apkFiles.add(ff);
                }
                notifyProgress(false);
            }
            // Only directories holding at least one image reach resultDirs, each with its image
            // list ordered newest first.
            if (last != null) {
                resultDirs.add(last.getParentFile());
                sortFiles(images, SORT_BY_TIME);
                imagesByDir.put(last.getParent(), images);
            }
        }
    }
   /**
    * Scans the roots in order, then sorts resultDirs newest first and the other lists by name
    * before the forced final notice; after stopSearch the remaining roots return at once, so that
    * notice still comes.
    */
   class SearchThread extends Thread {
        @Override
        public void run() {
            for (File root : roots) {
                scanDirectory(root);
            }
            sortFiles(resultDirs, SORT_BY_TIME);
            sortFiles(audioFiles, SORT_BY_NAME);
            sortFiles(videoFiles, SORT_BY_NAME);
            sortFiles(docFiles, SORT_BY_NAME);
            sortFiles(apkFiles, SORT_BY_NAME);
            notifyProgress(true);
            DebugLog.logError("search over");
        }
    }
    private final int SORT_BY_NAME = 1;
    private final int SORT_BY_TIME = 2;
    private final int SORT_BY_SIZE = 3;
    private SearchThread searchThread = null;
    /**
     * Written by the search thread without locking; the getters hand out these very lists.
     */
    private ArrayList<File> resultDirs = new ArrayList<File>();
    private HashMap<String, ArrayList<File>> imagesByDir = new HashMap<String, ArrayList<File>>();
    private List<File> audioFiles = new ArrayList<File>(); 
    private List<File> videoFiles = new ArrayList<File>(); 
    private List<File> docFiles = new ArrayList<File>(); 
    private List<File> apkFiles = new ArrayList<File>(); 
    private OnSearchListener listener;
    private ArrayList<File> roots;
    /**
     * Cleared by stopSearch on the caller's thread and read by the search thread, hence volatile.
     */
    private volatile boolean running = false;
    public ArrayList<File> getResultDirs() {
        return resultDirs;
    }
    /**
     * Gives null when the directory held no images or was not scanned; the key is the path string,
     * so dir must be in the same form the scan produced.
     */
    public ArrayList<File> getImagesIn(File dir) {
        return imagesByDir.get(dir.getPath());
    }
    /**
     * The old thread is told to stop and waited for before the results are cleared, so it cannot
     * add entries to the new lists.
     */
    public void startSearch(OnSearchListener listener) {
        stopSearch();
        try {
            // A thread from an earlier call may still be running; join waits for it, and an
            // interrupt skips the wait and clears anyway.
            if (searchThread != null) {
                searchThread.join();
            }
        } catch (InterruptedException e) {
        }
        clearResults();
        this.listener = listener;
        running = true;
        searchThread = new SearchThread();
        searchThread.start();
    }
	/**
	 * Sorts in place with directories before files; otherwise name order uses the Chinese-locale
	 * collator and time order puts newer first, e.g. files modified at 200 and 100 sort as 200,
	 * 100. Any exception from the sort is printed and swallowed.
	 */
	public void sortFiles(List<File> files, final int sortType) {
		try {
			Collections.sort(files, new Comparator() {
				@SuppressLint("NewApi")
				public int compareFiles(File nf1, File nf2) {
					if (nf1.isDirectory() && nf2.isFile()) {
						return -1;
					} else if (nf1.isFile() && nf2.isDirectory()) {
						return 1;
					} else {
						switch (sortType) {
						case SORT_BY_NAME:
							return Collator.getInstance(Locale.CHINA).compare(
									nf1.getName(), nf2.getName());
						case SORT_BY_TIME:
							return Long.compare(nf2.lastModified(), nf1.lastModified());
						case SORT_BY_SIZE:
							return nf1.getTotalSpace() <= nf2.getTotalSpace()?0:1;
						}
						return 0;
					}
				}


				@SuppressLint("NewApi")
				@Override
				public int compare(Object o1, Object o2) {
					return compareFiles((File) o1, (File) o2);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    public List<File> getAudioFiles() {
        return audioFiles;
    }
    /**
     * With more than one root, a directory counts as root when it is the parent of some root; with
     * one root it must equal that root, compared by absolute path.
     */
    public boolean isRoot(File file){
    	if(roots.size() > 1){
    		for(File f: roots){
    			File parent = f.getParentFile();
    			if(parent.getAbsolutePath().equals(file.getAbsolutePath())){
    				return true;
    			}
    		}
    	}else{
    		for(File f: roots){
    			if(f.getAbsolutePath().equals(file.getAbsolutePath())){
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
    public List<File> getVideoFiles() {
        return videoFiles;
    }
    public boolean isImage(File ff) {
        return MimeUtil.getMimeType(ff.getAbsolutePath()).startsWith("image/");
    }
    /**
     * Non-root directories get an added entry named ".#" in the parent directory, e.g. /a/b yields
     * /a/.#; it goes in before the hidden-name filter and is then sorted with the rest by name.
     */
    public ArrayList<File> listDirectory(File dir) {
        ArrayList<File> files = new ArrayList<File>();
        if(!isRoot(dir))
        	files.add(new File(dir.getParent()+"/.#"));
        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File ff : fileList) {
                // Entries with a leading dot are left out of the listing.
                if (ff.getName().startsWith(".")) {
                    continue;
                }
                files.add(ff);
            }
        }
        sortFiles(files, SORT_BY_NAME);
        return files;
    }
    public List<File> getDocFiles() {
        return docFiles;
    }
    public List<File> getApkFiles() {
        return apkFiles;
    }
    public ArrayList<File> getRoots() {
        return roots;
    }
    public void clearResults() {
        resultDirs.clear();
        imagesByDir.clear();
        docFiles.clear();
        videoFiles.clear();
        audioFiles.clear();
        apkFiles.clear();
    }
    /**
     * Only signals the thread; results keep what was found until clearResults or the next
     * startSearch.
     */
    public void stopSearch() {
        if (searchThread != null) {
            running = false;
        }
    }
}
