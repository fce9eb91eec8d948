/*
 * Shows the media in the activity's shared SenaCameraData list as a grid: either files saved on
 * the phone or files listed by the connected camera. Users switch between a play mode and a select
 * mode, and in select mode they can save, share or delete items. onResume fills or refreshes the
 * list, then starts a background ThreadBitmap that fills in missing thumbnails and posts codes to
 * the handler, which redraws the grid and hides the progress bar. Small per-media info files hold
 * type, time, running time and a thumbnail string, so later reads can skip decoding video frames.
 * updateFragment is where titles, icons and bottom bars are set from storedMedia, mode and camera
 * status.
 */
package com.cyteno.intercomcamera;

import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyteno.intercomcamera.adapter.SenaCameraArrayAdapterMedias;
import com.cyteno.intercomcamera.comm.AsyncTaskRequest;
import com.cyteno.intercomcamera.comm.CameraCommand;
import com.cyteno.intercomcamera.data.SenaCameraData;
import com.cyteno.intercomcamera.data.SenaCameraMedia;
import com.cyteno.intercomcamera.ndk.H264Decoder;
import com.cyteno.intercomcamera.service.ServiceDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One shared instance is handed out by newInstance. The fragment's view fields live from
 * onCreateView to onDestroyView. Its mode and list flags outlive the view and are read by the
 * background thread.
 */
public class FragmentMedia extends Fragment {

	/**
	 * mode holds one of these two values. changeMode toggles between them, and updateFragment
	 * shows the play bottom bar for MODE_PLAY and the select bottom bar otherwise.
	 */
	public static final int MODE_PLAY = 1;
	public static final int MODE_SELECT = 2;

	/**
	 * Codes posted to the handler: redraw after a thumbnail, show the progress bar, and hide it
	 * when the thread ends.
	 */
	private final int HANDLER_THREAD_BITMAP = 1;
	private final int HANDLER_THREAD_BITMAP_START = 2;
	private final int HANDLER_THREAD_BITMAP_END = 3;

	/**
	 * View references set in onCreateView and cleared in onDestroyView; updateFragment
	 * dereferences them, so it needs a created view.
	 */
	LinearLayout linearLayout;
	LinearLayout llMediaBack;
	TextView tvMediaTitle;
	LinearLayout llMediaMode;
	ImageView ivMediaMode;
	GridView gvMedia;
	LinearLayout llMediaPlayBottom;
	LinearLayout llMediaDashboard;
	ImageView ivMediaDashboard;
	LinearLayout llMediaStoredMedia;
	ImageView ivMediaStoredMedia;
	LinearLayout llMediaAbout;
	ImageView ivMediaAbout;
	LinearLayout llMediaSelectBottom;
	LinearLayout llMediaSelectAll;
	ImageView ivMediaSelectAll;
	LinearLayout llMediaSaveShare;
	ImageView ivMediaSaveShare;
	LinearLayout llMediaDelete;
	ImageView ivMediaDelete;

	/**
	 * True when the grid lists media saved on the phone, false when it lists the camera's media.
	 * Set by initialize and read by the thread, the buttons and updateFragment.
	 */
	public boolean storedMedia = false;
	public int mode = MODE_PLAY;
	int indexMedia = -1;
	/**
	 * Kept statically so every call to newInstance after the first returns this same object with
	 * its current state.
	 */
	private static FragmentMedia fragment;

	/**
	 * Also tested by stopDrawingBitmap to decide whether the local thread has to be stopped.
	 */
	ThreadBitmap threadBitmap = null;
	/**
	 * Created on first use by getH264Decoder and then shared through the static field.
	 */
	public static H264Decoder h264Decoder = null;

	BroadcastReceiver broadcastReceiver = null;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment. Messages posted from ThreadBitmap are therefore handled on that thread, not on the
	 * worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// getActivity returns null once the fragment is detached, so the redraw and hide cases
			// do nothing then.
			MainActivity activity = (MainActivity) getActivity();

			switch (msg.what) {
				case HANDLER_THREAD_BITMAP:
					if (activity != null) {
						updateFragment();
					}
					break;
				case HANDLER_THREAD_BITMAP_START:
					showMediaProgressBar();
					break;

				case HANDLER_THREAD_BITMAP_END:
					if (activity != null) {
						activity.sendMessageOfHideProgressBar();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Deletes any existing file and writes the four values on separate lines. Returns true only if
	 * the write ends without an IOException. The thumbnail string comes last, so the reader in
	 * ThreadBitmap takes everything after the third newline as the bitmap text. Example: type "2",
	 * time "T", running "12.5" gives "2\nT\n12.5\n" followed by the thumbnail string. The parent
	 * folder must already exist, because createNewFile throws otherwise and false is returned.
	 */
	public static boolean writeTypeRunningTimeBitmap(String fileName, String type, String time, String runningTime, String bitmap) {
		boolean result = false;

		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();

			FileOutputStream fileStream = new FileOutputStream(file);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileStream);

			outputStreamWriter.write(type + "\n" + time + "\n" + runningTime + "\n" + bitmap);

			outputStreamWriter.close();

			result = true;
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Creates the instance on the first call and returns the same static instance on every call
	 * after that.
	 */
	public static FragmentMedia newInstance() {
		if (fragment == null) {
			fragment = new FragmentMedia();
		}
		return fragment;
	}

	/**
	 * Same lazy pattern as newInstance: one decoder is created and then reused.
	 */
	public static H264Decoder getH264Decoder() {
		if (h264Decoder == null) {
			h264Decoder = new H264Decoder();
		}

		return h264Decoder;
	}

	public FragmentMedia() {
	}

	/**
	 * Chooses which list the fragment shows and resets to play mode. stopDrawingBitmap ends
	 * thumbnail work left over from the previous list. If no activity is attached yet,
	 * stopDrawingBitmap swallows the resulting exception, so the two flags are still set.
	 */
	public void initialize(boolean isStoredMedia) {
		storedMedia = isStoredMedia;
		mode = MODE_PLAY;

		stopDrawingBitmap();
	}

	/**
	 * Removes any queued message with the same code before posting. A burst of thumbnail updates
	 * therefore collapses into at most one pending redraw per code.
	 */
	public void sendMessage(int what) {
		if (handler.hasMessages(what)) {
			handler.removeMessages(what);
		}

		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	}

	public void sendMessageOfThreadBitmap() {
		sendMessage(HANDLER_THREAD_BITMAP);
	}

	public void sendMessageOfThreadBitmapStart() {
		sendMessage(HANDLER_THREAD_BITMAP_START);
	}

	public void sendMessageOfThreadBitmapEnd() {
		sendMessage(HANDLER_THREAD_BITMAP_END);
	}

	/**
	 * At most one thread exists at a time. The field is cleared again at the end of that thread's
	 * run().
	 */
	public void startThreadBitmap() {
		if (threadBitmap == null) {
			threadBitmap = new ThreadBitmap();
			threadBitmap.start();
		}
	}

	public void stopThreadBitmap() {
		if (threadBitmap != null) {
			threadBitmap.stopThread();
			threadBitmap = null;
		}
	}

	/**
	 * Walks activity.data.medias in order and gives each media whose bitmap is null a thumbnail,
	 * posting a redraw after each one. onThread is checked only between items, so a stop takes
	 * effect after the current item finishes.
	 */
	private class ThreadBitmap extends Thread {
		boolean onThread = true;

		@Override
		public void run() {
			// The activity and its data are captured once when the thread starts, and run needs an
			// attached activity at that moment.
			MainActivity activity = (MainActivity) getActivity();
			SenaCameraData cameraData = activity.data;

			// Stored media: thumbnail, type, time and running time come from the media's info file
			// when it holds all four parts. Otherwise the thumbnail is decoded from the media file
			// itself.
			if (storedMedia) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; onThread && i < cameraData.medias.size(); i++) {

					SenaCameraMedia media = cameraData.medias.get(i);
					if (media.bitmap == null) {
						// The info file is keyed by ambarellaFileName when set, else by the last
						// path segment of media.name. Example: "/x/DCIM/ABC_0001.MP4" gives
						// "ABC_0001.MP4".
						String name;
						if (media.ambarellaFileName != null && media.ambarellaFileName.length() > 0) {
							name = media.ambarellaFileName;
						} else {
							name = media.name.substring(media.name.lastIndexOf(File.separator) + 1);
						}

						boolean infoFile = false;

						String fileName;
						// On Android 10 and later, media.name is a content uri, so the info file
						// is found by media.infoName under the app's external files folder.
						// Earlier versions drop the extension from name instead: "ABC_0001.MP4"
						// becomes "ABC_0001" plus "." and the info extension.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							fileName = getContext().getExternalFilesDir(null) + File.separator + getResources().getString(R.string.info_folder_name) + File.separator + media.infoName + "." + getResources().getString(R.string.info_file_extension);
						} else {
							fileName = MainActivity.directoryStoredMedia + File.separator + getResources().getString(R.string.info_folder_name) + File.separator +
									name.substring(0, name.lastIndexOf(".")) + "." + getResources().getString(R.string.info_file_extension);
						}

						File file = new File(fileName);
						if (file.exists()) {
							try {
								FileInputStream fis = new FileInputStream(file);
								InputStreamReader isr = new InputStreamReader(fis);
								BufferedReader bufferedReader = new BufferedReader(isr);
								String line = null;

								// text is reused for every item, so it is emptied before each file
								// is read.
								text.setLength(0);
								while ((line = bufferedReader.readLine()) != null) {
									if (text.length() > 0) {
										text.append("\n");
									}
									text.append(line);
								}

								fis.close();

								String returnText = text.toString();
								String typeText = null;
								String timeText = null;
								String runningSecText = null;
								String bitmapText = null;
								int index;
								// The info text is split one line at a time: type, then time, then
								// running time, and the remainder is the thumbnail. Each split
								// needs a newline at an index above zero, so an empty line stops
								// the split and leaves the later fields null.
								if (returnText != null && returnText.length() > 0) {
									returnText = returnText.replaceAll("\r\n", "\n");

									index = returnText.indexOf("\n");
									if (index > 0) {
										typeText = returnText.substring(0, index);
										index++;
										returnText = returnText.substring(index);
									}
								}

								if (typeText != null && typeText.length() > 0) {
									if (returnText != null && returnText.length() > 0) {
										index = returnText.indexOf("\n");
										if (index > 0) {
											timeText = returnText.substring(0, index);
											index++;
											returnText = returnText.substring(index);
										}
									}
								}

								// With all four parts present, type, running time, time and
								// thumbnail are set and infoFile becomes true. With only three
								// parts, the last one is parsed as the running time and infoFile
								// stays false, so a frame is still decoded below. Example:
								// "2\nT\n12.5" gives type 2, time "T" and runningTime 12.5, but no
								// bitmap.
								if (typeText != null && typeText.length() > 0) {
									if (returnText != null && returnText.length() > 0) {
										index = returnText.indexOf("\n");
										if (index > 0) {
											runningSecText = returnText.substring(0, index);
											index++;
											returnText = returnText.substring(index);

											media.type = Integer.parseInt(typeText);
											if (runningSecText != null && runningSecText.length() > 0) {
												media.runningTime = Float.parseFloat(runningSecText);
											}

											media.time = timeText;

											if (returnText != null && returnText.length() > 0) {
												bitmapText = returnText;
												media.bitmap = ServiceDownload.stringToBitMap(bitmapText);
												infoFile = true;
											}
										} else {
											media.type = Integer.parseInt(typeText);

											media.time = timeText;
											if (returnText != null && returnText.length() > 0) {
												media.runningTime = Float.parseFloat(returnText);
											}
										}
									}
								}
							} catch (IOException e) {
							}
						}

						// A negative time passed to getFrameAtTime lets the retriever return any
						// frame it considers representative, not one at a set position.
						if (!infoFile) {
							MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

							try {
								mediaMetadataRetriever.setDataSource(media.name);
								// CAMERA_TYPE_AIT frames go through getTopFilledBitmap with size
								// 160 and a black fill. Other types are cropped by cropBitmap,
								// then scaled to 160x160 without filtering.
								if (cameraData.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
									media.bitmap = FragmentLivePreview.getTopFilledBitmap(mediaMetadataRetriever.getFrameAtTime(-1), 160, Color.BLACK);
								} else {
									media.bitmap = FragmentLivePreview.cropBitmap(mediaMetadataRetriever.getFrameAtTime(-1));
									media.bitmap = Bitmap.createScaledBitmap(media.bitmap, 160, 160, false);
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								// The finally block runs even when frame extraction fails, so
								// runningTime is still filled from the duration metadata when the
								// info file gave none. Duration is in milliseconds: "12500" gives
								// 12.5 seconds.
								if (media.runningTime == 0.0f) {
									try {
										String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
										media.runningTime = Long.parseLong(duration) / 1000.0f;
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}

								try {
									mediaMetadataRetriever.release();
								} catch (IOException e) {
									throw new RuntimeException(e);
								}
							}
						}

						// Posted for each item whose bitmap was missing, even if no thumbnail
						// could be made.
						sendMessageOfThreadBitmap();
					}
				}
			} else {
				String ip = CameraCommand.getCameraIp();
				// http.keepAlive is a JVM-wide system property. Setting it allows the connections
				// to the camera to be reused across items.
				System.setProperty("http.keepAlive", "true");

				// Declared outside the loop and reset to null in finally, so each item starts with
				// no open stream or connection.
				InputStream inputStream = null;
				HttpURLConnection connection = null;

				for (int i = 0; onThread && i < cameraData.medias.size(); i++) {

					SenaCameraMedia media = cameraData.medias.get(i);
					if (media.bitmap == null) {
						String thumb = media.name.replace("/SD/", "/thumb/");

						try {
							URL url = new URL("http://" + ip + thumb);

							connection = (HttpURLConnection) url.openConnection();
							connection.setUseCaches(false);
							connection.setDoInput(true);
							connection.setConnectTimeout(CameraCommand.URL_CONNECTION_CONNECT_TIMEOUT);
							connection.setReadTimeout(CameraCommand.URL_CONNECTION_READ_TIMEOUT);

							connection.connect();
							// Only an HTTP 200 response yields a bitmap. Any other code leaves
							// bitmap null, so a later run of the thread tries that item again.
							if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
								inputStream = connection.getInputStream();
								media.bitmap = BitmapFactory.decodeStream(inputStream);
								// The first item's thumbnail also becomes the live preview. It is
								// copied as a mutable bitmap before the 160-pixel reshaping below,
								// so the preview keeps the fetched size. It is saved as JPEG
								// quality 100 in the app's private file, and its media name is
								// stored with the preferences. The name check skips all of this
								// while the first item stays the same.
								if (i == 0) {
									if (cameraData.fileNameBitmapLivePreview == null || cameraData.fileNameBitmapLivePreview.equals(media.name) == false) {
										cameraData.bitmapLivePreview = media.bitmap.copy(media.bitmap.getConfig(), true);

										File bmpFile = activity.getFileStreamPath(SenaCameraData.FILE_NAME_BITMAP_LIVE_PREVIEW);
										if (bmpFile != null) {
											if (bmpFile.exists()) {
												bmpFile.delete();
											}

											FileOutputStream out = null;
											try {
												bmpFile.createNewFile();

												out = new FileOutputStream(bmpFile);
												cameraData.bitmapLivePreview.compress(Bitmap.CompressFormat.JPEG, 100, out);

												// The name is recorded only after compress returns
												// without an exception. If the write throws, the old
												// name stays, and the next fetch of the first item
												// tries again.
												cameraData.fileNameBitmapLivePreview = media.name;
												activity.savePreferences();
											} catch (Exception e) {
												e.printStackTrace();
											} finally {
												try {
													if (out != null) {
														out.close();
													}
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							try {
								if (inputStream != null) {
									inputStream.close();
									inputStream = null;
								}
							} catch (Exception ex) {
							}

							if (connection != null) {
								connection.disconnect();
								connection = null;
							}
						}

						// Reshaping happens after the connection is closed. After a failed fetch,
						// bitmap stays null and nothing is reshaped.
						if (media.bitmap != null) {
							media.bitmap = FragmentLivePreview.getTopFilledBitmap(media.bitmap, 160, Color.BLACK);
						}

						sendMessageOfThreadBitmap();
					}

					// Runs for every item, not only those fetched just now. When the media has a
					// running time and a thumbnail, and a local copy exists, an info file is
					// written so the stored-media path can read this thumbnail back.
					if (media.runningTime > 0.0f && media.bitmap != null) {
						String name;
						if (media.ambarellaFileName != null && media.ambarellaFileName.length() > 0) {
							name = media.ambarellaFileName;
						} else {
							name = media.name.substring(media.name.lastIndexOf(File.separator) + 1);
						}

						File file = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							// Videos (mov, avi, mp4) and jpeg photos use different MediaStore
							// collections. Any other format leaves file null, so no info file is
							// written for it.
							if (media.format == SenaCameraMedia.Format.mov || media.format == SenaCameraMedia.Format.avi ||
									media.format == SenaCameraMedia.Format.mp4) {
								file = new File(MediaStore.Video.Media.getContentUri("external_primary").toString(), name);
							} else if (media.format == SenaCameraMedia.Format.jpeg) {
								file = new File(MediaStore.Images.Media.getContentUri("external_primary").toString(), name);
							}
						} else {
							file = new File(MainActivity.getDirectoryStoredMedia(), name);
						}

						if (file != null && file.exists()) {
							String fileName;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								fileName = getContext().getExternalFilesDir(null) + File.separator + getResources().getString(R.string.info_folder_name) + File.separator +
										name.substring(0, name.lastIndexOf(".")) + "." + getResources().getString(R.string.info_file_extension);
							} else {
								fileName = MainActivity.directoryStoredMedia + File.separator + getResources().getString(R.string.info_folder_name) + File.separator +
										name.substring(0, name.lastIndexOf(".")) + "." + getResources().getString(R.string.info_file_extension);
							}

							file = new File(fileName);
							// An existing info file is never overwritten here; only a missing one
							// is created.
							if (!file.exists()) {
								String typeText = Integer.toString(media.type);
								String runningSecText = Float.toString(media.runningTime);
								String bitmapText = ServiceDownload.bitMapToString(media.bitmap);

								writeTypeRunningTimeBitmap(fileName, typeText, media.time, runningSecText, bitmapText);
							}
						}
					}
				}
			}

			// The final refresh and end message are posted even after an early stop. Clearing the
			// field lets startThreadBitmap create a new thread later; a thread that was stopped
			// leaves the field to the one that replaced it.
			sendMessageOfThreadBitmap();
			sendMessageOfThreadBitmapEnd();

			if (threadBitmap == this) {
				threadBitmap = null;
			}
		}

		/**
		 * Only clears the flag. The current item, including any HTTP fetch or frame decode, runs
		 * to completion before the loop sees it.
		 */
		public void stopThread() {
			onThread = false;
		}
	}

	/**
	 * Camera type 0 stops the local thread, as do other types while it runs for stored media.
	 * Otherwise they only raise stopDrawingAmbaBitmap. All exceptions are swallowed.
	 */
	public void stopDrawingBitmap() {
		try {
			MainActivity activity = (MainActivity) getActivity();
			SenaCameraData cameraData = activity.data;

			if (cameraData.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT || threadBitmap != null) {
				stopThreadBitmap();
			} else {
				// onResume sets this back to false before thumbnails for that camera type are
				// requested again.
				cameraData.stopDrawingAmbaBitmap = true;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Toggles the mode without preselecting any media.
	 */
	public void changeMode() {
		changeMode(-1);
	}

	/**
	 * Entering select mode clears every selection, then selects the item at indexMedia if it is in
	 * range; -1 or an out-of-range index selects nothing. Example: index 3 of a 10-item list
	 * enters select mode with only item 3 selected. Leaving select mode keeps the selection flags
	 * as they are.
	 */
	public void changeMode(int indexMedia) {
		if (mode == MODE_PLAY) {
			mode = MODE_SELECT;

			MainActivity activity = (MainActivity) getActivity();

			activity.data.selectAllMedia(false);

			if (indexMedia > -1 && indexMedia < activity.data.medias.size()) {
				activity.data.medias.get(indexMedia).selected = true;
			}
		} else {
			mode = MODE_PLAY;
		}
		updateFragment();
	}

	/**
	 * The message depends only on storedMedia; the same showProgressBar call is used by
	 * deleteMedia and saveMedia with their own texts.
	 */
	public void showMediaProgressBar() {
		MainActivity activity = (MainActivity) getActivity();
		if (storedMedia == true) {
			activity.showProgressBar(2, activity.getResources().getString(R.string.progress_bar_description_reading_stored_media));
		} else {
			activity.showProgressBar(2, activity.getResources().getString(R.string.progress_bar_description_reading_media));
		}
	}

	/**
	 * Handles one camera item per call: it finds the first selected media, sends one delete
	 * request and returns, so deleting several items takes one call per item. Once no selected
	 * item is left, it hides the progress bar, selects drawer item 11 and reloads through
	 * onResume.
	 */
	public void requestDeleteMedia() {
		MainActivity activity = (MainActivity) getActivity();
		SenaCameraData cameraData = activity.data;

		for (int i = 0; i < cameraData.medias.size(); i++) {
			SenaCameraMedia media = cameraData.medias.get(i);

			if (cameraData.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
				if (media.selected) {
					media.selected = false;

					AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
					asyncTaskRequest.strArg1 = media.name;
					asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_SET_DELETE_SINGLE_FILE);
					asyncTaskRequest.execute(new URL[0]);

					return;
				}
			} else {
				// For the other camera type, a photo is deleted in one step. A video takes two
				// calls: the first deletes media.name and sets ambarellaDeleteCount to 1 while
				// keeping it selected, and the second deletes getAmbarellaBName() and clears the
				// selection. Example: a selected video with count 0 is visited by two calls before
				// later items are reached.
				if (media.selected) {
					if ((media.type & SenaCameraMedia.TYPE_PHOTO) > 0) {
						media.selected = false;

						activity.ambaDeleteFile(media.name);

						return;
					} else {
						if (media.ambarellaDeleteCount == 0) {
							media.ambarellaDeleteCount = 1;

							activity.ambaDeleteFile(media.name);

							return;
						} else {
							media.selected = false;
							media.ambarellaDeleteCount = 2;

							activity.ambaDeleteFile(media.getAmbarellaBName());

							return;
						}
					}
				}
			}
		}

		activity.hideProgressBar();
		activity.navigationDrawerFragment.selectItem(11);

		// onResume is called directly here to reload the list and restart thumbnails.
		this.onResume();
	}

	/**
	 * Stored media are deleted in one pass, and below Android 10 their info files go too. Camera
	 * media are handed to requestDeleteMedia. Any exception is logged and ends the operation.
	 */
	public void deleteMedia() {
		try {
			MainActivity activity = (MainActivity) getActivity();
			SenaCameraData cameraData = activity.data;

			String message;
			if (storedMedia) {
				message = activity.getResources().getString(R.string.progress_bar_description_deleting_stored_media);
			} else {
				message = activity.getResources().getString(R.string.progress_bar_description_deleting_media);
			}
			activity.showProgressBar(2, message);

			if (storedMedia) {
				for (int i = 0; i < cameraData.medias.size(); i++) {
					SenaCameraMedia media = cameraData.medias.get(i);

					if (media.selected) {
						String fileName;

						// On Android 10 and later media.name is a content uri. Deleting an item
						// the app does not own throws RecoverableSecurityException, whose consent
						// intent is launched for a result while the loop goes on to the next item.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							try {
								Uri uri = Uri.parse(media.name);

								getContext().getContentResolver().delete(uri, null, null);
							} catch (RecoverableSecurityException e) {
								IntentSender intentSender = e.getUserAction().getActionIntent().getIntentSender();

								getActivity().startIntentSenderForResult(intentSender, 4147,
										null, 0, 0, 0, null);
							}
						} else {
							File file = new File(media.name);
							file.delete();
						}

						// Info files are removed here only below Android 10. On later versions
						// they are keyed by infoName, and onResume removes them once no MediaStore
						// row matches.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
							String name;
							if (media.ambarellaFileName != null && media.ambarellaFileName.length() > 0) {
								name = media.ambarellaFileName;
							} else {
								name = media.name.substring(media.name.lastIndexOf(File.separator) + 1);
							}

							fileName = MainActivity.directoryStoredMedia + File.separator + getResources().getString(R.string.info_folder_name) + File.separator +
									name.substring(0, name.lastIndexOf(".")) + "." + getResources().getString(R.string.info_file_extension);
							File file = new File(fileName);
							if (file.exists()) {
								file.delete();
							}
						}
					}
				}

				activity.sendMessageOfHideProgressBar();
				activity.navigationDrawerFragment.selectItem(2);

				this.onResume();
			} else {
				requestDeleteMedia();
			}
		} catch (Exception ex) {
			Log.e("zo", "Exception : " + ex.toString());
		}
	}

	/**
	 * Counts the items to download and their total size using checkDownloadStatus: any result
	 * above 0 counts, and only result 2 adds media.size. Example: results 0, 1, 2 with sizes 5, 7,
	 * 9 give a count of 2 and a size of 9.
	 */
	public void saveMedia() {
		MainActivity activity = (MainActivity) getActivity();
		SenaCameraData cameraData = activity.data;

		activity.showProgressBar(2, activity.getResources().getString(R.string.progress_bar_description_downloading_media));

		// For CAMERA_TYPE_AIT, the whole list, selected or not, goes to ServiceDownload as indexed
		// extras. Each item has a name, format, size, url and status key with the index appended,
		// and the extras also carry the list count, camera ip and totals.
		if (cameraData.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
			// Keeps the screen on during the download; this class sets the window flag but never
			// clears it.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			Intent intent = new Intent(activity, ServiceDownload.class);

			long size = 0;
			int downloadCount = 0;
			for (int i = 0; i < cameraData.medias.size(); i++) {
				SenaCameraMedia media = cameraData.medias.get(i);

				int result = media.checkDownloadStatus();
				if (result > 0) {
					downloadCount++;
					if (result == 2) {
						size += media.size;
					}
				}

				intent.putExtra(getResources().getString(R.string.service_download_media_name) + i, media.name);
				intent.putExtra(getResources().getString(R.string.service_download_media_format) + i, SenaCameraMedia.Format.getValue(media.format));
				intent.putExtra(getResources().getString(R.string.service_download_media_size) + i, media.size);
				intent.putExtra(getResources().getString(R.string.service_download_media_url) + i, media.url);
				intent.putExtra(getResources().getString(R.string.service_download_media_download_status) + i, result);
			}

			String ip = CameraCommand.getCameraIp();

			intent.putExtra(getResources().getString(R.string.service_download_media_media_count), cameraData.medias.size());
			intent.putExtra(getResources().getString(R.string.service_download_media_camera_ip), ip);
			intent.putExtra(getResources().getString(R.string.service_download_media_download_count), downloadCount);
			intent.putExtra(getResources().getString(R.string.service_download_media_download_bits), size);

			activity.startService(intent);
			activity.serviceDownloadStarted = true;
		} else {
			// Other camera types add into the activity's counters after initializeDownloadData.
			// With nothing to download, they finish at once with DOWNLOAD_NOTHING instead of
			// calling downloadMedia.
			activity.initializeDownloadData();

			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			for (int i = 0; i < cameraData.medias.size(); i++) {
				SenaCameraMedia media = cameraData.medias.get(i);

				int result = media.checkDownloadStatus();
				if (result > 0) {
					activity.downloadCount++;
					if (result == 2) {
						activity.downloadBits += media.size;
					}
				}
			}

			if (activity.downloadCount == 0) {
				activity.completeDownload(MainActivity.DOWNLOAD_NOTHING);
			} else {
				activity.downloadMedia();
			}
		}
	}

	public void shareMedia() {
		MainActivity activity = (MainActivity) getActivity();
		SenaCameraData cameraData = activity.data;

		ArrayList<Uri> uris = new ArrayList<Uri>();
		boolean isVideo = false;
		boolean isJPEG = false;

		for (int i = 0; i < cameraData.medias.size(); i++) {
			SenaCameraMedia media = cameraData.medias.get(i);

			if (media.selected) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					if (media.format == SenaCameraMedia.Format.mov ||
							media.format == SenaCameraMedia.Format.avi || media.format == SenaCameraMedia.Format.mp4) {
						uris.add(Uri.parse(media.name));
						isVideo = true;
					} else if (media.format == SenaCameraMedia.Format.jpeg) {
						uris.add(Uri.parse(media.name));
						isJPEG = true;
					}
				} else {
					if (media.format == SenaCameraMedia.Format.mov ||
							media.format == SenaCameraMedia.Format.avi || media.format == SenaCameraMedia.Format.mp4) {
						uris.add(Uri.parse("file://" + media.name));
						isVideo = true;
					} else if (media.format == SenaCameraMedia.Format.jpeg) {
						uris.add(Uri.parse("file://" + media.name));
						isJPEG = true;
					}
				}
			}
		}

		int size = uris.size();
		if (size > 0) {
			Intent intent = new Intent();
			if (size == 1) {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
				if (isVideo) {
					intent.setType("video/3gp");
				} else if (isJPEG) {
					intent.setType("image/jpeg");
				}
			} else {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				if (isVideo && isJPEG) {
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "video/3gp"});
				} else if (isVideo) {
					intent.setType("video/3gp");
				} else if (isJPEG) {
					intent.setType("image/jpeg");
				}
			}
			startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_intent_title)));
		}
	}

	public void openCheckDeleteMedia() {
		MainActivity activity = (MainActivity) getActivity();
		// A yes/no dialog that cannot be cancelled by touching outside; only yes calls
		// deleteMedia.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(activity.getResources().getString(R.string.dialog_message_delete_media));
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deleteMedia();
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		// requestWindowFeature is called before show, since window features must be requested
		// before the dialog's content is set up.
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_main_media, container, false);

		llMediaBack = (LinearLayout) linearLayout.findViewById(R.id.ll_media_back);
		llMediaBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity.actionEnabled() == false) {
					return;
				}

				// Back does nothing for stored media. For camera media it returns to drawer item
				// 10 when modePrevious is 10, and to item 1 otherwise.
				if (storedMedia == false) {
					if (activity.modePrevious == 10) {
						activity.navigationDrawerFragment.selectItem(10);
					} else {
						activity.navigationDrawerFragment.selectItem(1);
					}
				}
			}
		});

		tvMediaTitle = (TextView) linearLayout.findViewById(R.id.tv_media_title);
		llMediaMode = (LinearLayout) linearLayout.findViewById(R.id.ll_media_mode);
		ivMediaMode = (ImageView) linearLayout.findViewById(R.id.iv_media_mode);
		llMediaMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity.actionEnabled() == false) {
					return;
				}

				changeMode();
			}
		});

		llMediaPlayBottom = (LinearLayout) linearLayout.findViewById(R.id.ll_media_play_bottom);

		llMediaDashboard = (LinearLayout) linearLayout.findViewById(R.id.ll_media_dashboard);
		ivMediaDashboard = (ImageView) linearLayout.findViewById(R.id.iv_media_dashboard);
		ivMediaDashboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity.actionEnabled() == false) {
					return;
				}

				// Dashboard and stored-media buttons only navigate in play mode, each one only
				// from the other list.
				if (mode == MODE_PLAY) {
					if (storedMedia == true) {
						activity.navigationDrawerFragment.selectItem(1);
					}
				}
			}
		});

		llMediaStoredMedia = (LinearLayout) linearLayout.findViewById(R.id.ll_media_stored_media);
		ivMediaStoredMedia = (ImageView) linearLayout.findViewById(R.id.iv_media_stored_media);
		ivMediaStoredMedia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity.actionEnabled() == false) {
					return;
				}

				if (mode == MODE_PLAY) {
					if (storedMedia == false) {
						activity.navigationDrawerFragment.selectItem(2);
					}
				}
			}
		});

		llMediaAbout = (LinearLayout) linearLayout.findViewById(R.id.ll_media_about);
		ivMediaAbout = (ImageView) linearLayout.findViewById(R.id.iv_media_about);
		ivMediaAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity.actionEnabled() == false) {
					return;
				}

				if (mode == MODE_PLAY) {
					activity.navigationDrawerFragment.selectItem(6);
				}
			}
		});

		llMediaSelectBottom = (LinearLayout) linearLayout.findViewById(R.id.ll_media_select_bottom);
		llMediaSelectAll = (LinearLayout) linearLayout.findViewById(R.id.ll_media_select_all);
		ivMediaSelectAll = (ImageView) linearLayout.findViewById(R.id.iv_media_select_all);
		ivMediaSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity.actionEnabled() == false) {
					return;
				}

				if (mode == MODE_SELECT) {
					if (activity.data.checkAllMediasSelected()) {
						activity.data.selectAllMedia(false);
					} else {
						activity.data.selectAllMedia(true);
					}

					updateFragment();
				}
			}
		});

		llMediaSaveShare = (LinearLayout) linearLayout.findViewById(R.id.ll_media_save_share);
		ivMediaSaveShare = (ImageView) linearLayout.findViewById(R.id.iv_media_save_share);
		ivMediaSaveShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity.actionEnabled() == false) {
					return;
				}

				// In select mode this one button shares stored media or downloads camera media.
				if (mode == MODE_SELECT) {
					if (storedMedia == true) {
						shareMedia();
					} else {
						saveMedia();
					}
				}
			}
		});

		llMediaDelete = (LinearLayout) linearLayout.findViewById(R.id.ll_media_delete);
		ivMediaDelete = (ImageView) linearLayout.findViewById(R.id.iv_media_delete);
		ivMediaDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity.actionEnabled() == false) {
					return;
				}

				if (mode == MODE_SELECT) {
					openCheckDeleteMedia();
				}
			}
		});

		gvMedia = (GridView) linearLayout.findViewById(R.id.gv_media);

		MainActivity activity = (MainActivity) getActivity();
		// The adapter gets the list and the data object itself, so a later notifyDataSetChanged
		// reflects changes made to that list in place.
		SenaCameraArrayAdapterMedias adapter = new SenaCameraArrayAdapterMedias(activity, R.layout.grid_media, activity.data.medias);
		adapter.setData(activity.data);

		gvMedia.setAdapter(adapter);

		return linearLayout;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			MainActivity activity = (MainActivity) getActivity();
			SenaCameraData cameraData = activity.data;

			showMediaProgressBar();

			// Stored media are listed only when the shared list is empty, so a list already in
			// memory is reused as is.
			if (storedMedia == true) {
				if (cameraData.medias.size() == 0) {
					StringBuilder text = new StringBuilder();
					// From Android 10 the list is rebuilt from the app's info files. Each file's
					// first line gives the type, which picks the images or video MediaStore
					// collection. The rows are then searched for a display name containing the
					// info file's base name.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						File dir = new File(getContext().getExternalFilesDir(null) + File.separator + getResources().getString(R.string.info_folder_name));

						File files[] = dir.listFiles();
						if (files != null) {
							// type, content id and content uri carry over from the previous info file
							String type = null;
							String query = null;
							Uri contentUri = null;

							for (File file : files) {
								String line = null;
								// Base name without the extension: "ABC_0001.x" gives "ABC_0001".
								String name = file.getName().substring(0, file.getName().lastIndexOf("."));

								try {
									FileInputStream fis = new FileInputStream(file);
									InputStreamReader isr = new InputStreamReader(fis);
									BufferedReader bufferedReader = new BufferedReader(isr);

									text.setLength(0);
									while ((line = bufferedReader.readLine()) != null) {
										if (text.length() > 0) {
											text.append("\n");
										}
										text.append(line);
									}

									fis.close();

									String returnText = text.toString();
									if (returnText != null && returnText.length() > 0) {
										returnText = returnText.replaceAll("\r\n", "\n");

										int index = returnText.indexOf("\n");
										if (index > 0) {
											type = returnText.substring(0, index);
											index++;
											returnText = returnText.substring(index);
										}
									}
								} catch (Exception e) {
									Log.i("zo", e.toString());
									// A file that cannot be read is skipped without touching the
									// list.
									continue;
								}

								if (type != null) {
									// Only a type equal to TYPE_PHOTO picks images; any other
									// value picks video. Elsewhere in this class TYPE_PHOTO is
									// tested as a bit.
									int typeValue = Integer.parseInt(type);
									if (typeValue == SenaCameraMedia.TYPE_PHOTO) {
										contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
									} else {
										contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
									}
								}

								String[] projection = {
										MediaStore.Files.FileColumns._ID,
										MediaStore.Files.FileColumns.DISPLAY_NAME,
										MediaStore.Files.FileColumns.MIME_TYPE,
										MediaStore.Files.FileColumns.SIZE,
										MediaStore.Files.FileColumns.DATE_MODIFIED
								};

								// query is set from each row before the name test, so after a
								// match it holds that row's uri, such as the collection uri plus
								// "/42". Without a match, the cursor ends past the last row and
								// query names the last row seen.
								Cursor cursor = getContext().getContentResolver().query(contentUri, projection, null, null, null);
								if (cursor != null && cursor.moveToFirst()) {
									do {
										try {
											query = contentUri.toString() + "/" + cursor.getString(0);

											if (cursor.getString(1).contains(name)) {
												break;
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									} while (cursor.moveToNext());
								}

								// the info file is removed when no matching media can be read
								boolean removeInfoFile = false;
								// After an unmatched search, reading a cursor column throws. With
								// an empty cursor, query stays null and Uri.parse throws. Either
								// way the catch marks the info file for removal.
								try {
									File tempFile = new File(Uri.parse(query).getPath());

									SenaCameraMedia media = new SenaCameraMedia();

									media.name = query;
									media.infoName = name;
									String mime = cursor.getString(2);
									// The MIME subtype, such as "mp4" from "video/mp4", is passed
									// to getFormatOfName. A result of Format.all keeps the item
									// out of the list.
									String format = mime.substring(mime.lastIndexOf("/") + 1);
									String readable = tempFile.canRead() ? "R" : "";
									String writable = tempFile.canWrite() ? "W" : "";
									media.attr = readable + writable;
									// The content uri names no file, so size and time come from the
									// provider's row; its date is in seconds.
									media.size = cursor.getLong(3);
									media.time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(cursor.getLong(4) * 1000));
									media.format = SenaCameraMedia.Format.getFormatOfName(format);

									if (media.format != SenaCameraMedia.Format.all) {
										cameraData.addMediaToMedias(media);
									}
								} catch (Exception ex) {
									removeInfoFile = true;
								}
								if (cursor != null) {
									cursor.close();
								}
								if (removeInfoFile) {
									file.delete();
								}
							}
						}
					} else {
						// Below Android 10 the stored-media folder is listed directly. media.name
						// is first the bare file name, so getFormatOfName sees its extension. It
						// is then replaced by the full path before the item is added.
						File files[] = MainActivity.getDirectoryStoredMedia().listFiles();
						if (files != null) {
							for (File file : files) {
								SenaCameraMedia media = new SenaCameraMedia();

								media.name = file.getName();
								String readable = file.canRead() ? "R" : "";
								String writable = file.canWrite() ? "W" : "";
								media.attr = readable + writable;
								media.size = file.length();
								media.time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
								media.format = SenaCameraMedia.Format.getFormatOfName(media.name);

								if (media.format != SenaCameraMedia.Format.all) {
									media.name = file.getPath();
									cameraData.addMediaToMedias(media);
								}
							}
						}
					}
				}
			} else {
				// For camera media on Android 10 and later, info files whose media no longer
				// appears in MediaStore are deleted before the camera list is handled.
				StringBuilder text = new StringBuilder();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					File dir = new File(getContext().getExternalFilesDir(null) + File.separator + getResources().getString(R.string.info_folder_name));

					File files[] = dir.listFiles();
					if (files != null) {
						// type and content uri carry over from the previous info file
						String type = null;
						Uri contentUri = null;

						for (File file : files) {
							String line = null;
							String name = file.getName().substring(0, file.getName().lastIndexOf("."));

							try {
								FileInputStream fis = new FileInputStream(file);
								InputStreamReader isr = new InputStreamReader(fis);
								BufferedReader bufferedReader = new BufferedReader(isr);

								text.setLength(0);
								while ((line = bufferedReader.readLine()) != null) {
									if (text.length() > 0) {
										text.append("\n");
									}
									text.append(line);
								}

								fis.close();

								String returnText = text.toString();
								if (returnText != null && returnText.length() > 0) {
									returnText = returnText.replaceAll("\r\n", "\n");

									int index = returnText.indexOf("\n");
									if (index > 0) {
										type = returnText.substring(0, index);
										index++;
										returnText = returnText.substring(index);
									}
								}
							} catch (Exception e) {
								continue;
							}

							if (type != null) {
								// Same rule as the stored branch: exactly TYPE_PHOTO picks images
								// and anything else picks video.
								if (Integer.parseInt(type) == SenaCameraMedia.TYPE_PHOTO) {
									contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
								} else {
									contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
								}
							}

							String[] projection = {
									MediaStore.Files.FileColumns._ID,
									MediaStore.Files.FileColumns.DISPLAY_NAME,
									MediaStore.Files.FileColumns.MIME_TYPE
							};

							Cursor cursor = getContext().getContentResolver().query(contentUri, projection, null, null, null);
							if (cursor != null && cursor.moveToFirst()) {
								do {
									try {
										if (cursor.getString(1).contains(name)) {
											break;
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								} while (cursor.moveToNext());

								// no matching media: the cursor stands past the last row, so the info file is removed
								try {
									cursor.getString(2);
								} catch (IndexOutOfBoundsException e) {
									file.delete();
								}
							}
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}

				// An empty list starts a fresh listing. CAMERA_TYPE_AIT sends a media-list
				// request, and the other type redraws and lists a fixed DCIM folder. Both return
				// without starting the thumbnail thread here.
				if (cameraData.medias.size() == 0) {
					if (cameraData.getCameraType() == SenaCameraData.CAMERA_TYPE_AIT) {
						AsyncTaskRequest asyncTaskRequest = new AsyncTaskRequest();
						asyncTaskRequest.intArg1 = cameraData.medias.size();
						asyncTaskRequest.setType(AsyncTaskRequest.REQUEST_TYPE_MEDIA_LIST);
						asyncTaskRequest.execute(new URL[0]);
						return;
					} else {
						updateFragment();
						activity.ambaLS("/tmp/SD0/DCIM/");
						return;
					}
				} else if (cameraData.getCameraType() == SenaCameraData.CAMERA_TYPE_AMBARELLA) {
					if (activity.downloadCount > 0) {
						if (activity.downloadCount != activity.downloadCountCompleted) {
							return;
						}
					}

					updateFragment();

					activity.ambarellaFolderIndex = 0;
					activity.ambarellaFileIndex = 0;

					cameraData.ambaMediaFolders.clear();
					cameraData.ambaMediaFiles.clear();
					cameraData.stopDrawingAmbaBitmap = false;

					activity.callAmbaGetThumb();
					return;
				}
			}

			// Reached for stored media and for a non-empty CAMERA_TYPE_AIT list. The thread
			// fetches only items whose bitmap is still null.
			updateFragment();
			startThreadBitmap();
		} catch (Exception ex) {
			((MainActivity) getActivity()).sendMessageOfHideProgressBar();
		}
	}

	@Override
	public void onPause() {
		// Stops thumbnail work before pausing, then sets ambarellaFileIndex to the current list
		// size.
		stopDrawingBitmap();

		MainActivity activity = (MainActivity) getActivity();
		activity.ambarellaFileIndex = activity.data.medias.size();

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Drops every view reference so the static instance does not keep the old view tree alive.
		// updateFragment needs them again, so it must not run until onCreateView has set them.
		super.onDestroyView();

		linearLayout = null;
		llMediaBack = null;
		tvMediaTitle = null;
		llMediaMode = null;
		ivMediaMode = null;
		gvMedia = null;
		llMediaPlayBottom = null;
		llMediaDashboard = null;
		ivMediaDashboard = null;
		llMediaStoredMedia = null;
		ivMediaStoredMedia = null;
		llMediaAbout = null;
		ivMediaAbout = null;
		llMediaSelectBottom = null;
		llMediaSelectAll = null;
		ivMediaSelectAll = null;
		llMediaSaveShare = null;
		ivMediaSaveShare = null;
		llMediaDelete = null;
		ivMediaDelete = null;
	}

	/**
	 * Hides both bottom bars and sets the mode icon to its select image, then sets the title and
	 * icons from storedMedia and mode, and finally shows the bar for the current mode. For camera
	 * media it navigates away instead and skips the rest: to item 10 when statusCamera is 1, or to
	 * modePrevious when sd0Status is neither 0 nor 5.
	 */
	public void updateFragment() {
		MainActivity activity = (MainActivity) getActivity();

		if (activity == null) {
			return;
		}

		SenaCameraData cameraData = activity.data;

		BitmapDrawable bitmapDrawable = FragmentDashboardNotConnected.getBgPolygon(R.drawable.bg_polygon, activity);
		if (bitmapDrawable != null) {
			linearLayout.setBackground(bitmapDrawable);
		}

		llMediaPlayBottom.setVisibility(View.GONE);
		llMediaSelectBottom.setVisibility(View.GONE);

		ivMediaMode.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_media_mode_select_button, null));

		if (storedMedia == true) {
			llMediaBack.setVisibility(View.INVISIBLE);
			if (mode == MODE_PLAY) {
				tvMediaTitle.setText(activity.getResources().getString(R.string.title_stored_media));
				ivMediaDashboard.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_dashboard_button, null));
				ivMediaStoredMedia.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_stored_media_selected, null));
			} else {
				tvMediaTitle.setText(activity.getResources().getString(R.string.title_select_stored_media));

				ivMediaMode.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_media_mode_close_button, null));
				ivMediaSaveShare.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_share_button, null));
			}
		} else {
			if (activity.statusCamera == 1) {
				activity.navigationDrawerFragment.selectItem(10);
				return;
			} else if (cameraData.camera.sd0Status == 0 || cameraData.camera.sd0Status == 5) {
				llMediaBack.setVisibility(View.VISIBLE);

				if (mode == MODE_PLAY) {
					tvMediaTitle.setText(activity.getResources().getString(R.string.title_media));
					ivMediaDashboard.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_dashboard_selected, null));
					ivMediaStoredMedia.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_stored_media_button, null));
				} else {
					tvMediaTitle.setText(activity.getResources().getString(R.string.title_select_media));
					ivMediaMode.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_media_mode_close_button, null));
					ivMediaSaveShare.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_save_button, null));
				}
			} else {
				activity.navigationDrawerFragment.selectItem(activity.modePrevious);
				return;
			}
		}

		if (mode == MODE_PLAY) {
			llMediaPlayBottom.setVisibility(View.VISIBLE);
		} else {
			llMediaSelectBottom.setVisibility(View.VISIBLE);

			// In select mode, the select-all icon shows whether every item is selected. Save/share
			// and delete are enabled only while at least one item is selected.
			if (activity.data.checkAllMediasSelected()) {
				ivMediaSelectAll.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_select_all_checked_button, null));
			} else {
				ivMediaSelectAll.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_select_all_unchecked_button, null));
			}

			ivMediaDelete.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_delete_button, null));

			if (activity.data.checkAnyMediaSelected()) {
				ivMediaSaveShare.setEnabled(true);
				ivMediaDelete.setEnabled(true);
			} else {
				ivMediaSaveShare.setEnabled(false);
				ivMediaDelete.setEnabled(false);
			}
		}

		// Makes the grid redraw from the shared list, which picks up thumbnails set by the thread
		// since the last redraw.
		SenaCameraArrayAdapterMedias adapter = (SenaCameraArrayAdapterMedias) gvMedia.getAdapter();
		adapter.notifyDataSetChanged();
	}

	public void applyCameraChange(int status) {
		// Only status 10006 triggers a redraw; every other code is ignored.
		switch (status) {
			case 10006:
				updateFragment();
				break;
		}
	}
}
