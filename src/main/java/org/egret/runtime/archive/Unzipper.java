/*
 * Extracts every entry of a zip archive into a target directory and reports byte progress,
 * completion or failure to an optional listener. It stops when the cancel checker reports
 * cancellation. Instances come only from Builder, which always supplies a DefaultCancelChecker
 * unless one is set, while the listener may stay null. extract() runs on the caller's thread: it
 * first sums the declared entry sizes, then walks the entries again, rejecting unsafe names and
 * copying file data in 4 KB chunks. listEntries is a separate static lookup that extracts nothing.
 */
package org.egret.runtime.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.egret.android.util.FileUtil;
import org.egret.egretframeworknative.RuntimeContext;
import org.egret.runtime.executor.CancelChecker;

/**
 * 解压zip文件
 */
public class Unzipper {
	private static final String logTag = Unzipper.class.getSimpleName();

	private final String zipPath;
	private final String targetDir;
	private final CancelChecker cancelChecker;
	private final ProgressListener listener;

	/**
	 * Running totals passed to onProgress; they start at zero and nothing resets them, so a second
	 * extract() on the same instance keeps adding to them.
	 */
	private int extractedBytes;
	private int totalBytes;

	private Unzipper(Builder builder){
		this.zipPath = builder.zipPath;
		this.targetDir = builder.targetDir;
		this.cancelChecker = builder.cancelChecker;
		this.listener = builder.listener;

		this.extractedBytes = 0;
		this.totalBytes = 0;
	}

	public static class Builder {
		private final String zipPath;
		private final String targetDir;
		private ProgressListener listener;
		private CancelChecker cancelChecker;

		public Builder(String zipPath, String targetDir){
			this.zipPath = zipPath;
			this.targetDir = targetDir;
			// The default is set here so that checkCancelled, which calls the checker without a
			// null check, has one even if setCancelChecker is never used.
			this.cancelChecker = new DefaultCancelChecker(this);
		}

		/**
		 * 设置进度监听
		 */
		public Builder setListener(ProgressListener listener){
			this.listener = listener;
			return this;
		}

		/**
		 * 设置任务取消检查器
		 */
		public Builder setCancelChecker(CancelChecker cancelChecker){
			this.cancelChecker = cancelChecker;
			return this;
		}

		/**
		 * 构建Unzipper
		 */
		public Unzipper build(){
			return new Unzipper(this);
		}
	}

	private static String normalizeSeparators(String path) {
		// Entry names such as "res\\a.png" become "res/a.png", so File and the prefix match in
		// listEntries treat the backslashes as separators.
		return path.replace('\\', '/');
	}

	/**
	 * Also creates missing parents. An existing path is accepted as is, and a failed mkdirs aborts
	 * the whole extract through its catch block.
	 */
	private void ensureDirectory(File dir) throws Exception {
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new Exception("");
			}
		}
	}

	private void extractEntry(ZipFile zipFile, ZipEntry entry) throws Exception {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			// The destination is built under targetDir and checked before anything is created or
			// written.
			File targetFile = new File(this.targetDir, normalizeSeparators(entry.getName()));
			ensureInsideTarget(targetFile);
			if (entry.isDirectory()) {
				ensureDirectory(targetFile);
			} else {
				// The parent is created first because an archive need not contain separate entries
				// for its directories.
				ensureDirectory(targetFile.getParentFile());
				in = zipFile.getInputStream(entry);
				out = new FileOutputStream(targetFile);
				byte[] buffer = new byte[4096];
				int readLen;
				// Cancellation is checked for each 4096-byte chunk, so a large file can stop
				// mid-write; the partly written file stays on disk.
				while ((readLen = in.read(buffer, 0, buffer.length)) != -1) {
					checkCancelled();
					out.write(buffer, 0, readLen);
					this.extractedBytes += readLen;
					// Reports the cumulative count after every chunk: a lone 10000-byte file
					// reports 4096, 8192 and then 10000.
					reportProgress();
				}
			}
		} finally {
			// Both streams are closed whether the copy finished, was cancelled or failed; they are
			// still null for directory entries.
			FileUtil.closeQuietly(in);
			FileUtil.closeQuietly(out);
		}
	}

	/**
	 * 返回zip包内文件名
	 * @param zipPath   zip包路径
	 * @param zipFolderInPath   zip包内文件夹路径，如res/
	 */
	public static String[] listEntries(String zipPath, String zipFolderInPath){
		ArrayList<String> result = new ArrayList<String>();
		ZipFile zipFile = null;
		try{
			zipFile = new ZipFile(zipPath);
			// The trailing "/" makes "res" match only names under "res/" and not "resources/". For
			// example, "res/img/a.png" yields "img/a.png", and the "res/" directory entry itself
			// yields "".
			if(!zipFolderInPath.endsWith("/")){
				zipFolderInPath += "/";
			}
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				String entryName = normalizeSeparators(entry.getName());
				if(entryName.startsWith(zipFolderInPath)){
					result.add(entryName.substring(zipFolderInPath.length()));
				}
			}
			if(result.size() == 0){
				return new String[]{};
			}
			return result.toArray(new String[result.size()]);
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(zipFile != null){
				try {
					zipFile.close();
				} catch (IOException e) {
					RuntimeContext.error(logTag, e.getMessage());
				}
			}
		}
		// Reached only after an IOException, so callers get null for a failure and an empty array
		// when nothing matches.
		return null;
	}

	private void notifyFinished() {
		if (this.listener != null) {
			this.listener.onComplete();
		}
	}

	private void ensureInsideTarget(File file) throws Exception {
		// Both paths are canonicalized, so ".", ".." and symbolic links are resolved before
		// comparing. The added separator stops "/data/out2" from passing as inside "/data/out".
		String basePath = new File(this.targetDir, "").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The target directory itself is allowed, which is where a name like "./" resolves.
		if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
			throw new Exception("Illegal path: " + file.getPath());
		}
	}

	private void validateEntryName(String entryName) throws Exception {
		// Any name containing two consecutive dots fails, for example "a..b.txt" as well as
		// "../x"; this check runs before ensureInsideTarget.
		if (entryName.contains("..")) {
			throw new Exception("Illegal path: " + entryName);
		}
	}

	private void reportError(String errorCode, String errorMsg) {
		// The same text goes to the log and, prefixed with the class name, to onError.
		String msg = String.format("error:%s expected: unzip %s -> %s",
				RuntimeContext.formatError(errorCode, errorMsg), this.zipPath,
				this.targetDir);
		RuntimeContext.error(logTag, msg);
		if (this.listener != null) {
			this.listener.onError(logTag + ":" + msg);
		}
	}

	/**
	 * 报告进度
	 */
	private void reportProgress() {
		if (this.listener != null) {
			this.listener.onProgress(this.extractedBytes, this.totalBytes);
		}
	}

	private void checkCancelled() throws Exception {
		if (this.cancelChecker.isCancelled()) {
			throw new Exception("User cancells to unzip");
		}
	}

	/**
	 * Results arrive only through the listener: onComplete after the last entry, or one onError
	 * for the first exception, including a cancellation.
	 */
	public void extract() {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(this.zipPath);

            // First pass: getSize() of every entry is added up to form the progress total.
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                this.totalBytes += zipEntry.getSize();
            }

			entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				// Checked before each entry, so cancellation also takes effect between directories
				// and empty files.
				checkCancelled();

				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();
				validateEntryName(entryName);
				extractEntry(zipFile, entry);
			}
			notifyFinished();
		} catch (Exception e) {
			// Every failure uses the same code; the exception text, for example "Illegal path:
			// ../x", tells the failures apart.
			reportError("2201", e.getMessage());
		} finally {
			if(zipFile != null){
				try {
					zipFile.close();
				} catch (IOException e) {
					RuntimeContext.error(logTag, e.getMessage());
				}
			}
		}
	}
}
