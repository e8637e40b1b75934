/*
 * Records a call's two audio directions as PCM in separate WAV files and mixes them into a third.
 * startRecording opens the in and out files and reserves a 44-byte header in each. writeInbound
 * and writeOutbound append raw PCM to them. stopRecording fills in their headers, mixes both into
 * a file named by caller, callee and start time, and deletes the two per-direction files.
 * startRecording must return true before any other call, since the other methods use the files it
 * opens.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.codec.PcmUtils;
import com.norvanix.media.wav.WavHeader;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sip.call.SipCall;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallRecorder {
    /**
     * Bytes reserved at the start of each recording for the WAV header, skipped when mixing.
     */
    private static final int wavHeaderSize = 44;
    /**
     * Mixing reads 320 bytes per side per step, which is 160 16-bit samples.
     */
    private static final int frameSize = 320;
    private SipCall call;
    private RandomAccessFile inFile;
    private RandomAccessFile outFile;
    private RandomAccessFile mixFile;
    private String inPath;
    private String outPath;
    private int sampleRate = 16000;

    public CallRecorder(SipCall call) {
        this.call = call;
    }

    /**
     * Sets the rate of the PCM written in both directions, which the WAV headers name.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Opens the recording files in the folder the setting "record" names.
     * @return false when it names none, or the files can not be opened
     */
    public boolean startRecording() {
        String recordDir = Config.getInstance().getProperty("record");
        if (recordDir != null) {
            // The call id keeps the per-direction file names of different calls apart.
            String id = call.getCaller() + "-" + call.getCallee()+"-"+ call.getId();
            try {
                inPath = recordFile(recordDir, id + "-in.wav").getPath();
                outPath = recordFile(recordDir, id + "-out.wav").getPath();
                inFile = new RandomAccessFile(inPath, "rw");
                // Zero bytes hold the header's place; writeWavHeader overwrites them once the data
                // length is known.
                inFile.write(new byte[wavHeaderSize]);
                outFile = new RandomAccessFile(this.outPath, "rw");
                outFile.write(new byte[wavHeaderSize]);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                mixFile = new RandomAccessFile(recordFile(recordDir, call.getCaller() + "-" + call.getCallee()+"-"+ sdf.format(new Date()) +".wav"), "rw");
                return true;
            } catch (Exception e) {
                Logger.logger.error("Can not incomingCallStreamRecorder for recording of incoming call stream", e);
            }
        }
        return false;
    }

    /**
     * Throws when the canonical parent of the resolved name is not the canonical recordDir, so a
     * caller or callee holding path separators or ".." can not place a file elsewhere.
     */
    private static File recordFile(String recordDir, String name) throws IOException {
        File dir = new File(recordDir + "/").getCanonicalFile();
        File file = new File(recordDir + "/" + name).getCanonicalFile();
        if (!dir.equals(file.getParentFile())) {
            throw new IOException("Invalid recording file name: " + name);
        }
        return file;
    }

    private void writeWavHeader(RandomAccessFile file) {
        if (file != null) {
            try {
                file.seek(0);
                // Data size is whatever follows the header; a file of 32044 bytes gives 32000.
                byte[] header = WavHeader.build((int)file.length() - wavHeaderSize, sampleRate);
                file.write(header);
            } catch (IOException e) {
                Logger.logger.error("Unable to close incomingRecorder", e);
            }
        }
    }

    /**
     * Mixing must run before the per-direction files are closed and deleted, since it reads from
     * them.
     */
    public void stopRecording() throws IOException {
        writeWavHeader(inFile);
        writeWavHeader(outFile);
        this.mixRecordings();
        try {
            inFile.close();
            new File(this.inPath).delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            outFile.close();
            new File(this.outPath).delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mixFile.close();
    }

    private void mixRecordings() throws IOException {
        // The mix is as long as the longer side, so its header uses that side's length minus 44.
        byte[] header = WavHeader.build((int)Math.max(inFile.length(), outFile.length()) - wavHeaderSize, sampleRate);
        mixFile.write(header);
        inFile.seek(wavHeaderSize);
        outFile.seek(wavHeaderSize);
        int inLength = 0, outLength = 0;
        byte[] in, out, bytes;
        // RandomAccessFile.read returns -1 at end of file; the loop runs until both sides report
        // it, and a side that ended leaves its buffer zero, so the other side's samples pass
        // through unchanged.
        while (inLength != -1 || outLength != -1) {
            in = new byte[frameSize];
            inLength = inFile.read(in);
            short[] tin = PcmUtils.toShorts(in);
            out = new byte[frameSize];
            outLength = outFile.read(out);
            short[] tout = PcmUtils.toShorts(out);

            short[] aout = new short[frameSize / 2];
            for (int i = 0; i < frameSize / 2; i++) {
                // For example, s1 = s2 = 16384 gives 32768 - (268435456 >> 16) = 32768 - 4096 =
                // 28672.
                short s1 = tin[i];
                short s2 = tout[i];
                // mix two shorts together according to the algorithm, clipped to 16 bits
                aout[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s1 + s2 - (s1 * s2 >> 16)));
            }

            // convert mixed short to bytes, as many as the longer side read: none once both ended
            bytes = PcmUtils.toBytes(aout);
            // If one side read 320 bytes and the other hit its end (-1), 320 bytes are written; a
            // short last read of 100 writes 100.
            mixFile.write(bytes, 0, Math.max(0, Math.max(inLength, outLength)));
        }
    }

    public void writeInbound(byte[] bytes) throws IOException {
        inFile.write(bytes);
    }

    public void writeOutbound(byte[] bytes) throws IOException {
        outFile.write(bytes);
    }
}
