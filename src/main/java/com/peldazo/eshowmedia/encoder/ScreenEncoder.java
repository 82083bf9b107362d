/*
 * Captures the screen through MediaProjection into an H.264 MediaCodec encoder and sends the
 * encoded units as UDP datagrams with a 12-byte RTP-style header to hostIp:port. startRecordVideo
 * must run first to store the context and obtain the projection, and the host and port must be set
 * before startStreaming. startStreaming sizes the buffers from the orientation and the full-HD
 * flag, opens the socket and starts a worker thread. That thread sets up the codec, mirrors the
 * display into its input surface, and drains output into handleOutputBuffer, which puts parameter
 * sets before key frames and hands each unit to sendPacket. sendPacket sends a unit whole or as
 * FU-A fragments, and stopRecordVideo ends the loop and releases everything.
 */
package com.peldazo.eshowmedia.encoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class ScreenEncoder {
    /**
     * 采集到的画面宽度
     */
    private int width = 1920;
    /**
     * width and height are rewritten from the orientation by getWidth, getHeight and
     * startStreaming.
     */
    private int height = 1080;

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC; //h264

    private static final int FRAME_RATE = 30;   // 30 fps帧数
    private static final int I_FRAME_INTERVAL = 2; // 2 seconds between I-frames 关键帧间隔时间 单位s
    /**
     * Wait, in microseconds, of each dequeueOutputBuffer call: 10 ms.
     */
    private static final int TIMEOUT_US = 10000;
    /**
     * Largest datagram built: 1448 bytes, which is the 12-byte header plus payload, or 14 bytes
     * with the FU bytes in fragmented sends.
     */
    private static final int MTU = 1024 + 424;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private MediaCodec codec;
    private Surface inputSurface;
    /**
     * Set from startRecordVideo's int argument; only 1 means full HD. It picks the frame sizes and
     * 8 or 4 Mbit/s.
     */
    private boolean isFullHD;
    private int bitrate;
    private int densityDpi;
    private DatagramSocket socket;
    private String hostIp;
    private int port;
    private InetAddress hostAddress;
    /**
     * Blocks a second startStreaming until stopRecordVideo clears it.
     */
    private boolean recording;
    /**
     * Volatile because the worker thread reads it in its drain loop while another thread sets it
     * in stopRecordVideo.
     */
    private volatile boolean stopped = false;

    private Intent intent;

    /**
     * SPS and PPS are copied from csd-0 and csd-1 when the output format changes. configBuffer
     * holds a codec-config output buffer and is sent before key frames only when those two are
     * missing.
     */
    byte[] spsBuffer = null;
    byte[] ppsBuffer = null;
    byte[] configBuffer = null;

    /**
     * Filled by dequeueOutputBuffer and read by handleOutputBuffer, both on the worker thread.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private Thread thread;
    private Context context;
    private VirtualDisplay virtualDisplay;


    /**
     * Sized width*height*3/2; for 1920x1080 that is 3,110,400 bytes. Each encoded unit is copied
     * here before it is sent.
     */
    byte[] frameBuffer;
    private byte[] packetBuffer;
    /**
     * Reset to 0 on each start; only its low 16 bits go into the header, so the wire value wraps
     * after 65535.
     */
    private int sequenceNumber = 0;
    private Object lock = new Object();

    private static ScreenEncoder instance;

    private static final int BIT_RATE = 1000000;


    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    private ScreenEncoder() {
    }

    /**
     * Created lazily on the first call; every caller shares the one instance.
     */
    public static ScreenEncoder getInstance() {
        if (instance == null) {
            instance = new ScreenEncoder();
        }

        return instance;
    }


    int startCount = 0;

    /**
     * Keeps the context for the size lookups and keeps the Intent. It returns false only when the
     * projection service is unavailable. A projection that already exists is reused, so a new
     * Intent takes effect only after stopRecordVideo clears the old one.
     */
    public boolean startRecordVideo(Context mContext, Intent data, int mIsFullHD) {
        Log.v("IPTAG", "MediaEncoder startRecordVideo ......." + (startCount++));
        context = mContext;
        intent = data;

        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            return false;
        }

        if (mediaProjection == null) {
            // data must be the result Intent of the screen-capture consent, passed here with
            // RESULT_OK.
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
        }
        isFullHD = mIsFullHD == 1 ? true : false;
        return true;
    }


    /**
     * The flags are set first so the drain loop exits. The thread is then joined before the
     * display, codec, surface, projection and socket are released and the buffers nulled, so the
     * worker no longer touches them. The join can wait up to one loop pass, about 10 ms of dequeue
     * wait plus a 10 ms sleep.
     */
    public void stopRecordVideo() {
        Log.v("IPTAG", "stopRecordVideo ........" + recording);
        recording = false;
        stopped = true;
        if (thread != null) {
            Log.v("IPTAG", "thread is release ......");
            try {
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            thread = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (codec != null) {
            try {
                // stop can throw IllegalStateException if the codec was never started. It is
                // caught so that release still runs.
                codec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (mediaProjection != null) {
            Log.v("IPTAG", "mediaProjection release ......");
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (projectionManager != null) {
            projectionManager = null;
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }
        packetBuffer = null;

        frameBuffer = null;
        configBuffer = null;

        spsBuffer = null;
        ppsBuffer = null;
    }

    /**
     * Needs the context from startRecordVideo. Landscape gives 1920 or 1280 and portrait 608 or
     * 406; any other orientation returns the last stored width.
     */
    public int getWidth() {
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = isFullHD ? 1920 : 1280;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            width = isFullHD ? 608 : 406;
        }
        return width;
    }

    /**
     * Height is 1080 or 720 in both orientations; only the width changes with rotation.
     */
    public int getHeight() {
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = isFullHD ? 1080 : 720;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            height = isFullHD ? 1080 : 720;
        }
        return height;
    }

    /**
     * 初始化start推流
     */
    public void startStreaming() {
        if (recording) {
            return;
        }
        Log.v("IPTAG", "startStreaming  port ........" + getPort());
        recording = true;
        stopped = false;
        try {
            // A throwaway encoder is created only to log the supported size range and alignment,
            // then released. A failure here is logged and the start continues.
            MediaCodec probe = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaCodecInfo codecInfo = probe.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
            Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
            Log.v("IPTAG", "VideoCapabilities min:" + widthRange.getLower() + "x" + heightRange.getLower()
                    + " max:" + widthRange.getUpper() + "x" + heightRange.getUpper()
                    + " alignment:" + videoCapabilities.getWidthAlignment() + "x" + videoCapabilities.getHeightAlignment());
            probe.release();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 16:9
            width = isFullHD ? 1920 : 1280;
            height = isFullHD ? 1080 : 720;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            width = isFullHD ? 608 : 406;
            height = isFullHD ? 1080 : 720;
        }
        Log.v("IPTAG", "mIsFullHD " + isFullHD + ">>>>>>> current landscape ......." + currentOrientation + ">>>>>> width ......" + width + ">>>>>>>height......" + height);
        bitrate = isFullHD ? 8000000 : 4000000;
        // The screen density is passed on to the virtual display.
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        sequenceNumber = 0;
        try {
            socket = new DatagramSocket();
            socket.setReuseAddress(true);
            socket.setSendBufferSize(65536);
            Log.v("IPTAG", "current mHostIp ....." + getHostIp());
            // If the socket or host lookup fails, stopped is set, so the worker thread later skips
            // its drain loop.
            hostAddress = InetAddress.getByName(getHostIp());
        } catch (SocketException e) {
            e.printStackTrace();
            stopped = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            stopped = true;
        }

        frameBuffer = new byte[width * height * 3 / 2];
        // 2048 bytes is larger than the 1448-byte maximum datagram.
        packetBuffer = new byte[2048];


        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The encoder takes its input from a Surface. REPEAT_PREVIOUS_FRAME_AFTER
                    // makes it resend the last frame when no new frame arrives for 1,000,000 µs.
                    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
                    format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000);

                    Log.v("IPTAG", "created video format: " + format);
                    codec = MediaCodec.createEncoderByType(MIME_TYPE);
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    inputSurface = codec.createInputSurface();
                    Log.v("IPTAG", "created input surface: " + inputSurface);
                    codec.start();

                    // The mirrored display has the encoder's size and renders straight into its
                    // input surface.
                    virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecoder-display",
                            width, height, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);


                } catch (IOException e) {
                    // An IOException ends the thread through the rethrow; other exceptions are
                    // only logged and fall through to the null check.
                    stopped = true;
                    throw new RuntimeException(e);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.v("IPTAG", "created virtual display: " + virtualDisplay);
                // Without a virtual display no frames can arrive, so the drain loop is skipped.
                if (virtualDisplay == null) {
                    stopped = true;
                }
                while (!stopped) {
                    // Each pass either stores new parameter sets, sleeps when no output is ready,
                    // or handles a filled buffer. Other negative indexes are ignored.
                    int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = codec.getOutputFormat();
                        Log.v("IPTAG", "output format changed. new format:" + newFormat.toString());

                        ByteBuffer sps_bb = newFormat.getByteBuffer("csd-0");
                        ByteBuffer pps_bb = newFormat.getByteBuffer("csd-1");

                        // Each csd buffer is copied whole from position 0 to its capacity.
                        spsBuffer = new byte[sps_bb.capacity()];
                        sps_bb.position(0);
                        sps_bb.get(spsBuffer, 0, spsBuffer.length);

                        ppsBuffer = new byte[pps_bb.capacity()];
                        pps_bb.position(0);
                        pps_bb.get(ppsBuffer, 0, ppsBuffer.length);

                        Log.v("IPTAG", "output format changed. sps_array.length:" + spsBuffer.length + " pps_array.length:" + ppsBuffer.length);

                    } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            //interval to query output buffer state
                        }
                    } else {
                        if (index >= 0) {
                            handleOutputBuffer(index);
                            // The buffer is returned without rendering, since only its bytes are
                            // used.
                            codec.releaseOutputBuffer(index, false);
                        }
                    }
                }
            }
        });
        thread.setPriority(7);

        thread.start();
    }

    /**
     * Codec-config buffers are only stored for later use. Other buffers put the parameter sets
     * ahead of key frames, drop zero-size output, and copy the rest into frameBuffer for
     * sendPacket.
     */
    private void handleOutputBuffer(int index) {
        ByteBuffer buffer = codec.getOutputBuffer(index);

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
            configBuffer = new byte[bufferInfo.size];
            buffer.position(bufferInfo.offset);
            buffer.get(configBuffer, 0, bufferInfo.size);
            // The logged bytes are read from absolute indexes 0 to 5, not from bufferInfo.offset.
            Log.v("IPTAG", "sent BUFFER_FLAG_CODEC_CONFIG size:" + bufferInfo.size + " bytes to host." + " frameType: ::" + buffer.get(0) + " " + buffer.get(1) + " " + buffer.get(2) + " " + buffer.get(3) + " " + buffer.get(4) + " " + buffer.get(5) + " mBufferInfo offset:" + bufferInfo.offset);
            Log.v("IPTAG", "got BUFFER_FLAG_CODEC_CONFIG, size:" + configBuffer.length);
        } else {
            /*
             * BUFFER_FLAG_KEY_FRAME
             * BUFFER_FLAG_PARTIAL_FRAME
             * BUFFER_FLAG_CODEC_CONFIG
             * BUFFER_FLAG_END_OF_STREAM
             */
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                Log.v("IPTAG", "got BUFFER_FLAG_KEY_FRAME. size:" + bufferInfo.size);

                // send SPS/PPS (or the codec config) ahead of every key frame
                if (spsBuffer != null && ppsBuffer != null) {
                    sendPacket(spsBuffer, 0, spsBuffer.length);
                    sendPacket(ppsBuffer, 0, ppsBuffer.length);
                } else {
                    sendPacket(configBuffer, 0, configBuffer.length);
                }
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                Log.v("IPTAG", "got BUFFER_FLAG_END_OF_STREAM");
            }

            if (bufferInfo.size == 0) {
                Log.v("IPTAG", "info.size == 0, drop it.");
                buffer = null;
            }

            if (buffer != null) {
                buffer.position(bufferInfo.offset);
                //verify frame type H.264 (type == 5 : IDR Frame, Instantaneous Decoding Refresh),(type == 1 : nonIDR Frame)
                byte type = (byte) (buffer.get(4) & 0x1F);

                buffer.get(frameBuffer, 0, bufferInfo.size);
                sendPacket(frameBuffer, 0, bufferInfo.size);
            }
        }
    }

    /**
     * length includes the start code at data[offset]. Units without a 3- or 4-byte start code are
     * logged and dropped.
     */
    private void sendPacket(byte[] data, int offset, int length) {
        int packetSize;
        int naluType = data[4] & 0x1F;
        if (naluType == 5) {
        }
        int naluHeaderLen = 0;
        //start_code == 00 00 00 01
        if (data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 1) {
            naluHeaderLen = 4;
        } else if (data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1) {
            naluHeaderLen = 3;
        } else {
            Log.v("IPTAG", "unkonw Frame, size=" + length);
            return;
        }
        byte type = (byte) (data[offset + naluHeaderLen] & 0x1F);
        // Units up to 1436 bytes go out whole. Example: 1000 bytes with a 4-byte start code send
        // 996 bytes of unit behind the 12-byte header, 1008 bytes in all. Byte 0 is 0x80 and byte
        // 1 is 0x60 with the marker bit clear, bytes 2-3 carry the sequence number high byte
        // first, and bytes 4-11 stay zero.
        if (length + 12 <= MTU) {
            packetBuffer[0] = (byte) 0x80;
            packetBuffer[1] = (byte) 0x60;

            packetBuffer[2] = (byte) ((sequenceNumber & 0xFF00) >> 8);
            packetBuffer[3] = (byte) (sequenceNumber & 0xff);
            packetBuffer[4] = 0x00;
            packetBuffer[5] = 0x00;
            packetBuffer[6] = 0x00;
            packetBuffer[7] = 0x00;
            packetBuffer[8] = 0x00;
            packetBuffer[9] = 0x00;
            packetBuffer[10] = 0x00;
            packetBuffer[11] = 0x00;

            sequenceNumber++;

            packetSize = length - naluHeaderLen;// 获取nalu的真实长度
            System.arraycopy(data, naluHeaderLen + offset, packetBuffer, 12, packetSize);

            try {
                DatagramPacket packet = new DatagramPacket(packetBuffer, packetSize + 12, hostAddress, getPort());
                socket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // FU-A打包
            byte FU = data[offset + naluHeaderLen];
            // The header is rewritten on each call, which also clears the marker bit left set by
            // the previous fragmented unit.
            packetBuffer[0] = (byte) 0x80;
            packetBuffer[1] = (byte) 0x60;
            packetBuffer[2] = 0x00;
            packetBuffer[3] = 0x00;
            packetBuffer[4] = 0x00;
            packetBuffer[5] = 0x00;
            packetBuffer[6] = 0x00;
            packetBuffer[7] = 0x00;
            packetBuffer[8] = 0x00;
            packetBuffer[9] = 0x00;
            packetBuffer[10] = 0x00;
            packetBuffer[11] = 0x00;

            // Byte 13 keeps the unit's type with the start bit 0x80, and byte 12 keeps its top
            // three bits ORed with 0x1C. The unit's own header byte is not sent, because the loop
            // starts just after it.
            packetBuffer[13] = (byte) (FU & 0x1F);
            packetBuffer[13] = (byte) (0x80 | packetBuffer[13]);
            packetBuffer[12] = (byte) (FU & 0xE0);
            packetBuffer[12] = (byte) (0x1C | packetBuffer[12]);

            // Each fragment carries at most 1448-14 = 1434 bytes of the unit after its header byte.
            // For example, 3996 bytes after a 4-byte start code are the header and 3995 bytes,
            // which go out as 1434, 1434 and 1127.
            for (int j = naluHeaderLen + 1; j < length; j += packetSize) {
                packetSize = length - j;
                if (packetSize > MTU - 14) {
                    packetSize = MTU - 14;
                }

                // The last fragment sets the marker bit in byte 1 and the end bit 0x40 in byte 13.
                if (j + packetSize >= length) {
                    packetBuffer[1] = (byte) (0x80 | packetBuffer[1]);
                    packetBuffer[13] = (byte) (0x40 | packetBuffer[13]);
                }

                System.arraycopy(data, offset + j, packetBuffer, 14, packetSize);

                // Each fragment takes the next sequence number, so the receiver can detect gaps
                // and order.
                packetBuffer[2] = (byte) ((sequenceNumber & 0xFF00) >> 8);
                packetBuffer[3] = (byte) (sequenceNumber & 0xff);
                sequenceNumber++;

                try {
                    DatagramPacket packet = new DatagramPacket(packetBuffer, 14 + packetSize, hostAddress, getPort());
                    socket.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The start bit is cleared after the first datagram, so only the first fragment
                // carries it.
                packetBuffer[13] = (byte) (packetBuffer[13] & ~0x80);
            }
        }
    }


}
