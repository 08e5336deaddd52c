/*
 * Offers and runs a paced upload of the text from FileUtils.GetData() in chunks of up to 1024
 * characters. checkUpdate() shows a confirm dialog; its update button opens a progress dialog and
 * starts uploadHexThread, which every 2 seconds posts an UPLOADING message. mHandler, on the
 * thread that built this object, slices the chunk out of mData, hands it to OnUploadListener and
 * moves the progress bar. The cancel button sets the volatile cancelUpdate flag read by the
 * worker, and stop() interrupts both worker threads.
 */
package selrirel.bluetoothmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class UpdateHexManage {
	private static final int UPLOADING = 1;
	private static final int UPLOAD_FINISH = 2;
	private Context mContext;
	private String mData;
	private ProgressBar mProgress;
	private Dialog mUploadDialog;
	/**
	 * Percent done, written by the upload thread just before each UPLOADING message and read by
	 * mHandler.
	 */
	private int progress;
	private uploadHexThread mUploadHexThread;
	private uploadHexFinishThread mUploadHexFinishThread;
	private volatile boolean cancelUpdate = false;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOADING:
				// arg1 is the number of characters sent so far and arg2 where the previous step
				// ended. The first step (0) sends nothing, and the listener gets the characters
				// between the two.
				if (mUploadListener != null && msg.arg1 > 0) {
					String data = mData.substring(msg.arg2, msg.arg1);
					mUploadListener.onUpload(data);
				}
				mProgress.setProgress(progress);
				break;
			case UPLOAD_FINISH:
				mUploadDialog.dismiss();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The data is read once here, so every later upload sends this same text.
	 */
	public UpdateHexManage(Context context) {
		this.mContext = context;
		mData = FileUtils.GetData();
	}

	public void checkUpdate() {
		if (isUpdate()) {
			showNoticeDialog();
		} else {
			Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Interrupting wakes the upload thread from sleep; the exception ends its loop and the dialog
	 * is dismissed.
	 */
	public void stop() {
		if (mUploadHexThread != null) {
			mUploadHexThread.interrupt();
			mUploadHexThread = null;
		}
		if (mUploadHexFinishThread != null) {
			mUploadHexFinishThread.interrupt();
			mUploadHexFinishThread = null;
		}
	}

	private boolean isUpdate() {
		return true;
	}

	private void showNoticeDialog() {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
				mContext);
		builder.setTitle(R.string.file_update_title);
		builder.setMessage(R.string.robot_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showUploadDialog();
					}
				});
		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showUploadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.update_progress, null);
		mProgress = v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The worker sees the flag before its next step, at most 2 seconds later.
						cancelUpdate = true;
					}
				});
		mUploadDialog = builder.create();
		mUploadDialog.show();
		upLoadHex();
	}

	private void upLoadHex() {
		cancelUpdate = false;
		mUploadHexThread = new uploadHexThread();
		mUploadHexThread.start();
	}

	/**
	 * Posts UPLOAD_FINISH from a new thread so mHandler dismisses the upload dialog on its own
	 * thread.
	 */
	public void upLoadHexFinish() {
		mUploadHexFinishThread = new uploadHexFinishThread();
		mUploadHexFinishThread.start();
	}

	/**
	 * Example with 2500 characters: messages carry (0,0) at 0%, (1024,0) at 40%, (2048,1024) at
	 * 81% and (2500,2048) at 100%, so the listener gets 1024, 1024 and 452 characters.
	 */
	private class uploadHexThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					int count = 0;
					int last = 0;
					int length = mData.length();
					if (length == 0) {
						mUploadDialog.dismiss();
						break;
					}
					// Cancel stops the sending before the next step.
					while (count <= length && !cancelUpdate) {
						// Integer cast truncates, so 1024 of 2500 gives 40, not 41.
						progress = (int) (((float) count / (float) length) * 100);
						mHandler.sendMessage(mHandler.obtainMessage(UPLOADING,
								count, last));
						// The step that reaches the end dismisses the dialog and returns without
						// sleeping.
						if (length - count == 0) {
							mUploadDialog.dismiss();
							return;
						}
						last = count;
						// Advances by 1024 or by the remainder, whichever is smaller, so the last
						// chunk ends exactly at length.
						count += length - count >= 1024 ? 1024 : length - count;
						Thread.sleep(2000);
					}
					if (cancelUpdate)
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mUploadDialog.dismiss();
		}
	}

	private class uploadHexFinishThread extends Thread {
		@Override
		public void run() {
			try {
				mHandler.sendEmptyMessage(UPLOAD_FINISH);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private OnUploadListener mUploadListener = null;

	public interface OnUploadListener {
		public void onUpload(String message);
	}

	public void setOnUploadListener(OnUploadListener listener) {
		mUploadListener = listener;
	}
}
