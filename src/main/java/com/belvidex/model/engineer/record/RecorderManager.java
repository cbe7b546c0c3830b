package com.belvidex.model.engineer.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.model.alert.Alert;
import com.belvidex.model.clients.Client;
import com.belvidex.model.engineer.record.tools.CallbackRecorderManager;
import com.belvidex.model.engineer.record.tools.CircularByteBuffer;
import com.belvidex.model.helper.DateHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.helper.ScanHelper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the alert videos of the camera phone. It keeps the last DUREE_VIDEO_PAST ms of camera
 * frames (NV21, width x height) and of microphone sound (16-bit mono PCM at SAMPLE_RATE); an alert
 * gets a clip from DUREE_VIDEO_PAST ms before it to DUREE_VIDEO_FUTURE ms after it, encoded as
 * H.264 and AAC into an mp4 under Config.ROOT_FILE. Alerts that come while a clip is recorded are
 * merged into it, their viewers too.
 */
public class RecorderManager
{
    /**
     * Both in milliseconds: each clip spans about 10 s around its alert.
     */
    private static final int DUREE_VIDEO_PAST = 5000;
    private static final int DUREE_VIDEO_FUTURE = 5000;
    // The rate newSound expects, as WhileRecordingCameraFragment records it.
    private static final int SAMPLE_RATE = 44100;

    // EngineerManager passes about one frame every 100 ms.
    private static final int FRAME_RATE = 10;
    private static final int VIDEO_BIT_RATE = 224000;
    private static final int AUDIO_BIT_RATE = 64000;
    private static final long TIMEOUT_US = 10000;

    /**
     * The clip being recorded, or null; Alerts leaves it alone when it purges orphan videos.
     */
    private static volatile File fileOutput;

    private final int width;
    private final int height;
    private final MainActivity activity;

    // One more second than needed, since frames come a little faster than FRAME_RATE at times.
    private final CircularByteBuffer frames = new CircularByteBuffer(FRAME_RATE * (DUREE_VIDEO_PAST / 1000 + 1));
    private final ArrayDeque<Sample> sounds = new ArrayDeque<>();
    // What comes while a clip is recorded, for the recording thread.
    private final LinkedBlockingQueue<Sample> liveSamples = new LinkedBlockingQueue<>();

    private boolean isRecording = false;
    private Alert currentAlert;
    private ArrayList<Client> currentClients;

    // State of the clip being encoded, used by the recording thread only.
    private MediaMuxer muxer;
    private boolean muxerStarted;
    private final ArrayList<Track> tracks = new ArrayList<>();
    private final ArrayList<Output> pendingOutput = new ArrayList<>();
    private boolean semiPlanar;
    private final byte[] yuv;

    public RecorderManager(int width, int height, MainActivity activity)
    {
        this.width = width;
        this.height = height;
        this.activity = activity;
        // Reused for every converted frame. For 640×480: 307,200 luma bytes + 153,600 chroma bytes
        // = 460,800.
        this.yuv = new byte[width * height * 3 / 2];
    }

    public static File getFileOutput()
    {
        return fileOutput;
    }

    public synchronized void newFrame(ByteBuffer frame)
    {
        // Synchronized with record(), which reads the ring and queue under the same lock.
        frames.add(frame);
        if(isRecording)
        {
            // Copied so that the queued sample no longer depends on the caller's buffer.
            liveSamples.add(new Sample(System.currentTimeMillis(), copy(frame), true));
        }
    }

    public synchronized void newSound(byte[] data, int numBytesRead)
    {
        // An empty or failed read adds nothing.
        if(numBytesRead <= 0)
        {
            return;
        }
        Sample sample = new Sample(System.currentTimeMillis(), Arrays.copyOf(data, numBytesRead), false);
        sounds.add(sample);
        // peekFirst is never null, since the loop stops at the sample just added at the latest. At
        // 12,000 ms, chunks before 7,000 ms are dropped.
        while(sounds.peekFirst().time < sample.time - DUREE_VIDEO_PAST)
        {
            sounds.removeFirst();
        }
        if(isRecording)
        {
            liveSamples.add(sample);
        }
    }

    /**
     * Records the clip of an alert raised at time, then hands it with its viewers to the callback.
     * Blocks for DUREE_VIDEO_FUTURE ms and more; an alert that comes meanwhile is merged into the
     * clip being recorded and the call returns at once.
     */
    public void record(Alert alert, Client client, long time, CallbackRecorderManager callbackRecorderManager)
    {
        ArrayList<Sample> past = new ArrayList<>();
        File file;
        synchronized (this)
        {
            // Merged under the lock, so the recording thread takes the merged alert and viewers
            // when it finishes.
            if(isRecording)
            {
                merge(alert, client);
                return;
            }
            isRecording = true;
            currentAlert = alert;
            currentClients = new ArrayList<>();
            currentClients.add(client);

            file = new File(Config.ROOT_FILE, "video_" + System.currentTimeMillis() + ".mp4");
            // Published before encoding so the purge of orphan videos leaves the file alone.
            fileOutput = file;
            currentAlert.videoPath = file.getAbsolutePath();
            currentAlert.title = DateHelper.GetCurrentDateAsString();
            currentAlert.dateCreation = DateHelper.GetCurrentDateAsString();
            // Expiration in hours: one week after creation
            currentAlert.dateExpiration = (int) (System.currentTimeMillis() / 3600000) + 168;
            currentAlert.identifiant = System.currentTimeMillis() + "";

            // Copies, since the ring's slots are overwritten by the next frames.
            for(int i = 0; i < frames.getSize(); i++)
            {
                // Null slots were never filled. Frames taken after the alert time are kept too.
                if(frames.array[i] != null && frames.timestamps[i] >= time - DUREE_VIDEO_PAST)
                {
                    past.add(new Sample(frames.timestamps[i], copy(frames.array[i]), true));
                }
            }
            // Sound chunks need no copy: newSound already stored private copies.
            for(Sample sound : sounds)
            {
                if(sound.time >= time - DUREE_VIDEO_PAST)
                {
                    past.add(sound);
                }
            }
            // Inside this block nothing new can arrive, so the live queue starts exactly where the
            // snapshot ends, with no gap or duplicate.
            liveSamples.clear();
        }
        // Time order makes the first sample the clip's zero time.
        Collections.sort(past, (a, b) -> Long.compare(a.time, b.time));

        ErrorHelper.logError("alert starting to record", file.getAbsolutePath());
        // Outside the lock, so newFrame and newSound keep running during the seconds of encoding.
        boolean recorded = encode(file, past, time + DUREE_VIDEO_FUTURE);

        Alert alertRecorded;
        ArrayList<Client> viewers;
        synchronized (this)
        {
            // From here a new alert starts its own clip instead of merging.
            isRecording = false;
            liveSamples.clear();
            alertRecorded = currentAlert;
            viewers = currentClients;
        }

        if(recorded)
        {
            ScanHelper.scanFiles(new String[]{file.getAbsolutePath()}, activity);
            ErrorHelper.logError("alert finished recording", "yes");
            callbackRecorderManager.onVideoRecorded(alertRecorded, viewers);
        }
        else
        {
            // A failed clip is deleted and the callback is not called.
            file.delete();
        }

        // Kept until the callback has stored the alerts that point at it; a clip started
        // meanwhile keeps its own.
        synchronized (this)
        {
            // Cleared only if no later clip has replaced it.
            if(fileOutput == file)
            {
                fileOutput = null;
            }
        }
    }

    private void merge(Alert alert, Client client)
    {
        // Flags are OR-ed: a kind of alert seen in any merged alert stays set.
        currentAlert.isMotion |= alert.isMotion;
        currentAlert.isSound |= alert.isSound;
        currentAlert.isFire |= alert.isFire;
        currentAlert.isFlood |= alert.isFlood;
        currentAlert.isHuman |= alert.isHuman;
        currentAlert.isAnimals |= alert.isAnimals;
        currentAlert.isEngines |= alert.isEngines;
        currentAlert.isCrying |= alert.isCrying;
        currentAlert.isPhone |= alert.isPhone;
        for(Client viewer : currentClients)
        {
            // Each idUser is added once.
            if(viewer.idUser.equals(client.idUser))
            {
                return;
            }
        }
        currentClients.add(client);
    }

    /**
     * Encodes the samples kept from before the alert, then those that come until end, into file.
     * Returns false if the clip could not be made.
     */
    private boolean encode(File file, ArrayList<Sample> past, long end)
    {
        // These fields are shared by every call, so each clip starts from a clean state.
        tracks.clear();
        pendingOutput.clear();
        muxerStarted = false;
        muxer = null;
        try
        {
            muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The camera lies sideways in the upright phone, as the old recorders set it.
            muxer.setOrientationHint(90);

            Track video = new Track(createVideoEncoder(), true);
            tracks.add(video);
            // Sound is recorded only if the microphone was giving some before the alert.
            Track audio = null;
            // The audio track is decided from the past samples only; live sound is dropped when
            // there is no track for it.
            for(Sample sample : past)
            {
                if(!sample.video)
                {
                    audio = new Track(createAudioEncoder(), false);
                    tracks.add(audio);
                    break;
                }
            }
            for(Track track : tracks)
            {
                track.codec.start();
                // A first drain may already bring the output format.
                drain(track, false);
            }

            // With no past samples, the clip's zero time is now.
            long start = past.isEmpty() ? System.currentTimeMillis() : past.get(0).time;
            for(Sample sample : past)
            {
                feed(sample.video ? video : audio, sample, start);
            }
            long left;
            while((left = end - System.currentTimeMillis()) > 0)
            {
                // Waits at most the time left until end, which is the alert time plus
                // DUREE_VIDEO_FUTURE.
                Sample sample = liveSamples.poll(left, TimeUnit.MILLISECONDS);
                if(sample != null && (sample.video || audio != null))
                {
                    feed(sample.video ? video : audio, sample, start);
                }
            }

            for(Track track : tracks)
            {
                int index = dequeueInput(track);
                // The end-of-stream buffer is empty and takes a timestamp just after the last one,
                // so timestamps keep rising.
                track.codec.queueInputBuffer(index, 0, 0, track.lastPtsUs + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(track, true);
            }
            // If no output format ever came, the muxer never started and stop() throws, so the
            // clip counts as failed.
            muxer.stop();
            return true;
        }
        catch (Exception e)
        {
            ErrorHelper.logError("error recorder manager", e.toString());
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Runs on failure too; stop() may throw for a codec that never started, and release()
            // must still run.
            for(Track track : tracks)
            {
                try
                {
                    track.codec.stop();
                }
                catch (Exception e)
                {
                    ErrorHelper.logError("error stopping encoder", e.toString());
                }
                track.codec.release();
            }
            tracks.clear();
            if(muxer != null)
            {
                try
                {
                    muxer.release();
                }
                catch (Exception e)
                {
                    ErrorHelper.logError("error releasing muxer", e.toString());
                }
            }
        }
    }

    /**
     * An H.264 encoder taking YUV 4:2:0, semi-planar (NV12) if it accepts it, else planar (I420).
     */
    private MediaCodec createVideoEncoder() throws IOException
    {
        // Semi-planar first; semiPlanar then tells toEncoderYuv which layout to write.
        for(int colorFormat : new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
        {
            // A fresh codec for each try, since a failed configure leaves the codec unusable; it
            // is released below.
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame per second, which is every 10 frames at FRAME_RATE.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            try
            {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                return codec;
            }
            catch (Exception e)
            {
                codec.release();
            }
        }
        throw new IOException("no YUV 4:2:0 input for " + MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    private MediaCodec createAudioEncoder() throws IOException
    {
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Queues one frame or sound chunk, in as many input buffers as it takes.
     */
    private void feed(Track track, Sample sample, long start) throws IOException
    {
        byte[] data = track.video ? toEncoderYuv(sample.data) : sample.data;
        if(data == null)
        {
            return;
        }
        // A sound chunk arrives when its last sample is taken, so it began its length earlier.
        long ptsUs = (sample.time - start) * 1000 - (track.video ? 0 : soundDurationUs(data.length));
        int offset = 0;
        while(offset < data.length)
        {
            int index = dequeueInput(track);
            ByteBuffer input = track.codec.getInputBuffer(index);
            input.clear();
            // A chunk larger than an input buffer is split. Later pieces are shifted by the
            // duration of the bytes before them.
            int size = Math.min(data.length - offset, input.remaining());
            input.put(data, offset, size);
            long pts = ptsUs + (track.video ? 0 : soundDurationUs(offset));
            // Keeps timestamps strictly rising per track. lastPtsUs starts at -1, so the first
            // buffer gets at least 0, even for an early sound chunk.
            track.lastPtsUs = Math.max(pts, track.lastPtsUs + 1);
            track.codec.queueInputBuffer(index, 0, size, track.lastPtsUs, 0);
            offset += size;
            drain(track, false);
        }
    }

    private static long soundDurationUs(int bytes)
    {
        // Two bytes per mono 16-bit sample: 88,200 bytes → 1,000,000 µs. An odd trailing byte
        // counts for nothing.
        return bytes / 2 * 1000000L / SAMPLE_RATE;
    }

    private int dequeueInput(Track track) throws IOException
    {
        // 100 tries of up to 10 ms each: about a second before giving up.
        for(int tries = 0; tries < 100; tries++)
        {
            int index = track.codec.dequeueInputBuffer(TIMEOUT_US);
            if(index >= 0)
            {
                return index;
            }
            // Frees input buffers by taking out what the encoder has done.
            drain(track, false);
        }
        throw new IOException("encoder takes no input");
    }

    /**
     * Moves the encoder's output to the muxer. Until every track knows its format the muxer cannot
     * start, so output is kept aside meanwhile. With endOfStream it waits for the last output.
     */
    private void drain(Track track, boolean endOfStream)
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int tries = 0;
        while(true)
        {
            int index = track.codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if(index == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                // Without endOfStream, returns as soon as nothing is ready. With it, waits up to
                // about 100 × 10 ms for the last buffer.
                if(!endOfStream || ++tries > 100)
                {
                    return;
                }
            }
            else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // Each track registers once, at its format change; the muxer starts only when all
                // have.
                track.index = muxer.addTrack(track.codec.getOutputFormat());
                startMuxer();
            }
            else if(index >= 0)
            {
                // The codec config (SPS/PPS or the AAC config) already came in the output format.
                if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                {
                    info.size = 0;
                }
                if(info.size > 0)
                {
                    ByteBuffer output = track.codec.getOutputBuffer(index);
                    // Limits the buffer to the valid bytes before writing or copying them.
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    if(muxerStarted)
                    {
                        muxer.writeSampleData(track.index, output, info);
                    }
                    else
                    {
                        // Copied, since the output buffer goes back to the codec just below.
                        byte[] data = new byte[info.size];
                        output.get(data);
                        MediaCodec.BufferInfo kept = new MediaCodec.BufferInfo();
                        kept.set(0, info.size, info.presentationTimeUs, info.flags);
                        pendingOutput.add(new Output(track, data, kept));
                    }
                }
                track.codec.releaseOutputBuffer(index, false);
                if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    return;
                }
            }
        }
    }

    private void startMuxer()
    {
        for(Track track : tracks)
        {
            // -1 until addTrack has run for that track.
            if(track.index < 0)
            {
                return;
            }
        }
        muxer.start();
        muxerStarted = true;
        for(Output kept : pendingOutput)
        {
            muxer.writeSampleData(kept.track.index, ByteBuffer.wrap(kept.data), kept.info);
        }
        pendingOutput.clear();
    }

    /**
     * The NV21 camera frame in the layout the encoder takes, or null if it is not a whole frame.
     */
    private byte[] toEncoderYuv(byte[] nv21)
    {
        int frameSize = width * height;
        int quarter = frameSize / 4;
        // A whole NV21 frame is width×height×3/2 bytes, e.g. 460,800 for 640×480; shorter frames
        // are skipped.
        if(nv21.length < frameSize + 2 * quarter)
        {
            return null;
        }
        System.arraycopy(nv21, 0, yuv, 0, frameSize);
        // NV21 has V then U interleaved; NV12 has U then V, I420 a U plane then a V plane.
        for(int i = 0; i < quarter; i++)
        {
            byte v = nv21[frameSize + 2 * i];
            byte u = nv21[frameSize + 2 * i + 1];
            if(semiPlanar)
            {
                yuv[frameSize + 2 * i] = u;
                yuv[frameSize + 2 * i + 1] = v;
            }
            else
            {
                yuv[frameSize + i] = u;
                yuv[frameSize + quarter + i] = v;
            }
        }
        // The shared buffer: valid only until the next call, which is why feed queues it before
        // converting again.
        return yuv;
    }

    private static byte[] copy(ByteBuffer buffer)
    {
        // duplicate() leaves the caller's position and limit unchanged; rewind copies from 0 up to
        // the limit, whether or not it was read.
        ByteBuffer source = buffer.duplicate();
        source.rewind();
        byte[] data = new byte[source.remaining()];
        source.get(data);
        return data;
    }

    /**
     * A camera frame or sound chunk with the time it came.
     */
    private static class Sample
    {
        final long time;
        final byte[] data;
        final boolean video;

        Sample(long time, byte[] data, boolean video)
        {
            this.time = time;
            this.data = data;
            this.video = video;
        }
    }

    /**
     * Encoded output kept until the muxer starts.
     */
    private static class Output
    {
        final Track track;
        final byte[] data;
        final MediaCodec.BufferInfo info;

        Output(Track track, byte[] data, MediaCodec.BufferInfo info)
        {
            this.track = track;
            this.data = data;
            this.info = info;
        }
    }

    private static class Track
    {
        final MediaCodec codec;
        final boolean video;
        int index = -1;
        /**
         * -1 so that the first buffer can take pts 0.
         */
        long lastPtsUs = -1;

        Track(MediaCodec codec, boolean video)
        {
            this.codec = codec;
            this.video = video;
        }
    }
}
