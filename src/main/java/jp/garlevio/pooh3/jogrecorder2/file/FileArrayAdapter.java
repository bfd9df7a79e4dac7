/*
 * A list adapter that shows each File of a directory listing as one row with its name and a folder
 * or file icon. It keeps its own copy of the array, and getView looks entries up by position in
 * that copy.
 */
package jp.garlevio.pooh3.jogrecorder2.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

import jp.garlevio.pooh3.jogrecorder2.R;

/**
 * ファイル一覧表示用のリストアダプタ
 *
 */
public class FileArrayAdapter extends ArrayAdapter<File> {
	private static final int IMG_WIDTH = 48;
	private static final int IMG_HEIGHT = 48;
	private final transient LayoutInflater inflater;
	private final transient File[] files;
	private final transient int layoutId;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param layoutId
	 * @param files
	 */
	public FileArrayAdapter(Context context, int layoutId, File[] files) {
		super(context, layoutId, files);
		this.layoutId = layoutId;
		// Cloned so that later changes to the caller's array do not change what getView reads.
		this.files = files.clone();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A recycled row is reused as is; only a new row is inflated from the resource passed
			// as layoutId.
			view = inflater.inflate(layoutId, null);
		}

		File file = files[position];

		TextView fileName = view.findViewById(R.id.TextViewDirFileName);
		fileName.setText(file.getName());

		Drawable img;
		// Directories, including the synthetic ".." entry, get the folder icon; everything else
		// gets the file icon.
		if (file.isDirectory()) {
			img = getContext().getResources().getDrawable(R.drawable.folder);
		} else {
			img = getContext().getResources().getDrawable(R.drawable.file);
		}

		// setCompoundDrawables draws with the bounds already set on the drawable, so they are
		// fixed here at 48 by 48 pixels before the icon is attached.
		img.setBounds(0, 0, IMG_WIDTH, IMG_HEIGHT);
		fileName.setCompoundDrawables(img, null, null, null);
		return view;

	}
}
