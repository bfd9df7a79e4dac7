/*
 * Orders files with directories before plain files, then by name ignoring case within each group;
 * the dialog sorts each directory listing with it.
 */
package jp.garlevio.pooh3.jogrecorder2.file;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * ファイルソート用 Comparator 実装
 * ディレクトリ、ファイルの順、ファイルはファイル名順、ディレクトリはディレクトリ名順でソートする
 *
 */
public class FileComparator implements Comparator<File>, Serializable {

	private static final long serialVersionUID = 4174284636670341314L;

	/*
	 * (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(File file1, File file2) {
		// A pair where neither check applies, for example two paths that are neither file nor
		// directory, falls through to the name comparison.
		if (file1.isFile() && file2.isDirectory()) {
			return 1;

		} else if (file1.isDirectory() && file2.isFile()) {
			return -1;

		} else {
			return file1.getName().compareToIgnoreCase(file2.getName());
		}
	}

}
