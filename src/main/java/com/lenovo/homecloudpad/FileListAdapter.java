/*
 * Binds FileListAdatperData entries to list rows and switches between a plain view and a
 * multi-select view with checkboxes. For remote entries it picks each icon from the folder flag,
 * mask and MIME type. Toggling a checkbox flips the entry's selected flag in the shared list and
 * broadcasts whether every entry is now selected. Image thumbnails go through the ImageLoad
 * instance that initData sets up and destoryLoadImage tears down and rebuilds. The constructor
 * also prepares a progress dialog whose back key cancels the running task of a FileManageActivity
 * or FileSearchList context.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.utils.FileTools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileListAdapter extends BaseAdapter implements View.OnClickListener {
	private List<FileListAdatperData> fileList;
	private Context context;
	/**
	 * When true, rows show a checkbox and a selection background; changing it through setMutiFile
	 * redraws every row.
	 */
	private boolean isMutiFile;
	/**
	 * Local entries skip setLogo and show their size text unchanged, while remote entries get a
	 * formatted size and an icon chosen by setLogo.
	 */
	private boolean isLocalFileList;
	private HttpAsyncTask task;
	private CircleProgressDialog dialog;
	private ImageLoadConfig mImageLoadConfig;
	private ImageLoad mImageLoad;
	/**
	 * When set, hides time and size on every row, overriding the folder-based size visibility in
	 * getView.
	 */
	private boolean isMoveOrCopy = false;

	public void setIsMoveOrCopy(boolean isMoveOrCopy) {
		this.isMoveOrCopy = isMoveOrCopy;
	}

	public void setMutiFile(boolean isMutiFile) {
		this.isMutiFile = isMutiFile;
		notifyDataSetChanged();
	}

	public boolean getMutiFile() {
		return isMutiFile;
	}

	public CircleProgressDialog getDialog() {
		return dialog;
	}

	public FileListAdapter(final Context context, List<FileListAdatperData> fileList, boolean isMutiFile,
			boolean isLocalFileList, boolean showMenu) {
		this.context = context;
		this.fileList = fileList;
		this.isMutiFile = isMutiFile;
		this.isLocalFileList = isLocalFileList;

		dialog = CircleProgressDialog.getInstance(context);
		dialog.setMessage(context.getResources().getString(R.string.proccess_wait));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
						task.cancel(true);
					}

					// The owning activity's own task is cancelled too, found by checking the
					// context's concrete class.
					if (context instanceof FileManageActivity) {
						if (((FileManageActivity) context).getTask() != null) {
							((FileManageActivity) context).getTask().cancel(true);
						}
					}

					if (context instanceof FileSearchList) {
						if (((FileSearchList) context).getTask() != null) {
							((FileSearchList) context).getTask().cancel(true);
						}
					}
				}
				// Returning false leaves the key unconsumed, so the dialog's normal back handling
				// still runs.
				return false;
			}
		});

		initData();
	}

	private void initData() {
		mImageLoadConfig = ImageLoadConfig.getInstance(context);

		mImageLoad = ImageLoad.getInstance();
		// init must run before any displayImage call made from setLogo.
		mImageLoad.init(mImageLoadConfig);
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Holder pattern: findViewById runs once per inflated row, and recycled rows reuse the
		// cached views stored in the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.private_file_list_layout, parent, false);
			holder.fileLogo = (ImageView) convertView.findViewById(R.id.file_logo);
			holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			holder.fileTime = (TextView) convertView.findViewById(R.id.file_time);
			holder.isSelected = (CheckBox) convertView.findViewById(R.id.selected);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final FileListAdatperData file = fileList.get(position);
		if (file.getLogoDrawable() != null) {
			holder.fileLogo.setBackgroundDrawable(file.getLogoDrawable());
		}
		// Both branches set the checkbox visibility and the background, so a recycled row never
		// keeps the other mode's look.
		if (isMutiFile) {
			if (file.isSelected()) {
				holder.isSelected.setChecked(true);
			} else {
				holder.isSelected.setChecked(false);
			}
			holder.isSelected.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.grid_select_bg);
		} else {
			holder.isSelected.setVisibility(View.GONE);
			convertView.setBackgroundDrawable(null);
		}

		holder.fileTime.setText(FileTools.getTime(file.getFileTime()));

		holder.fileName.setText(file.getFileName());
		// Remote sizes are byte counts held in a string, parsed and then formatted; a non-numeric
		// remote size makes Long.parseLong throw NumberFormatException. Local sizes are shown
		// exactly as given.
		if (file.getFileSize() != null && !isLocalFileList) {
			holder.fileSize.setText(FileTools.sizeFormat(Long.parseLong(file.getFileSize())));
		} else {
			holder.fileSize.setText(file.getFileSize());
		}

		// Folders never show a size, whatever the size field holds.
		if (file.isFolder()) {
			holder.fileSize.setVisibility(View.GONE);
		} else {
			holder.fileSize.setVisibility(View.VISIBLE);
		}
		holder.isSelected.setTag(position);
		holder.isSelected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// position is captured when the row is bound, so the toggle hits the entry this
				// row currently displays.
				fileList.get(position).setSelected(!fileList.get(position).isSelected());
				// Stops at the first unselected entry. Example: with three entries and two
				// selected, checking the third gives true, and then unchecking any one gives
				// false.
				boolean isSelectAll = true;
				for (FileListAdatperData f : fileList) {
					if (!f.isSelected()) {
						isSelectAll = false;
						break;
					}
				}

				// Sent after every toggle, so receivers always get the current all-selected state.
				Intent i = new Intent("com.lenovo.homecloud.PrivateFileActivity");

				i.putExtra("isSelectAll", isSelectAll);
				context.sendBroadcast(i);

			}
		});

		setLogo(isLocalFileList, file, holder.fileLogo);

		// Applied last so it wins over the size visibility set above.
		if (isMoveOrCopy) {
			holder.fileTime.setVisibility(View.GONE);
			holder.fileSize.setVisibility(View.GONE);
		}

		return convertView;
	}

	private void setLogo(boolean isLocalFileList, final FileListAdatperData data, ImageView logoView) {
		// Local entries keep whatever logo getView applied from getLogoDrawable.
		if (!isLocalFileList) {

			if (data.isFolder()) {
				// Masks "1" to "8" each select a dedicated folder icon; any other mask, including
				// null, gives the generic folder.
				if ("1".equals(data.getMask())) {
					logoView.setImageResource(R.drawable.syn_folder);
				} else if ("2".equals(data.getMask())) {
					logoView.setImageResource(R.drawable.share_folder);
				} else if ("3".equals(data.getMask())) {
					logoView.setImageResource(R.drawable.download_folder);
				} else if ("4".equals(data.getMask())) {
					logoView.setImageResource(R.drawable.usb_folder);
				} else if ("5".equals(data.getMask())) {
					logoView.setImageResource(R.drawable.photo_folder);
				} else if ("6".equals(data.getMask())) {
					logoView.setImageResource(R.drawable.music_folder);
				} else if ("7".equals(data.getMask())) {
					logoView.setImageResource(R.drawable.video_folder);
				} else if ("8".equals(data.getMask())) {
					logoView.setImageResource(R.drawable.photo_folder_backup);
				} else {

					logoView.setImageResource(R.drawable.folder);
				}
			} else {
				// The MIME prefix before the first slash picks the family, so "video/mp4" yields
				// "video". A type with no slash falls through to the generic file icon. In every
				// family, mask "2" selects the shared variant.
				if (data.getMimetype().indexOf("/") != -1
						&& "video".equals(data.getMimetype().substring(0, data.getMimetype().indexOf("/")))) {
					if ("2".equals(data.getMask())) {
						logoView.setImageResource(R.drawable.share_video_file);
					} else {
						logoView.setImageResource(R.drawable.video_file);
					}
				} else if (data.getMimetype().indexOf("/") != -1
						&& "image".equals(data.getMimetype().substring(0, data.getMimetype().indexOf("/")))) {
					if ("2".equals(data.getMask())) {
						logoView.setImageResource(R.drawable.share_photo_file);
					} else {
						// The photo icon stays as a placeholder until the thumbnail is displayed.
						logoView.setImageResource(R.drawable.photo_file);

						if (data.getThumburl() != null && !TextUtils.isEmpty(data.getThumburl())) {
							// render thumb
							String url = data.getThumburl();
							// When the application's net type is 0, the thumbnail URL's host is
							// rewritten by replaceUrl before loading.
							if (((BeaconApplication) (context.getApplicationContext())).getNetType() == 0) {
								url = replaceUrl(data.getThumburl());
							}

							// All listener callbacks are empty, so showing the bitmap is left
							// entirely to ImageLoad.
							mImageLoad.displayImage(url, logoView, new ImageLoadingListener() {

								@Override
								public void onLoadingStart() {
								}

								@Override
								public void onLoadingFailed(FailDisplayReason reason) {
								}

								@Override
								public void onLoadingComplete(Bitmap bitmap) {
								}

								@Override
								public void onLoadingCancelled() {
								}
							});
						}
					}

				} else if (data.getMimetype().indexOf("/") != -1
						&& "audio".equals(data.getMimetype().substring(0, data.getMimetype().indexOf("/")))) {
					if ("2".equals(data.getMask())) {
						logoView.setImageResource(R.drawable.share_music_file);
					} else {
						logoView.setImageResource(R.drawable.music_file);
					}
				} else {
					if ("2".equals(data.getMask())) {
						logoView.setImageResource(R.drawable.share_file);
					} else {
						logoView.setImageResource(R.drawable.file);
					}
				}

			}
		}
	}

	class Holder {
		ImageView fileLogo;
		TextView fileName;
		TextView fileSize;
		TextView fileTime;
		CheckBox isSelected;
	}

	private FileListAdatperData menuData;

	@Override
	public void onClick(View v) {
	}

	public FileListAdatperData getMenuData() {
		return menuData;
	}

	/**
	 * Rebuilds the loader right after destroying it, so later getView calls still find a usable
	 * mImageLoad.
	 */
	public void destoryLoadImage() {
		if (mImageLoad != null) {
			mImageLoad.destroy();
			mImageLoad = null;
		}
		initData();
	}

	/**
	 * Rewrites a URL's host and port to WSClient's address. It returns an empty string for null
	 * input or when the URL is malformed.
	 */
	private String replaceUrl(String old) {
		String newUrl = "";
		if (old != null) {

			try {
				URL url = new URL(old);
				int port = WSClient.getPort();
				// https URLs get WSClient's https port; all other schemes get its plain port.
				if (url.getProtocol().equals("https")) {
					port = WSClient.getHttpsPort();
				}

				// Without an explicit port, every literal occurrence of the host becomes ip:port.
				// With a port, only the first host:port is replaced, and Pattern.quote and
				// quoteReplacement keep dots, dollars and backslashes literal. Example: host H on
				// port 8080 turns the first "H:8080" into the WSClient ip, a colon and the chosen
				// port.
				if (url.getPort() == -1) {
					newUrl = old.replace(String.valueOf(url.getHost()), String.valueOf(WSClient.getIp()) + ":" + String.valueOf(port));
				} else {
					newUrl = old.replaceFirst(Pattern.quote(String.valueOf(url.getHost()) + ":" + String.valueOf(url.getPort())),
							Matcher.quoteReplacement(String.valueOf(WSClient.getIp()) + ":" + String.valueOf(port)));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return newUrl;
	}
}
