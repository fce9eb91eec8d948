package com.cyteno.intercomcamera.ndk;

/**
 * Decoder handle that FragmentMedia.getH264Decoder() keeps; nothing else of it is called, the live
 * preview plays through ui.VideoViewer.
 */
public class H264Decoder {
}
