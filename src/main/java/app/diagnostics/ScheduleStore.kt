/*
 * Persists schedules as one JSON document per id, plus an index file listing summary fields for
 * every schedule, with both written through AtomicFile. Every public operation runs under one
 * shared lock. The mutators keep the two files in step by writing the entry file first and then
 * rewriting the whole index. Listing and choosing the next schedule read only the index, while the
 * entry files hold the full JSON supplied by callers. Read and write errors are swallowed, so
 * failures surface as missing entries or stale values rather than exceptions.
 */
package app.diagnostics

import android.content.Context
import android.util.AtomicFile

import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent schedule store: one JSON file per schedule plus an index
 * (`schedules/index.json`) holding the summary of every entry.
 */
object ScheduleStore {
  /**
   * A summary row kept in the index; an entry whose nextFireMs is zero or below is never chosen by
   * nextDue.
   */
  data class Entry(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val action: String,
    val nextFireMs: Long,
    val lastFiredMs: Long,
  )

  /**
   * The single monitor held by every public method; getLock hands it out so outside code can hold
   * it across several store calls.
   */
  private val lock = Any()

  /**
   * mkdirs runs on every path lookup so the directory exists before any read or write; its result
   * is ignored.
   */
  private fun scheduleDir(context: Context): File = File(context.filesDir, "schedules").apply { mkdirs() }
  private fun indexFile(context: Context) = AtomicFile(File(scheduleDir(context), "index.json"))
  private fun entryFile(context: Context, id: String) =
    AtomicFile(File(scheduleDir(context), "$id.json"))

  // Entries parsed before a malformed one are still returned.
  private fun readIndex(context: Context): List<Entry> {
    val entries = ArrayList<Entry>()
    try {
      // A missing index gives an empty list; an element without an id makes getString throw, which
      // ends the loop there; the other fields default to an empty string, false, or 0.
      val text = readText(indexFile(context))
      if (text != null) {
        val arr = JSONArray(text)
        for (i in 0 until arr.length()) {
          val obj = arr.getJSONObject(i)
          entries.add(
            Entry(
              id = obj.getString("id"),
              name = obj.optString("name"),
              enabled = obj.optBoolean("enabled", false),
              action = obj.optString("action"),
              nextFireMs = obj.optLong("nextFireMs"),
              lastFiredMs = obj.optLong("lastFiredMs"),
            )
          )
        }
      }
    } catch (_: Exception) {}
    return entries
  }

  private fun writeIndex(context: Context, entries: List<Entry>) {
    val arr = JSONArray()
    for (e in entries) {
      arr.put(
        JSONObject().apply {
          put("id", e.id); put("name", e.name); put("enabled", e.enabled)
          put("action", e.action); put("nextFireMs", e.nextFireMs); put("lastFiredMs", e.lastFiredMs)
        }
      )
    }
    // The index is rewritten from scratch, so the order of entries in the list becomes the order
    // in the file.
    writeText(indexFile(context), arr.toString())
  }

  private fun writeText(file: AtomicFile, text: String) {
    // If startWrite throws, the text is dropped silently; if writing fails, failWrite discards the
    // partial file and the previous content remains.
    val out: FileOutputStream = try { file.startWrite() } catch (_: Exception) { return }
    try {
      out.write(text.toByteArray(Charsets.UTF_8))
      file.finishWrite(out)
    } catch (_: Exception) {
      file.failWrite(out)
    }
  }

  /**
   * Null means either that the file does not exist or that reading failed; callers cannot tell
   * these apart.
   */
  private fun readText(file: AtomicFile): String? = try {
    if (file.baseFile.exists()) String(file.readFully(), Charsets.UTF_8) else null
  } catch (_: Exception) { null }

  fun getJson(context: Context, id: String): String? = synchronized(lock) {
    readText(entryFile(context, id))
  }

  fun getAll(context: Context): List<Entry> = synchronized(lock) { readIndex(context) }

  fun getAllJson(context: Context): List<String> = synchronized(lock) {
    // The result follows index order; index rows whose entry file is missing or unreadable are
    // skipped, and the nested lock is reentrant.
    readIndex(context).mapNotNull { e -> getJson(context, e.id) }
  }

  fun save(
    context: Context,
    id: String,
    name: String,
    enabled: Boolean,
    action: String,
    nextFireMs: Long,
    lastFiredMs: Long,
    json: String,
  ) {
    synchronized(lock) {
      writeText(entryFile(context, id), json)
      // Removing the old row before appending keeps one index row per id and moves a resaved
      // schedule to the end of the list.
      val idx = readIndex(context).filter { it.id != id }.toMutableList()
      idx.add(Entry(id, name, enabled, action, nextFireMs, lastFiredMs))
      writeIndex(context, idx)
    }
  }

  fun remove(context: Context, id: String) {
    synchronized(lock) {
      // A failed delete is ignored, and the id is still removed from the index.
      try { entryFile(context, id).delete() } catch (_: Exception) {}
      val idx = readIndex(context).filter { it.id != id }
      writeIndex(context, idx)
    }
  }

  fun setEnabled(context: Context, id: String, enabled: Boolean) {
    synchronized(lock) {
      // The stored JSON is patched only when it exists and parses, but the index is updated and
      // rewritten either way.
      val text = readText(entryFile(context, id))
      if (text != null) {
        try {
          val obj = JSONObject(text)
          obj.put("enabled", enabled)
          writeText(entryFile(context, id), obj.toString())
        } catch (_: Exception) {}
      }
      val idx = readIndex(context).map { if (it.id == id) it.copy(enabled = enabled) else it }
      writeIndex(context, idx)
    }
  }

  fun updateFireTimes(
    context: Context,
    id: String,
    nextFireMs: Long,
    lastFiredMs: Long,
  ) {
    synchronized(lock) {
      // This follows the same pattern as setEnabled: patch the entry JSON if it is readable, then
      // update the matching index row.
      val text = readText(entryFile(context, id))
      if (text != null) {
        try {
          val obj = JSONObject(text)
          obj.put("nextFireMs", nextFireMs)
          obj.put("lastFiredMs", lastFiredMs)
          writeText(entryFile(context, id), obj.toString())
        } catch (_: Exception) {}
      }
      val idx = readIndex(context).map {
        if (it.id == id) it.copy(nextFireMs = nextFireMs, lastFiredMs = lastFiredMs) else it
      }
      writeIndex(context, idx)
    }
  }

  /**
   * Returns the enabled entry with the smallest positive nextFireMs, or null if none qualifies.
   * For example, enabled 5000, disabled 3000 and enabled 0 yield the 5000 entry; ties go to the
   * earlier entry in index order.
   */
  fun nextDue(context: Context, nowMs: Long): Entry? = synchronized(lock) {
    readIndex(context)
      .filter { it.enabled && it.nextFireMs > 0 }
      .minByOrNull { it.nextFireMs }
  }

  // Exposes the lock guarding the store.
  fun getLock(): Any = lock
}
