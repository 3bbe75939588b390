package com.belnenex.vst.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * 1024 * 1024 = 1 MiB. Each copied entry allocates its own buffer of this size.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024;

	/**
	 * 获得条目注释
	 * 
	 * @param entry
	 *            条目
	 * @return 注释
	 * @throws UnsupportedEncodingException
	 *             不支持该编码
	 */
	public static String getEntryComment(ZipEntry entry) throws UnsupportedEncodingException {
		// An entry without a comment gives null, as ZipEntry.getComment does.
		return entry.getComment() == null ? null : new String(entry.getComment().getBytes("GB2312"), "8859_1");
	}

	/**
	 * 列出压缩包内所有条目
	 * 
	 * @param zipFile
	 *            压缩包文件对象
	 * @return 子项数据
	 * @throws IOException
	 */
	public static ArrayList<String> listEntryNames(File zipFile) throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		Enumeration<?> entries = openZipEntries(zipFile);
		ZipEntry entry = null;
		while (entries.hasMoreElements()) {
			entry = (ZipEntry) entries.nextElement();
			// The names as ZipFile decodes them, as extractMatching matches them.
			result.add(entry.getName());
		}

		return result;
	}

	/**
	 * 解压名称中包含指定字符串的条目
	 * 
	 * @param zipFile
	 *            压缩包文件对象
	 * @param expandTo
	 *            解压缩到哪个文件夹
	 * @param part
	 *            条目名称需包含的字符串
	 * @return 解压出的文件
	 * @throws IOException
	 */
	public static ArrayList<File> extractMatching(File zipFile, String expandTo, String part) throws IOException {
		ArrayList<File> result = new ArrayList<File>();
		File expandFolder = new File(expandTo);
		if (!expandFolder.exists()) {
			// Creates only the last folder level. Parent folders of each entry are created later
			// with mkdirs.
			expandFolder.mkdir();
		}

		InputStream is;
		OutputStream os;

		// ZipFile gives the names already decoded, and the base folder is built the same way.
		File baseDir = new File(expandTo + File.separator);
		ZipFile zf = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> entries = zf.entries();
		ZipEntry e;
		while (entries.hasMoreElements()) {
			e = entries.nextElement();
			if (e.getName().contains(part)) {
				String name = expandTo + File.separator + e.getName();
				File file = new File(name);
				// This check must come before any file is created, so an entry whose name resolves
				// outside the target folder is rejected first.
				ensureInside(baseDir, file, e.getName());
				if (e.isDirectory()) {
					file.mkdirs();
					continue;
				}
				is = zf.getInputStream(e);

				if (!file.exists()) {
					File dir = file.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}
					file.createNewFile(); // 新建文件
				}

				os = new FileOutputStream(file); // 打开文件输出流
				byte buffer[] = new byte[BUFFER_SIZE];

				int size = 0;
				// Each read is copied until the stream is exhausted. An existing file is
				// overwritten from the start.
				while ((size = is.read(buffer)) > 0) {
					os.write(buffer, 0, size);
				}

				is.close();
				os.close();

				result.add(file);
			}
		}
		zf.close();

		return result;
	}

	/**
	 * 解压缩文件
	 * 
	 * @param zipFile
	 *            压缩包文件对象
	 * @param expandTo
	 *            解压缩到哪个文件夹
	 * @throws IOException
	 */
	public static void unzip(File zipFile, String expandTo) throws IOException {
		File expandFolder = new File(expandTo);
		if (!expandFolder.exists()) {
			expandFolder.mkdirs();
		}

		InputStream is;
		OutputStream os;

		// Same base folder as in extractMatching, so ensureInside compares paths built the same way.
		File baseDir = new File(expandTo + File.separator);
		ZipFile zf = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> entries = zf.entries();
		ZipEntry e;
		while (entries.hasMoreElements()) {
			e = entries.nextElement();

			String name = expandTo + File.separator + e.getName();
			File file = new File(name);
			// The check runs before the parent folders or the file are created, so a rejected
			// entry leaves nothing on disk.
			ensureInside(baseDir, file, e.getName());
			if (e.isDirectory()) {
				file.mkdirs();
				continue;
			}
			is = zf.getInputStream(e);
			if (!file.exists()) {
				File dir = file.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}

				file.createNewFile(); // 新建文件
			}

			os = new FileOutputStream(file); // 打开文件输出流
			byte buffer[] = new byte[BUFFER_SIZE];
			int size = 0;
			while ((size = is.read(buffer)) > 0) {
				os.write(buffer, 0, size);
			}

			is.close();
			os.close();
		}
		zf.close();
	}

	private static void ensureInside(File baseDir, File file, String entryName) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A separator is appended so that a sibling such as /a/bc does not pass as lying inside
		// base /a/b.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The base folder itself is accepted, so an entry that resolves to the target folder
		// passes.
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
	}

	public static String getEntryName(ZipEntry entry) throws UnsupportedEncodingException {
		return new String(entry.getName().getBytes("GB2312"), "8859_1");
	}

	public static Enumeration<?> openZipEntries(File zipFile) throws IOException {
		// The entries are read into a list, so the ZipFile is closed before they are returned.
		ZipFile zf = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> entries = Collections.enumeration(Collections.list(zf.entries()));
		zf.close();
		return entries;
	}

	public static void addToZip(File toZip, ZipOutputStream zos, String baseName) throws IOException {
		// At the top level baseName is empty, so no leading separator is added. For example, ""
		// plus "docs" gives "docs", and a file inside it becomes "docs/a.txt": zip entry names
		// always use "/".
		baseName += (baseName.trim().length() == 0 ? "" : "/") + toZip.getName();
		if (!toZip.isDirectory()) {
			byte[] buffer = new byte[BUFFER_SIZE];
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(toZip), BUFFER_SIZE);
			zos.putNextEntry(new ZipEntry(baseName));
			int size = 0;
			while ((size = is.read(buffer)) != -1) {
				zos.write(buffer, 0, size);
			}
			is.close();
			zos.flush();
			zos.closeEntry();
		} else {
			// Folders add no entry of their own. An empty folder therefore leaves nothing in the
			// archive.
			File[] froms = toZip.listFiles();
			for (File file : froms) {
				addToZip(file, zos, baseName);
			}
		}
	}

	/**
	 * 压缩多个文件或文件夹
	 * 
	 * @param files
	 *            要压缩的文件或文件夹
	 * @param zipFile
	 *            目标压缩包
	 * @throws IOException
	 */
	public static void zipFiles(Collection<File> files, File zipFile) throws IOException {
		if (!zipFile.exists()) {
			zipFile.createNewFile();
		}

		// If the target file already exists, its old contents are replaced.
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
		for (File file : files) {
			addToZip(file, zos, "");
		}

		zos.close();
	}

	/**
	 * 压缩多个文件或文件夹并设置压缩包注释
	 * 
	 * @param folder
	 *            要压缩的文件或文件夹
	 * @param zipFile
	 *            目标压缩包
	 * @param comment
	 *            压缩包注释
	 * @throws IOException
	 */
	public static void zipFilesWithComment(Collection<File> folder, File zipFile, String comment) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
		for (File f : folder) {
			addToZip(f, zos, "");
		}
		
		// The archive comment is stored in the central directory, which is written on close, so it
		// must be set before close().
		zos.setComment(comment);
		zos.close();
	}

	/**
	 * 压缩多个文件或文件夹
	 * 
	 * @param files
	 *            要压缩的文件或文件夹
	 * @param zipFile
	 *            目标压缩包
	 * @throws IOException
	 */
	public static void zipFiles(File[] files, File zipFile) throws IOException {
		if (!zipFile.exists()) {
			zipFile.createNewFile();
		}
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));

		for (File file : files) {
			addToZip(file, zos, "");
		}

		zos.close();
	}
}
