/*
 * Runs media-renderer control on a Looper thread. Callers post Messages whose what code selects an
 * operation, and handleMessage passes the stored target device to a private method. That method
 * calls the DlnaController and reports the outcome through ControlCallback with its own event
 * code; message codes and event codes differ, e.g. message 3 pauses and reports event 2. State is
 * shared across messages: a play request sets mMedia and retryTimes, which duration polling and
 * position polling read later, and position polling uses the media's start position to queue a
 * one-time seek back onto this handler. setDevice must be called before messages arrive, since a
 * null device makes each message-driven operation skip the controller.
 */
package app.dlna.control2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.event.EventListener;
import lib.util.UrlUtils;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.PlayerInfo;
import app.config.AppConfig;
import app.util.CodecUtils;
import app.metadata.PacketBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class DlnaControlHandler extends Handler {
	/**
	 * Built once in the constructor from the application-wide context held by AppConfig; the
	 * constructor's own Context argument is not used.
	 */
	private DlnaController mDlnaController;
	private ControlCallback mCallback;
	private Device mDevice;
	/**
	 * Last parsed duration in seconds; when retries run out it keeps the value from the final
	 * attempt.
	 */
	private int mdurationInt;
	/**
	 * Media of the last play request. Its duration field holds a media type code (101, 102, 103)
	 * and its volume field holds the start position in seconds; getPositionInfo clears it after
	 * queuing the start seek.
	 */
	private PlayerInfo mMedia;
	/**
	 * Counts getMediaDuration retries and is reset only by playMedia, so the limit of three spans
	 * one playback rather than one duration request.
	 */
	private int retryTimes;
	/**
	 * Item id copied into every metadata packet built by playMedia; null if setItemId was never
	 * called.
	 */
	private String itemId;

	public DlnaControlHandler(Context context, Looper looper) {
		super(looper);
		if (mDlnaController == null) {
		    mDlnaController = new DlnaControllerImpl(AppConfig.getInstance().getContext());
		}
	}

	/**
	 * Reports event 12 with the requested value on success or -1 on failure, so the listener never
	 * sees the renderer's actual level here.
	 */
	private synchronized void setVoice(Device device, int value) {
		if (device == null) {
			Logger.w("DLNAControlHandler", "setVoice device is null");
			return;
		}
		boolean ret = mDlnaController.setVoice(device, value);
		if (mCallback != null)
			mCallback.onEvent(12, ret ? value : -1);
	}

	/**
	 * position is in milliseconds and is cut to whole seconds before formatting, so 90500 becomes
	 * 90 and is sent as the seek target; event 5 carries the boolean result.
	 */
	private void seekTo(Device device,long position){
	    synchronized (this){
	        if (device==null){
	            Logger.w("DLNAControlHandler","seek device is null");
	            return;
            }
            String s= CodecUtils.formatTime(position / 1000);
	        Logger.i("seek","seek target p "+s);
	        boolean s1 = mDlnaController.seek(device, s);
            Logger.i("DLNAControlHandler",s1?"seek success":"seek failed..");
            if (mCallback!=null){
                mCallback.onEvent(5,s1);
            }
        }
    }

	/**
	 * Builds a metadata string chosen by the media's type code, asks the controller to play the
	 * media name as the URL, and reports event 13 for type 103 or event 1 otherwise. mMedia and
	 * retryTimes are reset before the device check, so even a failed request replaces the stored
	 * start position.
	 */
	private synchronized boolean playMedia(Device device, PlayerInfo media) {
		mMedia = media;
		retryTimes = 0;
		if (device == null) {
			Logger.w("DLNAControlHandler", "play device is null");
			return false;
		}
		if (media == null || TextUtils.isEmpty(media.getName()))
			return false;
		// A single trailing '&' is removed from the stored name itself, so later reads of this
		// media see the shortened string; e.g. a name ending in "a=1&" ends in "a=1".
		if(media.getName().endsWith("&")){
			media.setName(media.getName().substring(0, media.getName().length()-1));
		}
		// Both the metadata and play() below get the trimmed URL.
		String streamUrl = media.getName().trim();
		// Stays "0" for any type code other than 101, 102 and 103, and that string is then passed
		// to play() as the metadata.
		String metaData = "0";
		if (media.getDuration() == 102) {
			PacketBuilder builder = new PacketBuilder();
			builder.setUserAgent(AppConfig.getInstance().getUserAgent());
			builder.setTitle("DLNA-Video");
			builder.setCreator("DLNA-Video");
			builder.setItemId(itemId);
			builder.setRestricted("1");
			builder.setSearchable("0");
			builder.setClass("object.item.videoItem");
			builder.setProtocolInfo("\"http-get:*:video/mp4:*;"
					+ "DLNA.ORG_OP=01;\" ");
			// Only this first video attempt puts the URL-encoded form into the metadata; play()
			// still gets the raw URL.
			builder.setUrl(UrlUtils.encode(streamUrl));
			builder.markVideo();
			metaData = builder.build(false);
		} else if (media.getDuration() == 103) {// tupian
			// Stays 0 if neither source is set or reading fails, because the exception is only
			// logged.
			int size = 0;
			try {
				// A file path is used only when no content Uri is present; a Uri takes precedence.
				if (!TextUtils.isEmpty(media.getUrl())&& media.getUri() == null) {
					File file = new File(media.getUrl());
					// The long file length is narrowed to int for the packet.
					size = (int) file.length();
				} else if (media.getUri() != null) {
					// try-with-resources closes the stream once its available byte count has been
					// read.
					try (InputStream in = CodecUtils.getContext().getContentResolver()
							.openInputStream(media.getUri())) {
						size = in.available();
					}
				}
			} catch (Exception e) {
				Logger.e("DLNAControlHandler", e);
			}
			PacketBuilder builder = new PacketBuilder();
			builder.setUserAgent(AppConfig.getInstance().getUserAgent());
			builder.setItemId(itemId);
			builder.setUrl(streamUrl);
			builder.setSize(size);
			builder.markPhoto();
			metaData = builder.build(false);
		} else if (media.getDuration() == 101) {
			PacketBuilder builder = new PacketBuilder();
			builder.setUserAgent(AppConfig.getInstance().getUserAgent());
			builder.setCreator("DLNA-Music");
			builder.setItemId(itemId);
			builder.setUrl(streamUrl);
			builder.markAudio();
			metaData = builder.build(false);
		}
		Logger.d("DLNAControlHandler", "metaData---> " + metaData);
		boolean ret = mDlnaController.play(device, streamUrl,metaData);
		Logger.d("DLNAControlHandler", ret ? "play success" : "play failed");
		if (!ret) {
		    // videos are retried once with the url left unencoded
		    if (media.getDuration() == 102) {
                PacketBuilder builder = new PacketBuilder();
                builder.setUserAgent(AppConfig.getInstance().getUserAgent());
                builder.setTitle("DLNA-Video");
                builder.setCreator("DLNA-Video");
                builder.setItemId(itemId);
                builder.setRestricted("1");
                builder.setSearchable("0");
                builder.setClass("object.item.videoItem");
                builder.setProtocolInfo("\"http-get:*:video/mp4:*;"
                        + "DLNA.ORG_OP=01;\" ");
                builder.setUrl(streamUrl);
                builder.markVideo();
                metaData = builder.build(false);
                // The retry result replaces ret, so both the callback and the return value reflect
                // only the second attempt.
                ret=mDlnaController.play(device,streamUrl,metaData);
            }
            Logger.d("DLNAControlHandler","play agin "+ret);
        }

        if(mCallback != null){
            // Photos (type 103) report event 13; every other type, including unknown codes,
            // reports event 1.
            if(media.getDuration() != 103)
		        mCallback.onEvent(1, ret);
            else if(media.getDuration() == 103){
                mCallback.onEvent(13, ret);
            }
        }

		return ret;
	}

	/**
	 * Sums h:m:s or m:s fields into seconds, e.g. "01:02:03" gives 3723 and "02:03" gives 123. Any
	 * other field count returns 0, and a non-numeric field stops the sum where it fails, so
	 * "1:x:3" returns 3600.
	 */
	public static int parseDuration(String strTime) {
		if (TextUtils.isEmpty(strTime))
			return 0;
		String[] arrayStr = strTime.split(":");
		int intTime = 0;
		try {
			if (arrayStr.length == 3) {
				intTime += Integer.parseInt(arrayStr[0]) * 60 * 60;
				intTime += Integer.parseInt(arrayStr[1]) * 60;
				intTime += Integer.parseInt(arrayStr[2]);
			} else if (arrayStr.length == 2) {
				intTime += Integer.parseInt(arrayStr[0]) * 60;
				intTime += Integer.parseInt(arrayStr[1]);
			}
		} catch (NumberFormatException e) {
			Logger.e("DLNAControlHandler", e);
		}
		return intTime;
	}

	/**
	 * Queries max volume, then current volume, then mute, producing events 10, 8 and 9 in that
	 * order.
	 */
	private void refreshStatus(Device device) {
		getMaxVolume(device);
		updateVolume(device);
		getMute(device);
	}

	private void getMute(Device device) {
		if (device == null) {
			Logger.w("DLNAControlHandler", "getMute device is null");
			return;
		}
		// A null result means the query failed, and that null is still passed on as event 9.
		String getMuteResult = mDlnaController.getMute(device);
		Logger.i("DLNAControlHandler",
				getMuteResult == null ? "get mute failed..."
						: "get mute success");
		if (mCallback != null) {
			mCallback.onEvent(9, getMuteResult);
		}
	}

	private synchronized boolean pause(Device device) {
		if (device == null) {
			Logger.w("DLNAControlHandler", "pause device is null");
			return false;
		}
		boolean ret = mDlnaController.pause(device);
		Logger.d("DLNAControlHandler", "pause isSucess-->" + ret);
		if (mCallback != null)
			mCallback.onEvent(2, ret);
		return ret;
	}

	private synchronized boolean resume(Device device) {
		if (device == null) {
			Logger.w("DLNAControlHandler", "resume device is null");
			return false;
		}
		boolean ret = mDlnaController.resume(device);
		if (mCallback != null)
			mCallback.onEvent(3, ret);
		return ret;
	}

	private synchronized boolean stop(Device device) {
		if (device == null) {
			Logger.w("DLNAControlHandler", "stop device is null");
			return false;
		}
		boolean ret = mDlnaController.stop(device);
		if (mCallback != null)
			mCallback.onEvent(4, ret);
		return ret;

	}

	/**
	 * Reports the controller's position map as event 6. If a start position is pending, it also
	 * queues message 7 with that position in milliseconds onto this handler, so the seek runs
	 * after the current message finishes.
	 */
	private synchronized void getPositionInfo(Device device) {
		if (device == null) {
			Logger.d("DLNAControlHandler", "getPositionInfo device is null");
			return;
		}
		try {
			HashMap<String, Long> map = mDlnaController.getPositionInfo(device);
			if (mCallback != null && map != null) {
				Logger.d("DLNAControlHandler", "Get position info and the value is "+ map.size());
				// The seek waits until the renderer reports a positive duration, and clearing
				// mMedia afterwards makes it happen once; getMediaType then returns 0. A map
				// without a duration key throws while unboxing and is caught below, which skips
				// event 6.
				if (mMedia != null && mMedia.getVolume() >0 && map.get("duration") > 0) {
					// 发送startposition seek消息
					Message msg = Message.obtain();
					msg.what = 7;
					// Seconds to milliseconds, e.g. 30 becomes 30000, which seekTo divides back to
					// 30.
					msg.arg1 = mMedia.getVolume()*1000;
					sendMessage(msg);
					Logger.d("DLNAControlHandler", "start seek to startPosition : " + mMedia.getVolume());
					mMedia = null;
				}
				mCallback.onEvent(6, map);
			}else{
			    // With no position map the seek is queued anyway; here only the start position is
			    // zeroed and mMedia is kept, so the media type stays readable.
			    if(map==null && mMedia!=null && mMedia.getVolume()>0){
			    	Logger.d("DLNAControlHandler","-- send seek to startPosition msg --");
					Message msg = Message.obtain();
					msg.what = 7;
					msg.arg1 = mMedia.getVolume()*1000;
					mMedia.setVolume(0);
					sendMessage(msg);
					}else{
					Logger.d("DLNAControlHandler",
								"start seek to startPosition : "
										+ (map == null) + "  " + (mCallback==null));
					}
				}
			}catch(Exception e2){
			Logger.e("DLNAControlHandler",e2);
			}
		}

	/**
	 * Retries up to three times, one second apart, when the duration is empty, NOT_IMPLEMENTED or
	 * not positive. The sleeps block this handler's Looper, so other queued messages wait up to
	 * three seconds.
	 */
	private synchronized void getMediaDuration(Device device) {
		if (device == null) {
			Logger.w("DLNAControlHandler", "getMediaDuration device is null");
			return;
		}
		String duration = mDlnaController.getMediaDuration(device);
		// parseDuration gives 0 for null, empty or unparsable text, which the check below treats
		// as a failure.
		mdurationInt = parseDuration(duration);
		Logger.i("DLNAControlHandler", "Get media duration and the value is "
				+ mdurationInt);
		if (TextUtils.isEmpty(duration) || "NOT_IMPLEMENTED".equals(duration)
				|| mdurationInt <= 0) {
			try {
				Thread.sleep(1000);
				Logger.w("DLNAControlHandler",
						"Get media duration failed, retry later."
								+ "Duration:" + duration + "intLength:"
								+ mdurationInt);
				if (retryTimes < 3) {
					retryTimes++;
					getMediaDuration(device);
					return;
				}
			} catch (InterruptedException e) {
				Logger.e("DLNAControlHandler", e);
			}
		}
		// Only the last try reaches this line, so event 7 fires once per request.
		if (mCallback != null){
			mCallback.onEvent(7, mdurationInt);
		}

	}

	/**
	 * Returns an empty string without any callback when the device is null; otherwise event 11
	 * carries the controller's string unchanged.
	 */
	private synchronized String getTransportState(Device device) {
		if (device == null) {
			Logger.w("DLNAControlHandler", "getTransportState device is null");
			return "";
		}
		String transportState = mDlnaController.getTransportState(device);
		Logger.i("DLNAControlHandler", "Get transportState :" + transportState);
		if (mCallback != null)
			mCallback.onEvent(11,
					transportState);
		return transportState;
	}

	public void release() {
		if (mDlnaController != null)
			mDlnaController.release();
	}

	/**
	 * Takes effect only between a handled play message and the moment position polling consumes
	 * the start position; before the first play the value is dropped.
	 */
	public void setStartPosition(int position) {
		if (mMedia != null)
			mMedia.setVolume(position);
	}

	/**
	 * Each message reads this field when it is handled, so changing it also retargets messages
	 * already queued.
	 */
	public void setDevice(Device mDevice) {
		this.mDevice = mDevice;
	}

	public void addListener(EventListener listener) {
		if (mDlnaController != null)
			mDlnaController.addListener(listener);
	}

	public void setCallback(ControlCallback callback) {
		this.mCallback = callback;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * Returns the type code of the last played media, or 0 when nothing was played or the start
	 * seek has cleared it.
	 */
	public int getMediaType() {
		if (mMedia != null)
			return mMedia.getDuration();
		else
			return 0;
	}

	public void removeListener(EventListener listener) {
		if (mDlnaController != null)
			mDlnaController.removeListener(listener);
	}

	/**
	 * Calls the controller directly on the caller's thread rather than through a message.
	 */
	public boolean startPlayback(Device device) {
		if (mDlnaController != null)
			return mDlnaController.startPlayback(device);
		else
			return false;
	}

	/**
	 * Also public and unsynchronized, so it can run off the handler thread. Returns -1 with a null
	 * device and falls back to 100 when the controller reports 0 or less; event 10 fires in both
	 * cases with the returned value.
	 */
	public int getMaxVolume(Device device) {
		int maxVolume = -1;
		if (device != null) {
			maxVolume = mDlnaController.getMaxVolume(device);
			if (maxVolume <= 0) {
				maxVolume = 100;
				Logger.d("DLNAControlHandler",
						"get Max Volumn Value failed..");
			}
		} else {
			Logger.w("DLNAControlHandler",
					"getMaxVolumn Device is null");
		}
		if (mCallback != null) {
			mCallback.onEvent(10, maxVolume);
		}
		return maxVolume;
	}

	/**
	 * Event 8 fires even on failure, carrying -1, before the return value is decided.
	 */
	public boolean updateVolume(Device device) {
		if (device == null) {
			Logger.w("DLNAControlHandler", "updateVoice device is null");
			return false;
		}
		int currentVoice = mDlnaController.getVolume(device);
		Logger.d("DLNAControlHandler", "currentVoice-->" + currentVoice);
		if (mCallback != null) {
			mCallback.onEvent(8, currentVoice);
		}
		if (currentVoice == -1) {
			Logger.i("DLNAControlHandler", "get current voice failed");
			return false;
		} else {
			Logger.i("DLNAControlHandler", "get current voice success");
			return true;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Message codes: 1 refresh, 2 play with a PlayerInfo in obj, 3 pause, 5 resume, 6 stop, 7
		// seek with milliseconds in arg1, 8 position, 9 duration, 10 volume from obj, 11 transport
		// state; other codes are ignored.
		switch (msg.what) {
		case 1:
			refreshStatus(mDevice);
			break;
		case 2:
			PlayerInfo media = (PlayerInfo) msg.obj;
			playMedia(mDevice, media);
			break;
		case 3:
			pause(mDevice);
			break;
		case 5:
			resume(mDevice);
			break;
		case 6:
			stop(mDevice);
			break;
		case 9:
			getMediaDuration(mDevice);
			break;
		case 7:
			int positionSec = msg.arg1;
            seekTo(mDevice, positionSec);
            break;
		case 11:
			getTransportState(mDevice);
			break;
		case 10:
			try {
				// The text of obj must parse as an int; a null obj or non-numeric text throws and
				// is only logged, so no event 12 is sent.
				int value = Integer.valueOf(msg.obj.toString());
				setVoice(mDevice, value);
			} catch (Exception e) {
				Logger.e("DLNAControlHandler", e);
			}
			break;
		case 8:
		    Logger.d("DLNAControlHandler","---- start get positionn ---");
			getPositionInfo(mDevice);
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}

}
