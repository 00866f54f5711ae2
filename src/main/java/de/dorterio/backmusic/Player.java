/*
 * Plays a WAV file through two streaming AudioTracks. One is fed forward from a byte offset. The
 * other is fed backward from the file's middle by reading fixed-size blocks and writing their
 * 4-byte packets in reverse order. The playback loops run as AsyncTasks on a cached thread pool
 * and share stream_pos, the static stop flag and player_state; stop_music raises stop and then
 * waits until the running loop has set player_state back to STOPPED. Ramp helpers change volume or
 * playback rate on extra threads, and slowForwardStop/slowReverseStop together with the slow_state
 * fields let the stop and close paths cut a ramp short and wait for it. Listeners hear when
 * reverse playback has buffered enough to count as started, which is how the reverse ramps are
 * timed.
 */
package de.dorterio.backmusic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Player {

    /**
     * Static, so stop_music on any Player also ends the loops of every other Player. Both playback
     * tasks clear it when they start.
     */
    private static volatile boolean stop = false;

    /**
     * A cached pool starts a thread per task when none is idle, so a forward task and a reverse
     * task can run at the same time instead of queuing behind each other.
     */
    private Executor executor;

    private File soundfile = null;
    /**
     * Byte offset into the file, header included. Forward playback skips to it, and reverse
     * playback uses it as the start of the block it reads next. After a reverse run it holds the
     * last audible position.
     */
    private int stream_pos = 0;
    private int streamtype = AudioManager.STREAM_MUSIC;
    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Recomputed in initialize with the same parameters. It is the floor below which createTrack
     * does not shrink a buffer.
     */
    private int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    private int trackmode = AudioTrack.MODE_STREAM;
    private AudioTrack reverseTrack;
    private AudioTrack forwardTrack;
    /**
     * Moves STOPPED → STARTING (set by the play methods) → PLAYING_* (set by the task) → STOPPED
     * (set by the task's finally). stop_music spins on this value.
     */
    private volatile int player_state = PLAYER_STATE_STOPPED;
    private volatile int slow_state_forward = SLOW_STATE_FORWARD_STOPPED;
    private volatile int slow_state_reverse = SLOW_STATE_REVERSE_STOPPED;
    /**
     * Set only after slow_stopstart has finished both ramps; isskippable reports it.
     */
    private boolean playingfullspeedforward = false;
    /**
     * Abort flags checked by the rate ramps. The stop and close paths raise them, wait for the
     * slow_state fields to return to STOPPED, then clear them.
     */
    private volatile boolean slowReverseStop = false;
    private volatile boolean slowForwardStop = false;

    private ProgressBar bar = null;

    /**
     * Each packet holds 4 bytes, one 16-bit stereo frame. The passes walk the array in alternating
     * directions, so frames come out in reverse order without any copying.
     */
    private byte[][] reverseBuffers;

    private byte[] forwardBuffer;

    private int forwardMinBufSize = 0;
    /**
     * One-element array used as an out-parameter: createTrack stores the buffer size it actually
     * obtained here.
     */
    private int[] forwardActualSize = new int[1];

    private int reverseMinBufSize = 0;
    private int[] reverseActualSize = new int[1];

    /**
     * Normally between 0 and 1, but the ramps finish with 100, which the setters pass on as is.
     * slow_Volume_stop_start polls reverseVolume.
     */
    private volatile float reverseVolume = 1, forwardVolume = 1;

    /**
     * Reverse track head position, in frames, saved by stop_music before it stops the track. -1
     * means nothing is saved, and playreverse then reads the head position live.
     */
    private int head_pos = -1;

    /**
     * Called on the reverse task's background thread. The copy-on-write list lets a listener
     * remove itself while the list is being iterated.
     */
    private List<PlayerStateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Fails with FileNotFoundException for a missing file and with IllegalArgumentException for a
     * name not ending in ".wav". After that it creates the pool and both tracks.
     */
    public Player(File file) throws FileNotFoundException {
        soundfile = file;
        if (!soundfile.exists()) {
            throw new FileNotFoundException();
        }
        if (!soundfile.getName().endsWith(".wav")) {
            throw new IllegalArgumentException("Expected a WAV-File but File was: " + soundfile.getName());
        }
        executor = Executors.newCachedThreadPool();
        initialize();
    }

    /**
     * Like the other constructor, plus a progress bar that the tasks drive between 0 and 100. The
     * bar is set after initialize, so it is not used while the tracks are being created.
     */
    public Player(File file, ProgressBar pbar) throws FileNotFoundException {
        soundfile = file;
        if (!soundfile.exists()) {
            throw new FileNotFoundException();
        }
        executor = Executors.newCachedThreadPool();
        initialize();
        bar = pbar;
    }

    /**
     * Initializes a new Player object.
     */
    private void initialize() {
        streamtype = AudioManager.STREAM_MUSIC;
        sampleRate = 44100;
        channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // The reverse track asks for 24 times the minimum buffer and the forward track for 8
        // times. createTrack may settle for less.
        reverseMinBufSize = minBufferSize * 24;
        forwardMinBufSize = minBufferSize * 8;
        trackmode = AudioTrack.MODE_STREAM;
        player_state = PLAYER_STATE_STOPPED;

        // createTrack initializes the corresponding AudioTrack
        reverseTrack = createTrack(reverseTrack, reverseMinBufSize, reverseActualSize);
        // 4000 packets × 4 bytes make 16,000 bytes per reverse pass.
        reverseBuffers = new byte[4000][4];

        forwardTrack = createTrack(forwardTrack, forwardMinBufSize, forwardActualSize);
        // Sized from the buffer actually obtained, so one read fills twice the track's buffer.
        forwardBuffer = new byte[forwardActualSize[0] * 2];
    }


    /**
     * Stops any playback, resets the state flags and the position and switches the file; the
     * tracks and buffers are kept. Not synchronized: stop_withoutClose waits for slow ramps that
     * need this object's lock.
     */
    public void setTrack(File quell) {
        stop_withoutClose();
        stop = false;
        player_state = PLAYER_STATE_STOPPED;
        slow_state_forward = SLOW_STATE_FORWARD_STOPPED;
        slow_state_reverse = SLOW_STATE_REVERSE_STOPPED;
        slowReverseStop = false;
        slowForwardStop = false;
        playingfullspeedforward = false;
        stream_pos = 0;
        soundfile = quell;
    }

    /**
     * Tries the requested buffer size first and halves it after each failed initialization, but
     * never below minBufferSize, polling every 10 ms. It returns only once a track reports
     * STATE_INITIALIZED. actualSize[0] receives the size in use, for example 8 × min, then 4 ×
     * min, 2 × min, min. The passed track is replaced, never reused.
     */
    private synchronized AudioTrack createTrack(AudioTrack track, int requestedSize, int[] actualSize) {
        int bufferSize = requestedSize;
        track = new AudioTrack(streamtype, sampleRate, channelConfig, audioFormat, requestedSize, trackmode);
        // The first retry halves without the minBufferSize floor; the loop below applies the
        // floor.
        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            track.release();
            bufferSize = requestedSize / 2;
            track = new AudioTrack(streamtype, sampleRate, channelConfig, audioFormat, (bufferSize), trackmode);
            Log.d("Player", "couldn't initialize AudioTrack(" + track.toString() + ") - minBufSize: " + bufferSize);
        }

        // wir warten, bis der Track initialisiert ist.
        while (track.getState() != AudioTrack.STATE_INITIALIZED) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                track.release();
                bufferSize = bufferSize / 2;
                // Once the size sits at minBufferSize, each further failure retries at that same
                // size. The method keeps looping until a track initializes.
                if (bufferSize < minBufferSize) {
                    bufferSize = minBufferSize;
                    Log.d("Player", "Buf= minBufferSize");
                }
                track = new AudioTrack(streamtype, sampleRate, channelConfig, audioFormat, (bufferSize), trackmode);
                Log.d("Player", "couldn't initialize AudioTrack(" + track.toString() + ") - minBufSize: " + bufferSize);
            }
        }
        actualSize[0] = bufferSize;
        return track;
    }

    public int getPlayer_State() {
        return player_state;
    }

    /**
     * Measures soundfile by opening a fresh stream and taking available(). Returns -1 when opening
     * or reading fails.
     */
    private int getFileSize(File f) {
        try {
            FileInputStream wav1 = new FileInputStream(soundfile);
            int size = wav1.available();
            wav1.close();
            return size;
        } catch (Exception e) {
            Log.e("Player", "IOExeption: getFileSize(File f)");
            return -1;
        }
    }

    public void playreverse() {
        AsyncTask<Void, Integer, Void> reverseTask = new AsyncTask<Void, Integer, Void>() {

            // Becomes true once per task, when written bytes reach reverseMinBufSize. It gates the
            // progress updates and the one-time startedPlayingReverse call.
            private boolean started = false;

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread. It is skipped when the task cancels itself below, so a
                // stopped run leaves the bar at its last value.
                if (bar != null) bar.setProgress(0);
                super.onPostExecute(result);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (bar != null) bar.setProgress(values[0]);
            }

            @Override
            protected Void doInBackground(Void... params) {
                BufferedInputStream wav_buf1 = null, wav_buf2 = null;
                int written_bytes, index, abzugsmenge, filesize, int_wavfile_available_bytes;
                double wavefile_available_bytes;
                playingfullspeedforward = false;
                if (reverseBuffers == null)
                    reverseBuffers = new byte[1000][4];
                try {

                    // Track neu anlegen, falls er fehlt
                    if (reverseTrack == null) {
                        reverseTrack = createTrack(reverseTrack, reverseMinBufSize, reverseActualSize);
                    }

                    // Audio-Buffer leeren
                    reverseTrack.flush();

                    // Stop-Flag zurücksetzen
                    stop = false;

                    // Buchhalter für geschriebene Pakete
                    written_bytes = 0;

                    // Zum ersten Mal wird die Mitte der WAV-Datei gewählt
                    filesize = getFileSize(soundfile);
                    wavefile_available_bytes = filesize;
                    // Reverse playback always begins at the middle of the file, regardless of any
                    // earlier forward position: the first pass reads the block that ends there.
                    stream_pos = filesize / 2 - reverseBuffers.length * 4;
                    // Bytes already played: the head position in frames × 4 bytes per frame.
                    abzugsmenge = reverseTrack.getPlaybackHeadPosition() * 4;
                    // Simplifies to (filesize/2 − played bytes) / filesize × 100. For a
                    // 10,000,000-byte file with 0 played this gives 50, and the value falls toward
                    // 0 as playback moves back to the file's start.
                    publishProgress((int) (((stream_pos + ((filesize / 2) - stream_pos - abzugsmenge))) / (wavefile_available_bytes) * 100.0));
                    // Two streams are used in turn, one for forward-indexed passes and one for
                    // backward-indexed passes. Each is reopened before its pass.
                    wav_buf1 = new BufferedInputStream(new FileInputStream(soundfile), (reverseBuffers.length * 32));
                    wav_buf2 = new BufferedInputStream(new FileInputStream(soundfile), (reverseBuffers.length * 32));
                    player_state = PLAYER_STATE_PLAYING_REVERSE;
                    setReverseVolume(0);
                    setForwardVolume(0);

                    // Start des Audiotracks
                    reverseTrack.play();

                    while (true) {

                        // falls das Stop-Flag gesetzt ist, wird die While-Schleife verlassen
                        if (stop) break;

                        if (started)
                            publishProgress((int) (((stream_pos + ((filesize / 2) - stream_pos - reverseTrack.getPlaybackHeadPosition() * 4))) / (wavefile_available_bytes) * 100.0));

                        // Die Buffer-Stream bezieht sich auf die WAV-Quelle und kann wieder bei 0 beginnen
                        wav_buf1.close();
                        // BufferedInputStream cannot seek backward, so each pass reopens the file
                        // and skips forward to the new, smaller stream_pos.
                        wav_buf1 = new BufferedInputStream(new FileInputStream(soundfile), (reverseBuffers.length));

                        // Sollte der Stream einen Wert <= 0 besitzen, so sind wir am Ziel
                        if (stream_pos <= 0 | stop)
                            break;

                        // Sprung an den Punkt, an dem das Audio fortzusetzen ist
                        wav_buf1.skip(stream_pos);

                        // verfügbare Bytes ab dieser Position merken
                        int_wavfile_available_bytes = wav_buf1.available();

                        // Pakete abspielen und die Puffer neu aus der Datei füllen
                        for (index = 0; index < reverseBuffers.length; index++) {
                            if (stop) break;
                            written_bytes += reverseTrack.write(reverseBuffers[index], 0, reverseBuffers[index].length);
                            if (wav_buf1.read(reverseBuffers[index], 0, reverseBuffers[index].length) == -1 | stop)
                                break;
                        }

                        // Sobald so viele Bytes wie der Min-Buffer-Size geschrieben sind,
                        // gilt die Wiedergabe als gestartet
                        if (written_bytes >= reverseMinBufSize & !started) {

                            // Lautstärke bei Start auf volle Stärke
                            setReverseVolume(1);

                            // The list iterates over a snapshot, so slow_start_r's listener can remove
                            // itself when called.
                            for (PlayerStateListener p : listeners) p.startedPlayingReverse();

                            started = true;
                        }

                        // Abbruch, falls stop inzwischen gesetzt wurde
                        if (stop) break;

                        // Position in der Datei um die gelesenen Bytes verringern
                        wav_buf2.close();
                        wav_buf2 = new BufferedInputStream(new FileInputStream(soundfile), (reverseBuffers.length));
                        // Example: a full pass consumes 4000 × 4 = 16,000 bytes, so stream_pos
                        // drops by 16,000 and the next pass reads the block just before the one
                        // just read.
                        stream_pos = stream_pos - (int_wavfile_available_bytes - wav_buf1.available());

                        if (started)
                            publishProgress((int) (((stream_pos + ((filesize / 2) - stream_pos - reverseTrack.getPlaybackHeadPosition() * 4))) / (wavefile_available_bytes) * 100.0));

                        // Sollte der Stream einen Wert <= 0 besitzen, so sind wir am Ziel
                        if (stream_pos <= 0 | stop) break;

                        // Sprung an den Punkt, an dem das Audio fortzusetzen ist
                        wav_buf2.skip(stream_pos);
                        // verfügbare Bytes ab dieser Position merken
                        int_wavfile_available_bytes = wav_buf2.available();

                        // Descending order plays the block the forward-indexed pass stored in
                        // ascending indices, again newest frame first. The new reads fill from the
                        // top index down, ready for the next ascending pass.
                        for (index = reverseBuffers.length - 1; index >= 0; index--) {
                            if (stop) break;
                            written_bytes += reverseTrack.write(reverseBuffers[index], 0, reverseBuffers[index].length);
                            if (wav_buf2.read(reverseBuffers[index], 0, reverseBuffers[index].length) == -1 | stop)
                                break;
                        }

                        // Sobald so viele Bytes wie der Min-Buffer-Size geschrieben sind,
                        // gilt die Wiedergabe als gestartet
                        if (written_bytes >= reverseMinBufSize & !started) {
                            // Lautstärke bei Start auf volle Stärke
                            setReverseVolume(1);
                            for (PlayerStateListener p : listeners) p.startedPlayingReverse();
                            started = true;
                        }
                        // Position in der Datei um die gelesenen Bytes verringern
                        stream_pos = stream_pos - (int_wavfile_available_bytes - wav_buf2.available());
                    }

                    // die Lage in der Datei wird berechnet,
                    // die Abzugsmenge bezieht sich auf die Abspielposition des AudioTracks
                    if (head_pos == -1) {
                        // Both branches reduce to filesize/2 − played bytes, the last audible
                        // position, which forward playback can continue from. The saved head_pos
                        // is preferred because stop_music reads it before stopping the track.
                        stream_pos = stream_pos + ((filesize / 2) - stream_pos) - (reverseTrack.getPlaybackHeadPosition() * 4);
                    } else
                        stream_pos = stream_pos + ((filesize / 2) - stream_pos) - (head_pos * 4);

                    // InputStreams schließen
                    wav_buf1.close();
                    // Paused before flushing, since AudioTrack only discards queued data while it
                    // is paused or stopped.
                    reverseTrack.pause();
                    wav_buf2.close();

                    // Buffer des AudioTracks leeren
                    reverseTrack.flush();
                    player_state = PLAYER_STATE_STOPPED;

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("BackMusic", "Exeption in Player: playreverse()");
                } finally {
                    // InputStreams schließen
                    if (wav_buf1 != null)
                        try {
                            wav_buf1.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (wav_buf2 != null)
                        try {
                            wav_buf2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    // Reached on exceptions too. stop_music spins until this value appears, so it
                    // must always be set.
                    player_state = PLAYER_STATE_STOPPED;
                }
                // Cancelling makes AsyncTask skip onPostExecute.
                if (stop) cancel(true);
                return null;
            }
        };

        // Set before queuing so a stop_music call made before the task runs still waits for that
        // task to finish.
        player_state = PLAYER_STATE_STARTING;
        reverseTask.executeOnExecutor(executor);
    }

    // Startet die Vorwärtswiedergabe für time Sekunden,
    //    Integer.MAX_VALUE => die ganze Datei
    public void playforward(final int time) {
        AsyncTask<Void, Integer, Integer> forwardTask = new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (bar != null) bar.setProgress(values[0]);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                BufferedInputStream finput = null;
                try {
                    // The stream buffers twice the read chunk.
                    finput = new BufferedInputStream(new FileInputStream(soundfile), forwardBuffer.length * 2);
                    if (forwardTrack == null) {
                        forwardTrack = createTrack(forwardTrack, forwardMinBufSize, forwardActualSize);
                    }
                    player_state = PLAYER_STATE_PLAYING_FORWARD;
                    stop = false;
                    // A position below 0, which a reverse run can leave behind, restarts from the
                    // file's beginning.
                    if (stream_pos < 0) stream_pos = 0;
                    boolean wholeFile = false;
                    if (time > Integer.MAX_VALUE) {
                        finput.close();
                        throw new IllegalArgumentException("");
                    }
                    long startzeit = System.currentTimeMillis();
                    long pausenzeit;
                    // Taken before skipping, so it is the whole file length and serves as the 100%
                    // mark for progress.
                    double filesize = finput.available();
                    finput.skip(stream_pos);
                    // Example: a 10,000,000-byte file skipped to 2,500,000 leaves 7,500,000
                    // available, which gives progress 25.
                    publishProgress((int) (100.0 - ((finput.available() / filesize * 100.0))));
                    if (time == Integer.MAX_VALUE) wholeFile = true;
                    int read_bytes = 0, written_bytes = 0;
                    setForwardVolume(100);
                    setReverseVolume(0);
                    forwardTrack.play();
                    while (true) {
                        pausenzeit = System.currentTimeMillis() - startzeit;
                        // With wholeFile set, the elapsed-time test is overridden as long as reads
                        // succeed, so only stop or end of file ends playback. With, for example,
                        // time 10, the loop exits after 10,000 ms.
                        if ((!(pausenzeit < time * 1000) & !(read_bytes != -1 & wholeFile)) | stop) {
                            finput.close();
                            break;
                        }
                        read_bytes = finput.read(forwardBuffer, 0, forwardBuffer.length);
                        if (read_bytes != -1) {
                            // In streaming mode write blocks until the track has room, which paces
                            // this loop to real time.
                            written_bytes += forwardTrack.write(forwardBuffer, 0, read_bytes);
                            publishProgress((int) (100.0 - ((finput.available() / filesize * 100.0))));
                        } else {
                            // Dateiende erreicht
                            forwardTrack.pause();
                            forwardTrack.flush();
                            finput.close();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Wiedergabe wird unten beendet
                    e.printStackTrace();
                    Log.e("BackMusic", "Exeption in Player: playforward()");
                } finally {
                    if (finput != null) {
                        try {
                            finput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    player_state = PLAYER_STATE_STOPPED;
                }
                // Runs on every exit path. An IllegalStateException from an uninitialized track is
                // caught here.
                try {
                    forwardTrack.pause();
                    forwardTrack.flush();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                player_state = PLAYER_STATE_STOPPED;
                return null;
            }
        };
        // Same ordering reason as in playreverse: stop_music must see STARTING and wait.
        player_state = PLAYER_STATE_STARTING;
        forwardTask.executeOnExecutor(executor);
    }

    /**
     * Raises the volume from 0 in steps of 0.01 every 10 ms, about 100 steps or roughly 1 s, on
     * its own thread. The track is matched against the current fields to pick which setter to
     * call, so a track that is no longer in either field is left unchanged.
     */
    private void slowVolume_start(final AudioTrack track) {

        Runnable vol_up = new Runnable() {
            @Override
            public void run() {
                if (track != null) {
                    for (float i = 0; i < 1; i = i + (float) 0.01) {

                        if (track.equals(reverseTrack))
                            setReverseVolume(i);
                        if (track.equals(forwardTrack))
                            setForwardVolume(i);

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (track.equals(reverseTrack))
                        setReverseVolume(100);
                    if (track.equals(forwardTrack))
                        setForwardVolume(100);
                }
            }
        };
        Thread vol_up_thread = new Thread(vol_up);
        vol_up_thread.start();
    }

    /**
     * Mirror of slowVolume_start: steps from 1 toward 0 in steps of 0.01 every 10 ms, then sets
     * exactly 0 to remove float rounding residue.
     */
    private void slowVolume_down(final AudioTrack track) {

        Runnable vol_down = new Runnable() {
            @Override
            public void run() {
                if (track != null) {

                    for (float i = 1; i > -0; i = i - (float) 0.01) {
                        if (track.equals(reverseTrack))
                            setReverseVolume(i);
                        if (track.equals(forwardTrack))
                            setForwardVolume(i);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (track.equals(reverseTrack))
                        setReverseVolume(0);
                    if (track.equals(forwardTrack))
                        setForwardVolume(0);
                }
            }
        };
        Thread vol_down_thread = new Thread(vol_down);
        vol_down_thread.start();
    }

    /**
     * The listener is added after the task is queued. It fires once, at the started threshold,
     * removes itself and ramps the volume up from 0 (playreverse set it to 0).
     */
    public void slow_Volume_start_reverse() {
        playreverse();
        PlayerStateListener listener = new PlayerStateListener() {
            @Override
            public void startedPlayingReverse() {
                listeners.remove(this);
                slowVolume_start(reverseTrack);
            }
        };
        listeners.add(listener);
    }

    public void slow_Volume_down_reverse() {
        slowVolume_down(reverseTrack);
    }

    /**
     * Forward playback of the whole file from stream_pos, with the volume ramped up in parallel.
     */
    public void slow_Volume_start_forward() {
        playforward(Integer.MAX_VALUE);
        slowVolume_start(forwardTrack);
    }

    public void slow_Volume_down_forward() {
        slowVolume_down(forwardTrack);
    }

    /**
     * Fades the reverse track, waits until its volume is 0.02 or less, then stops and hands over
     * to a forward fade-in. Because stop_music recorded the reverse position, forward playback
     * resumes where reverse playback was last heard.
     */
    public void slow_Volume_stop_start() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (reverseTrack != null & forwardTrack != null) {
                    slow_Volume_down_reverse();

                    // Float.compare > 0 means the volume is still above 0.02. The inner loop
                    // yields for about 1 ms per check.
                    while (Float.compare(reverseVolume, (float) 0.02) > 0) {
                        long time = System.currentTimeMillis();
                        while ((System.currentTimeMillis() - time) < 1) {
                            System.out.println("Waiting");
                            Thread.yield();
                        }
                    }
                    setReverseVolume(0);
                    stop_music();
                    setForwardVolume(0);
                    slow_Volume_start_forward();
                }
            }
        });
        t.start();
    }

    // Lautstärke bis 0 herunterfahren, danach schließen
    public void volume_close() {
        // 1 / 0.004 gives 250 steps of about 2 ms each, roughly 0.5 s, before close releases the
        // tracks.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (float i = 1; i > 0; i = i - (float) 0.004) {
                    setReverseVolume(i);
                    setForwardVolume(i);
                    long time = System.currentTimeMillis();
                    while ((System.currentTimeMillis() - time) < 2) {
                        System.out.println("Waiting");
                        Thread.yield();
                    }
                }
                close();
            }
        });
        t.start();
    }

    /**
     * First aborts any rate ramp and waits for the slow_state fields to report STOPPED, flushing
     * the track each millisecond. Then it fades both volumes over about 0.5 s on a new thread and
     * calls stop_music.
     */
    public void volume_stop() {
        slowForwardStop = true;
        slowReverseStop = true;

        if (reverseTrack != null) {

            while (slow_state_reverse != SLOW_STATE_REVERSE_STOPPED) {
                reverseTrack.flush();

                long time = System.currentTimeMillis();
                while (((System.currentTimeMillis() - time) < 1) & (!Thread.interrupted())) {
                    System.out.println("Waiting");
                    Thread.yield();
                }

            }

        }
        if (forwardTrack != null) {
            while (slow_state_forward != SLOW_STATE_FORWARD_STOPPED) {
                forwardTrack.flush();
                long time = System.currentTimeMillis();
                while (((System.currentTimeMillis() - time) < 1) & (!Thread.interrupted())) {
                    System.out.println("Waiting");
                    Thread.yield();
                }

            }
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (float i = 1; i > 0; i = i - (float) 0.004) {
                    setReverseVolume(i);
                    setForwardVolume(i);
                    long time = System.currentTimeMillis();
                    while (((System.currentTimeMillis() - time) < 2) & (!Thread.interrupted())) {
                        System.out.println("Waiting");
                        Thread.yield();
                    }
                }
                stop_music();
            }
        });
        t.start();

        // Cleared as soon as the fade thread is started, so the flags only cover the waiting above
        // and not the fade.
        slowForwardStop = false;
        slowReverseStop = false;
    }

    /**
     * Blocks the caller for the length of the ramp, about 0.9 s at speed 50. slow_state_forward is
     * WORKING during this time, so stop and close wait for it.
     */
    public void slow_start_forward(int speed, final int duration) {

        if (!slowForwardStop) {

            // Any running task must end first, because the forward task resumes from the shared
            // stream_pos.
            stop_music();

            if (forwardTrack == null) {
                forwardTrack = createTrack(forwardTrack, forwardMinBufSize, forwardActualSize);
            }

            slow_state_forward = SLOW_STATE_FORWARD_WORKING;

            if (player_state == PLAYER_STATE_PLAYING_FORWARD) {
                playforward(duration);
            }

            final int max = sampleRate;
            final int min = 1;
            //Mögliches ändern der Geschwindigkeit des Verlangsamens bzw. Beschleunigens in die forward Richtung-> speed
            if (speed < 0)
                throw new IllegalArgumentException();
            if (speed > sampleRate) {
                playforward(duration);
            } else {
                playforward(duration);

                // Raises the rate from 1 Hz toward sampleRate in steps of speed, one step per ms.
                // Speed 50 gives about 882 steps, roughly 0.9 s. A speed above sampleRate skips
                // the ramp and plays at the normal rate. The rate is reset to sampleRate
                // afterwards.
                for (int i = min; (i <= sampleRate) & (!slowForwardStop); i = i + speed) {
                    if (i > max) {
                        i = max;
                    }
                    setPlaybackRate(forwardTrack, i);
                    long time = System.currentTimeMillis();
                    while (((System.currentTimeMillis() - time) < 1) & (!Thread.interrupted())) {
                        System.out.println("Waiting");
                        Thread.yield();
                    }
                }
                setPlaybackRate(forwardTrack, sampleRate);
            }
            // Releases anything waiting in volume_stop, stop_withoutClose or close.
            slow_state_forward = SLOW_STATE_FORWARD_STOPPED;
        }
    }

    /**
     * Synchronized with stop_music, so a rate step and a stop never interleave on the same object.
     * A failed change is only logged.
     */
    private synchronized void setPlaybackRate(AudioTrack track, int speed) {
        if (track.setPlaybackRate(speed) != AudioTrack.SUCCESS) {
            Log.d("Player", "Change in samplingRate: " + speed + " was unsucessful");
        }
    }

    public void slow_start_forward() {
        // Ramps at 50 Hz per step and plays for 10 seconds.
        slow_start_forward(50, 10);
    }

    // langsames rückwärts abspielen
    private void slow_start_r(final int speed) {

        if (!slowReverseStop) {

            stop_music();
            final int max = sampleRate;

            if (reverseTrack == null) {
                reverseTrack = createTrack(reverseTrack, reverseMinBufSize, reverseActualSize);
            }
            //Mögliches ändern der Geschwindigkeit des Beschleunigens in die reverse Richtung-> speed
            if (speed < 0) {
                throw new IllegalArgumentException();
            }
            if (speed > sampleRate) {
                playreverse();
            } else {
                playreverse();

                PlayerStateListener listener = new PlayerStateListener() {
                    @Override
                    public void startedPlayingReverse() {
                        listeners.remove(this);
                        System.out.println("Started reverse");
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Example: speed 100 goes 1, 101, … 44001, about 441 steps of 1 ms
                                // each, and then the rate is reset to sampleRate.
                                for (int i = 1; (i <= sampleRate) & (!slowReverseStop); i = i + speed) {

                                    //setzt i auf die Grenzwerte, wenn es außerhalb des Bereichs liegt
                                    if (i > max) {
                                        i = max;
                                    }
                                    if (i < 0) {
                                        i = 0;
                                    }
                                    //PlaybackRate wird geändert
                                    int success = reverseTrack.setPlaybackRate(i);
                                    if (success != AudioTrack.SUCCESS) {
                                        Log.d("Player", "Change in samplingRate: " + i + " was unsucessful");
                                    }
                                    //Verzögerung
                                    long time = System.currentTimeMillis();
                                    while ((System.currentTimeMillis() - time) < 1) {
                                        System.out.println("Waiting");
                                        Thread.yield();
                                    }
                                }
                                reverseTrack.setPlaybackRate(sampleRate);
                            }
                        });
                        t.start();
                        // The priority is set after start, so it may apply only once the thread is
                        // already running.
                        t.setPriority(Thread.MAX_PRIORITY);
                    }
                };
                listeners.add(listener);
            }
        }
    }

    /**
     * Runs on a new thread because stop_music inside slow_start_r can block while it waits for a
     * running task to end.
     */
    public void slow_start_reversed(final int speed) {

        Runnable slow_start_reversed_Runnable = new Runnable() {
            @Override
            public void run() {
                slow_start_r(speed);
            }
        };
        Thread slow_start_reversed_Thread = new Thread(slow_start_reversed_Runnable);
        slow_start_reversed_Thread.start();

    }

    //langsames stoppen des rückwärtsabspielens
    public void slow_stop_reverse(int slowness) {
        // Lowers the reverse rate from 44100 by slowness every millisecond. Example: slowness 50
        // gives 882 steps, about 0.9 s, before the rate reaches 0 and the loop ends. A slowness of
        // 0 never reaches 0 and ends only through stop or slowReverseStop. The rate is restored to
        // sampleRate by stop_music.
        if (reverseTrack != null) {

            slow_state_reverse = SLOW_STATE_REVERSE_WORKING;

            final int min = 1;
            for (int i = 44100; (i > 0) & (!stop) & (!slowReverseStop); i = i - slowness) {
                if (i < min) {
                    i = min;
                }
                setPlaybackRate(reverseTrack, i);
                long time = System.currentTimeMillis();
                while (((System.currentTimeMillis() - time) < 1) & (!Thread.interrupted())) {
                    System.out.println("Waiting");
                    Thread.yield();
                }

            }
            stop_music();
        }
        // Set even when there is no track, so waiters never hang on this method.
        slow_state_reverse = SLOW_STATE_REVERSE_STOPPED;
    }

    public void slow_stop() {
        slow_stop_reverse(50);
    }

    public void slow_stopstart() {
        slow_stopstart(50, 50, 10);
    }

    public void slow_stopstart(int speed, int duration) {
        slow_stopstart(speed, speed, duration);
    }

    /**
     * Both phases run in order on one thread: the reverse slowdown, then the blocking forward
     * ramp. Only after both is full-speed forward playback reported through isskippable.
     */
    public void slow_stopstart(final int slowness, final int speed, final int duration) {

        Runnable slow_stopstart_Runnable = new Runnable() {
            @Override
            public void run() {
                if (!slowReverseStop)
                    slow_stop_reverse(slowness);
                if (!slowForwardStop)
                    slow_start_forward(speed, duration);
                playingfullspeedforward = true;
            }
        };
        Thread slow_stopstart_Thread = new Thread(slow_stopstart_Runnable);
        slow_stopstart_Thread.start();
    }

    // Stopping the Audio
    public synchronized void stop_music() {
        if (player_state != PLAYER_STATE_STOPPED) {
            stop = true;
            if (reverseTrack != null) {
                setReverseVolume(0);
                reverseTrack.setPlaybackRate(sampleRate);
                // Saved before stop() so playreverse's exit step can compute the last audible
                // position from it.
                head_pos = reverseTrack.getPlaybackHeadPosition();
                reverseTrack.stop();
            }
            if (forwardTrack != null) {
                setForwardVolume(0);
                forwardTrack.setPlaybackRate(sampleRate);
                forwardTrack.stop();
            }
            // stop is raised again on every iteration because a task that is still STARTING clears
            // stop when it begins. Re-raising ensures that task also sees it and reaches STOPPED.
            do {
                stop = true;
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            } while (player_state != PLAYER_STATE_STOPPED);
            reverseTrack.flush();
            forwardTrack.flush();
            reverseTrack.pause();
            forwardTrack.pause();

            // Reset only after the task has used head_pos in its exit step.
            head_pos = -1;
            stop = false;
        }

    }

    // Stoppt die Wiedergabe der Musik
    public void stop_withoutClose() {
        // Zeroed because the next reverse pass writes each packet before refilling it. Without
        // this, stale audio from the old file would play first.
        for (int i = 0; i < forwardBuffer.length; i++) {
            forwardBuffer[i] = 0;
        }
        for (int i = 0; i < reverseBuffers.length; i++) {
            for (int j = 0; j < reverseBuffers[i].length; j++) {
                reverseBuffers[i][j] = 0;
            }
        }
        slowForwardStop = true;
        slowReverseStop = true;

        if (reverseTrack != null)
            while (slow_state_reverse != SLOW_STATE_REVERSE_STOPPED) {
                reverseTrack.flush();
                long time = System.currentTimeMillis();
                while (((System.currentTimeMillis() - time) < 1) & (!Thread.interrupted())) {
                    System.out.println("Waiting");
                    Thread.yield();
                }
            }
        if (forwardTrack != null)
            while (slow_state_forward != SLOW_STATE_FORWARD_STOPPED) {
                forwardTrack.flush();
                long time = System.currentTimeMillis();
                while (((System.currentTimeMillis() - time) < 1) & (!Thread.interrupted())) {
                    System.out.println("Waiting");
                    Thread.yield();
                }
            }

        stop_music();

        slowForwardStop = false;
        slowReverseStop = false;
    }

    public boolean isskippable() {
        return playingfullspeedforward;
    }

    /**
     * Same abort-and-wait sequence as stop_withoutClose, then both tracks are released. Released
     * AudioTracks cannot be played again.
     */
    public void close() {

        slowForwardStop = true;
        slowReverseStop = true;

        if (reverseTrack != null)
            while (slow_state_reverse != SLOW_STATE_REVERSE_STOPPED) {
                reverseTrack.flush();
                long time = System.currentTimeMillis();
                while (((System.currentTimeMillis() - time) < 1) & (!Thread.interrupted())) {
                    System.out.println("Waiting");
                    Thread.yield();
                }
            }
        if (forwardTrack != null)
            while (slow_state_forward != SLOW_STATE_FORWARD_STOPPED) {
                forwardTrack.flush();
                long time = System.currentTimeMillis();
                while (((System.currentTimeMillis() - time) < 1) & (!Thread.interrupted())) {
                    System.out.println("Waiting");
                    Thread.yield();
                }
            }

        stop_music();

        slowForwardStop = false;
        slowReverseStop = false;

        if (reverseTrack != null) reverseTrack.release();
        if (forwardTrack != null) forwardTrack.release();
    }

    // Lautstärke des Rückwärtsabspielens
    private void setReverseVolume(float vol) {
        // Does nothing without a track. Negatives become 0 and values above 100 become 1; values
        // from 1 to 100 pass unchanged.
        if (reverseTrack != null) {
            if (vol > 100) vol = 1;
            if (vol < 0) vol = 0;
            reverseVolume = vol;
            reverseTrack.setStereoVolume(vol, vol);
        }
    }

    // Lautstärke des Vorwärtsabspielens
    private void setForwardVolume(float vol) {
        if (forwardTrack != null) {
            if (vol > 100) vol = 1;
            if (vol < 0) vol = 0;
            forwardVolume = vol;
            forwardTrack.setStereoVolume(vol, vol);
        }
    }

    public void pause_forward() {
        // Example: a head position of 44,100 frames adds 176,400 bytes, one second of 16-bit
        // stereo at 44.1 kHz, so resume_forward continues from there. It must run before
        // stop_music, which flushes and pauses the track.
        stream_pos += forwardTrack.getPlaybackHeadPosition() * 4;
        stop_music();
    }

    public void resume_forward() {
        playforward(Integer.MAX_VALUE);
    }

    /**
     * Playback states. STARTING means a task has been queued but has not yet begun playing.
     */
    public static final int PLAYER_STATE_PLAYING_FORWARD = 1;
    public static final int PLAYER_STATE_PLAYING_REVERSE = 2;
    public static final int PLAYER_STATE_STOPPED = 3;
    public static final int PLAYER_STATE_STARTING = 5;
    /**
     * The WORKING values are set only by slow_start_forward and slow_stop_reverse. The stop and
     * close paths spin until both fields are back to STOPPED.
     */
    private static final int SLOW_STATE_FORWARD_STOPPED = 10;
    private static final int SLOW_STATE_REVERSE_STOPPED = 11;
    private static final int SLOW_STATE_FORWARD_WORKING = 12;
    private static final int SLOW_STATE_REVERSE_WORKING = 13;

    /**
     * The listener's startedPlayingReverse runs on a background thread, not on the UI thread.
     */
    public void attachPlayerStateListener(PlayerStateListener listener) {
        listeners.add(listener);
    }
}
