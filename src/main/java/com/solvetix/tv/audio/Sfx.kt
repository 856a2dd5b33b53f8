package com.solvetix.tv.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.SoundPool
import com.solvetix.tv.R
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Centralized sound engine. Short effects play as audio assets through a
 * [SoundPool]; when a clip is missing or not loaded, the effect's synthesized
 * [Synth.Note] melody is rendered into a static [AudioTrack] instead
 * ([playSynth]). Looped music (lobby music, LOL-Brick tracks) is played by
 * [MediaPlayer].
 *
 * Threading: all state is confined to one dedicated worker thread (`worker`);
 * public calls only enqueue work and return immediately, so they are safe to
 * make from any thread. Call [init] once to load the clips.
 */
object Sfx {

    /** Every sound effect: an optional clip asset plus a synth melody used
     *  when the clip can't be played. */
    enum class Sound(
        internal val notes: List<Synth.Note>,
        internal val volume: Float,
        /** Raw sample (@raw res id) bundled in the APK. 0 = no clip for this effect. */
        internal val clip: Int = 0,
        /** SoundPool playback rate applied to the clip (synth fallback is unaffected). */
        internal val rate: Float = 1f,
    ) {
        TICK(Synth.tick, 0.5f, clip = R.raw.sfx_tick),
        GO(Synth.go, 1.0f, clip = R.raw.sfx_go),
        JOIN(Synth.join, 0.7f, clip = R.raw.sfx_pop),
        POP(Synth.tick, 0.8f, clip = R.raw.sfx_pop),
        REVEAL(Synth.reveal, 0.9f, clip = R.raw.sfx_reveal),
        FANFARE(Synth.fanfare, 0.9f, clip = R.raw.sfx_fanfare),
        WOMP(Synth.womp, 0.8f, clip = R.raw.sfx_womp),
        RECORD(Synth.record, 0.9f, clip = R.raw.sfx_record),
        DRUMROLL(Synth.drumroll, 0.8f, clip = R.raw.sfx_drumroll),
        BOOM(Synth.womp, 1.0f, clip = R.raw.sfx_boom),
        CASH(Synth.record, 1.0f, clip = R.raw.sfx_cash),
        WHOOSH(Synth.tick, 1.0f, clip = R.raw.sfx_whoosh),
        // no clip asset, so the synth melody is the only voice
        PING(Synth.ping, 0.8f),
        // LOL-Brick
        LB_DROP(Synth.tick, 0.55f, clip = R.raw.sfx_lb_drop),
        LB_CLEAR(Synth.tick, 0.8f, clip = R.raw.sfx_lb_clear),
        LB_BIG_CLEAR(Synth.record, 0.95f, clip = R.raw.sfx_lb_big_clear),
        LB_PICKUP(Synth.ping, 0.7f, clip = R.raw.sfx_lb_pickup),
        LB_HIT(Synth.womp, 0.9f, clip = R.raw.sfx_lb_hit),
        LB_OUT(Synth.womp, 0.95f, clip = R.raw.sfx_lb_out),
        LB_SLAM(Synth.womp, 0.9f, clip = R.raw.sfx_lb_slam),
        LB_COLLAPSE(Synth.womp, 1.0f, clip = R.raw.sfx_lb_collapse),
        LB_GO(Synth.go, 1.0f, clip = R.raw.sfx_lb_go),
        LB_WIN(Synth.fanfare, 1.0f, clip = R.raw.sfx_lb_win),
        LB_AIR_STRIKE(Synth.womp, 1.0f, clip = R.raw.sfx_lb_air_strike),
        LB_GROUND_POUND(Synth.womp, 1.0f, clip = R.raw.sfx_lb_ground_pound),
        LB_HEARTBREAKER(Synth.reveal, 1.0f, clip = R.raw.sfx_lb_heartbreaker),
        LB_BASS_DROP(Synth.womp, 1.0f, clip = R.raw.sfx_lb_bass_drop),
    }

    /**
     * Looping music tracks, played one at a time by a [MediaPlayer] using the
     * shared [attributes]. [NONE] means no track.
     */
    enum class Track(internal val clip: Int) {
        NONE(0),
        LOLBRICK(R.raw.music_lb_main),
        LOLBRICK_SHOWDOWN(R.raw.music_lb_showdown),
    }

    /**
     * Ownership handle for a track-owning caller. Only the newest acquired,
     * unrevoked lease may change the track through [setTrack]; a revoked
     * lease's queued calls are ignored.
     */
    class TrackLease { internal var revoked = false }

    /** Returns a fresh [TrackLease], registered as the newest owner on the
     *  worker thread (revoking the previous owner). */
    fun acquireTrackLease(): TrackLease = TrackLease().also { worker.execute { trackOwner?.revoked = true; trackOwner = it } }

    /** Revoke [lease] so any still-queued [setTrack] calls from it no-op,
     *  and stop the track if it is still the owner. */
    fun revokeTrackLease(lease: TrackLease) {
        // Running on the worker orders the revoke after any setTrack calls already queued from
        // this lease.
        worker.execute {
            lease.revoked = true
            if (trackOwner === lease) { trackOwner = null; wantTrack = Track.NONE; applyTrack() }
        }
    }

    // Gain for looping music tracks, applied as the MediaPlayer's L/R volume.
    private const val TRACK_VOLUME = 0.30f

    // Gain for the lobby music player.
    private const val MUSIC_VOLUME = 0.22f

    /**
     * A single thread keeps all state confined to it and runs queued work in order; as a daemon it
     * does not keep the process alive.
     */
    private val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "sfx").apply { isDaemon = true } }

    private var appContext: Context? = null
    private var pool: SoundPool? = null
    // effect -> SoundPool sample id. Effects sharing a clip (e.g. POP/JOIN both
    // use R.raw.sfx_pop) share a single loaded sample.
    private val sampleIds = HashMap<Sound, Int>()
    private val loaded = HashSet<Int>()
    private val clips = HashMap<Sound, ShortArray>()

    private var foreground = true
    private var music: AudioTrack? = null
    private var wantMusic = false
    private var musicPlayer: MediaPlayer? = null
    private var trackPlayer: MediaPlayer? = null
    private var wantTrack = Track.NONE
    private var playingTrack = Track.NONE
    // Lease currently allowed to change the track; null when a caller without
    // a lease set it last.
    private var trackOwner: TrackLease? = null
    // The running drumroll: a synth track when no clip could be played,
    // otherwise a SoundPool stream id (0 = none).
    private var drumrollTrack: AudioTrack? = null
    private var drumrollStream = 0

    fun init(context: Context) {
        val app = context.applicationContext
        // Everything touching the pool runs on the worker thread.
        worker.execute {
            // Repeat calls no-op once the pool exists. If building the pool throws, `pool` stays
            // null and a later init tries again.
            if (pool != null) return@execute
            appContext = app
            runCatching {
                val p = SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(attributes())
                    .build()
                p.setOnLoadCompleteListener { _, id, status ->
                    if (status == 0) worker.execute { loaded.add(id) }
                }
                for (sound in Sound.entries) {
                    if (sound.clip == 0) continue
                    // Only the first effect using a clip loads it; later ones reuse its sample id,
                    // so JOIN loads sfx_pop and POP reuses it without a second load.
                    val shareWith = Sound.entries.firstOrNull { it.clip == sound.clip && it in sampleIds }
                    sampleIds[sound] = if (shareWith != null) sampleIds.getValue(shareWith)
                        else p.load(app, sound.clip, 1)
                }
                // The pool is published only after every load has been queued.
                pool = p
            }
        }
    }

    /**
     * Gate all audio to the foreground. Going to the background stops the
     * drumroll, auto-pauses the pool's streams and stops the music and the
     * track; returning to the foreground restarts the wanted music and track.
     */
    fun setForeground(on: Boolean) = worker.execute {
        foreground = on
        // Stopping the drumroll clears both of its handles, so a later drumroll(true) starts from
        // a clean state.
        if (!on) { stopDrumroll(); pool?.autoPause() }
        applyMusic(); applyTrack()
    }

    /** Play [sound] immediately. [pitch] scales the clip's playback rate
     *  (clamped to 0.5..2); the synth fallback, used when no clip could be
     *  played, ignores it. Nothing plays while in the background. */
    fun play(sound: Sound, pitch: Float = 1f) = worker.execute {
        if (!foreground) return@execute
        if (playClip(sound, pitch) == 0) playSynth(sound)
    }

    /**
     * Start or stop the drumroll. Any running drumroll is stopped first; a new
     * one only starts while in the foreground, as a clip if possible and as
     * the synth melody otherwise.
     */
    fun drumroll(on: Boolean) = worker.execute {
        // Stopping first means two drumrolls never overlap, and drumroll(false) reduces to this
        // stop.
        stopDrumroll()
        if (on && foreground) {
            drumrollStream = playClip(Sound.DRUMROLL, 1f)
            // Only one of drumrollStream and drumrollTrack is set at a time.
            if (drumrollStream == 0) drumrollTrack = playSynth(Sound.DRUMROLL)
        }
    }

    private fun stopDrumroll() {
        // Both handles are cleared even if stopping throws.
        if (drumrollStream != 0) runCatching { pool?.stop(drumrollStream) }
        drumrollStream = 0
        drumrollTrack?.let { runCatching { it.pause(); it.flush() } }
        drumrollTrack = null
    }

    /** Returns the SoundPool stream id, or 0 when the clip couldn't be played. */
    private fun playClip(sound: Sound, pitch: Float): Int {
        val id = sampleIds[sound] ?: return 0
        if (id !in loaded) return 0
        // For example, pitch 3 on rate 1 is clamped to 2.0, and pitch 0.2 to 0.5.
        val rate = (sound.rate * pitch).coerceIn(0.5f, 2.0f)
        // Any failure maps to 0, so the caller plays the synth melody instead.
        return runCatching { pool?.play(id, sound.volume, sound.volume, 1, 0, rate) ?: 0 }.getOrDefault(0)
    }

    private fun playSynth(sound: Sound): AudioTrack? {
        return runCatching {
            // Rendered PCM is cached per sound.
            val pcm = clips.getOrPut(sound) { Synth.render(sound.notes) }
            val track = build(pcm)
            track.setVolume(sound.volume)
            track.play()
            // release once the one-shot has finished, with some slack
            val lifeMs = pcm.size * 1000L / 22050 + 250
            worker.schedule({ runCatching { track.release() } }, lifeMs, TimeUnit.MILLISECONDS)
            track
        }.getOrNull()
    }

    /** Turn the looping lobby music on or off. */
    fun setLobbyMusic(on: Boolean) = worker.execute { wantMusic = on; applyMusic() }

    /** Reconcile the lobby music with both [wantMusic] and [foreground]. The
     *  music asset is played by a [MediaPlayer]; if that can't be created, the
     *  synth [Synth.lobbyLoop] is looped instead. */
    private fun applyMusic() {
        runCatching {
            val want = wantMusic && foreground
            // A player is created only when neither the MediaPlayer nor the synth loop exists, so
            // repeated calls never stack players.
            if (want && music == null && musicPlayer == null) {
                musicPlayer = appContext?.let { ctx ->
                    runCatching {
                        MediaPlayer.create(ctx, R.raw.music_lobby, attributes(), 0)?.apply {
                            isLooping = true
                            setVolume(MUSIC_VOLUME, MUSIC_VOLUME)
                            start()
                        }
                    }.getOrNull()
                }
                if (musicPlayer == null) {
                    val pcm = Synth.render(Synth.lobbyLoop, 0)
                    val track = build(pcm)
                    // The loop spans the whole buffer, and a count of -1 repeats it indefinitely.
                    track.setLoopPoints(0, pcm.size, -1)
                    track.setVolume(0.16f)
                    track.play()
                    music = track
                }
            } else if (!want) {
                // Stop and release are guarded separately, so release still runs if stop throws.
                musicPlayer?.let { runCatching { it.stop() }; runCatching { it.release() } }
                musicPlayer = null
                music?.let { runCatching { it.pause(); it.release() } }
                music = null
            }
        }
    }

    /**
     * Start (or switch to) a looping [Track], or stop it by passing
     * [Track.NONE]. Without an [owner] the current lease is revoked; with one,
     * the call is ignored if that lease is revoked or no longer the newest
     * registered owner (see [trackOwner]).
     */
    fun setTrack(track: Track, owner: TrackLease? = null) = worker.execute {
        // A call without a lease takes control, and revoking the old owner makes its queued calls
        // no-op.
        if (owner == null) { trackOwner?.revoked = true; trackOwner = null }
        else if (owner.revoked || trackOwner !== owner) return@execute
        wantTrack = track
        applyTrack()
    }

    /** Reconcile [trackPlayer] with [wantTrack] and [foreground]. */
    private fun applyTrack() {
        // In the background the track is forced off, but wantTrack is kept, so returning to the
        // foreground restarts it.
        val want = if (foreground) wantTrack else Track.NONE
        // An unchanged track keeps playing instead of restarting from the beginning.
        if (want == playingTrack) return
        trackPlayer?.let { runCatching { it.stop() }; runCatching { it.release() } }
        trackPlayer = null
        // The state is reset before creating the player, so a failed start leaves NONE and the
        // next apply retries.
        playingTrack = Track.NONE
        if (want == Track.NONE) return
        trackPlayer = appContext?.let { ctx ->
            val player = runCatching { MediaPlayer.create(ctx, want.clip, attributes(), 0) }.getOrNull()
            player?.let { p ->
                runCatching {
                    p.isLooping = true
                    p.setVolume(TRACK_VOLUME, TRACK_VOLUME)
                    p.start()
                    p
                }.onFailure { runCatching { p.release() } }.getOrNull()
            }
        }
        if (trackPlayer != null) playingTrack = want
    }

    private fun attributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private fun build(pcm: ShortArray): AudioTrack {
        val track = AudioTrack.Builder()
            .setAudioAttributes(attributes())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(22050)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        // A static track must hold its whole buffer before play() is called.
        track.write(pcm, 0, pcm.size)
        return track
    }
}
