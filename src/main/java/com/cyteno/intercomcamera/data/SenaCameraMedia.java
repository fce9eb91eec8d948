package com.cyteno.intercomcamera.data;

import android.graphics.Bitmap;

import com.cyteno.intercomcamera.MainActivity;

import java.io.File;

/**
 * A media file on the camera or in stored media. name is the camera path (or the stored file or
 * content uri); type has bit 4 set for photos.
 */
public class SenaCameraMedia {
	public enum Format {
		all, jpeg, avi, mov, mp4;

		public static Format getFormat(int value) {
			return (value >= 0 && value < values().length) ? values()[value] : all;
		}

		public static int getValue(Format format) {
			return format == null ? 0 : format.ordinal();
		}

		/**
		 * The format of a file name's extension, or of a bare extension or MIME subtype: all when
		 * it is none of the others.
		 */
		public static Format getFormatOfName(String name) {
			String extension = name.substring(name.lastIndexOf('.') + 1);
			if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) return jpeg;
			if (extension.equalsIgnoreCase("avi")) return avi;
			if (extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("3gp")) return mov;
			if (extension.equalsIgnoreCase("mp4")) return mp4;
			return all;
		}
	}

	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_PHOTO = 4;

	public String name;
	public String url;
	public Format format;
	public long size;
	public String time;
	public float runningTime;
	public int type;
	public String attr;
	public String infoName;
	public Bitmap bitmap;
	public boolean selected;
	public String ambarellaFileName;
	public int ambarellaDeleteCount;

	public SenaCameraMedia() {
		initialize();
	}

	public void initialize() {
		name = null;
		url = null;
		format = Format.all;
		size = 0L;
		time = null;
		runningTime = 0.0f;
		type = TYPE_VIDEO;
		attr = null;
		infoName = null;
		bitmap = null;
		selected = false;
		ambarellaFileName = null;
		ambarellaDeleteCount = 0;
	}

	public SenaCameraMedia cloneThis() {
		SenaCameraMedia media = new SenaCameraMedia();
		media.name = name;
		media.url = url;
		media.format = format;
		media.size = size;
		media.time = time;
		media.runningTime = runningTime;
		media.type = type;
		media.attr = attr;
		media.infoName = infoName;
		media.bitmap = bitmap;
		media.selected = selected;
		media.ambarellaFileName = ambarellaFileName;
		media.ambarellaDeleteCount = ambarellaDeleteCount;
		return media;
	}

	/** Hands what this cached entry already knows to the freshly listed entry of the same name. */
	public void copyThis(SenaCameraMedia media) {
		if (media.bitmap == null) media.bitmap = bitmap;
		if (media.runningTime == 0.0f) media.runningTime = runningTime;
		if (media.size == 0L) media.size = size;
		if (media.time == null) media.time = time;
	}

	/** 0 not selected, 1 selected and already in stored media, 2 selected and still to download. */
	public int checkDownloadStatus() {
		if (!selected) return 0;
		String fileName = name.substring(name.lastIndexOf(File.separator) + 1);
		return new File(MainActivity.getDirectoryStoredMedia(), fileName).exists() ? 1 : 2;
	}

	public void setAmbarellaMediaWithName() {
		ambarellaFileName = name.substring(name.lastIndexOf('/') + 1);
		format = Format.getFormatOfName(ambarellaFileName);
		type = (format == Format.jpeg) ? TYPE_PHOTO : TYPE_VIDEO;
	}

	/** A video "NAMEA.MP4" leaves its second stream beside it as "NAMEB.MP4". */
	public String getAmbarellaBName() {
		int dot = name.lastIndexOf('.');
		return name.substring(0, dot - 1) + "B" + name.substring(dot);
	}
}
