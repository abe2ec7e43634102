/*
 * Keeps recordings of location samples as JSON files in the app's private files directory. A
 * finished recording is one file holding its summary plus a samples array. A recording in progress
 * is a snapshot file plus an append-only journal of lines added since that snapshot. Every public
 * method is @Synchronized on the object, so file access from different threads never interleaves.
 * The calls set no order between snapshot and journal: callers decide when to write, append, read
 * back and delete each one.
 */
package expo.modules.fakegpsengine

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Recordings in `filesDir/recordings/<id>.json`, plus the active recording's snapshot and its
 * journal of samples taken since that snapshot (one JSON object a line).
 */
object RecordingStore {
    /**
     * One location fix. Speed, bearing and accuracy are Floats here but are widened to Double when
     * written to JSON.
     */
    data class Sample(
        val lat: Double,
        val lng: Double,
        val timeMs: Long,
        val speed: Float,
        val bearing: Float,
        val accuracy: Float,
    )

    /**
     * mkdirs runs on every call, so the directory exists before any write. It just returns false
     * when the directory is already there.
     */
    private fun recordingsDir(ctx: Context) = File(ctx.filesDir, "recordings").apply { mkdirs() }
    /**
     * The id is used as the file name unchanged, so storing the same id again overwrites the
     * earlier recording.
     */
    private fun recordingFile(ctx: Context, id: String) = File(recordingsDir(ctx), "$id.json")
    private fun activeFile(ctx: Context) = File(ctx.filesDir, "recording_active.json")
    private fun journalFile(ctx: Context) = File(ctx.filesDir, "recording_journal.jsonl")

    /** Saves a finished recording and returns its summary, as sent with `recSaved`. */
    @Synchronized
    fun storeRecording(
        ctx: Context,
        id: String,
        name: String,
        startMs: Long,
        durationMs: Long,
        distanceM: Double,
        samples: List<Sample>,
    ): Map<String, Any?> {
        // The returned map is also the file's top-level object, and "samples" is added beside it.
        // An empty list gives a count of 0.
        val summary = mapOf(
            "id" to id, "name" to name, "startMs" to startMs.toDouble(),
            "durationMs" to durationMs.toDouble(), "distanceM" to distanceM, "count" to samples.size,
        )
        val arr = JSONArray()
        for (s in samples) {
            // Keys are shortened ("t", "acc"). loadSamples must read these same names back.
            arr.put(JSONObject().put("lat", s.lat).put("lng", s.lng).put("t", s.timeMs)
                .put("speed", s.speed.toDouble()).put("bearing", s.bearing.toDouble()).put("acc", s.accuracy.toDouble()))
        }
        recordingFile(ctx, id).writeText(JSONObject(summary).put("samples", arr).toString())
        return summary
    }

    /** The samples of a saved recording, or null when there is none under [id]. */
    @Synchronized
    fun loadSamples(ctx: Context, id: String): List<Sample>? {
        val file = recordingFile(ctx, id)
        // A missing file and an unreadable file (the catch below) both give null, so callers
        // cannot tell them apart.
        if (!file.exists()) return null
        return try {
            val arr = JSONObject(file.readText()).getJSONArray("samples")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // lat and lng are required, so one bad sample makes the whole load null. The other
                // fields are optional: optLong gives 0 and optDouble gives NaN.
                Sample(o.getDouble("lat"), o.getDouble("lng"), o.optLong("t"), o.optDouble("speed").toFloat(),
                    o.optDouble("bearing").toFloat(), o.optDouble("acc").toFloat())
            }
        } catch (_: Exception) { null }
    }

    @Synchronized
    fun writeActive(ctx: Context, json: String) {
        // The snapshot is written to a temp file first, so the active file is replaced as a whole
        // rather than left half-written.
        val tmp = File(ctx.filesDir, "recording_active.json.tmp")
        tmp.writeText(json)
        // If the rename fails, the temp file is copied over the active file and then removed.
        if (!tmp.renameTo(activeFile(ctx))) { tmp.copyTo(activeFile(ctx), overwrite = true); tmp.delete() }
    }

    @Synchronized
    fun loadActiveJson(ctx: Context): String? = activeFile(ctx).takeIf { it.exists() }?.readText()

    @Synchronized
    fun deleteActive(ctx: Context) { activeFile(ctx).delete() }

    /**
     * Each call adds exactly one entry. A line that itself contains a newline would be read back
     * as several entries.
     */
    @Synchronized
    fun appendJsonLine(ctx: Context, line: String) { journalFile(ctx).appendText(line + "\n") }

    /**
     * Dropping blank lines means the trailing newline yields no empty entry. A missing journal
     * gives an empty list, not null.
     */
    @Synchronized
    fun readJournalLines(ctx: Context): List<String> =
        journalFile(ctx).takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() } ?: emptyList()

    @Synchronized
    fun deleteJournal(ctx: Context) { journalFile(ctx).delete() }
}
