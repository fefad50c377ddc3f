/*
 * Keeps a registry of user profiles in one fixed preference file that does not depend on the user,
 * and gives every per-user store a name derived from the current user id. The registry holds a
 * JSON array of users plus the current id, and each reading method calls ensureInit first so that
 * a default user exists. prefs and booksDirName use plain names for the default user and base +
 * "__u_" + id for other users, so switching user only rewrites the current id before onChanged
 * drops the in-memory caches. Removing a user clears that user's suffixed preference files and
 * book folder.
 */
package com.weltevel.app

import android.content.Context
import android.content.SharedPreferences

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * 多用户/多配置文件：
 * - 注册表（独立于用户）：用户列表 + 当前用户 id
 * - 按用户存储的数据（偏好/广告拦截器/书籍等）按用户隔离，切回即恢复。
 */
object Users {
    /**
     * The registry is opened directly rather than through prefs, so every user shares it.
     */
    private const val REGISTRY = "lb_users_registry"
    private const val K_USERS = "users"      // JSON 数组
    private const val K_CURRENT = "current"
    private const val K_INIT = "initialized"
    const val DEFAULT_ID = "default"
    private const val SUFFIX = "__u_"

    data class User(val id: String, val name: String, val avatar: String, val createdAt: Long)

    private fun registry(ctx: Context) = ctx.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE)

    /** 首次调用初始化：默认用户 + 当前=default（default 用无后缀的存储） */
    fun ensureInit(ctx: Context) {
        val reg = registry(ctx)
        /**
         * If the init flag is set but no current id is stored, initialization runs again and
         * replaces the stored list with only the default user.
         */
        if (reg.getBoolean(K_INIT, false) && reg.getString(K_CURRENT, null) != null) return
        val default = User(DEFAULT_ID, "默认用户", "👤", System.currentTimeMillis())
        reg.edit().putString(K_USERS, JSONArray().put(toJson(default)).toString())
            .putString(K_CURRENT, DEFAULT_ID)
            .putBoolean(K_INIT, true).apply()
    }

    fun all(ctx: Context): List<User> {
        ensureInit(ctx)
        val raw = registry(ctx).getString(K_USERS, null) ?: return emptyList()
        // Unparsable registry JSON gives an empty list instead of throwing. Missing name, avatar
        // or createdAt fields fall back to "用户", "👤" and 0.
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                User(o.optString("id"), o.optString("name", "用户"), o.optString("avatar", "👤"), o.optLong("createdAt", 0))
            }
        } catch (_: Exception) { emptyList() }
    }

    fun currentId(ctx: Context): String {
        ensureInit(ctx)
        return registry(ctx).getString(K_CURRENT, null) ?: DEFAULT_ID
    }

    /**
     * Tries the user matching currentId first, then the first listed user, then a new default User
     * with createdAt 0 when the list is empty.
     */
    fun current(ctx: Context): User =
        all(ctx).firstOrNull { it.id == currentId(ctx) } ?: all(ctx).firstOrNull() ?: User(DEFAULT_ID, "默认用户", "👤", 0)

    fun add(ctx: Context, nameArg: String): User {
        val n = nameArg.trim().ifEmpty { "新用户" }
        val list = all(ctx).toMutableList()
        // The avatar cycles by the current list size, so with 13 existing users the index is 13 %
        // 12 = 1.
        val u = User("u_" + System.currentTimeMillis().toString(36), n,
            AVATARS[list.size % AVATARS.size], System.currentTimeMillis())
        list.add(u); persist(ctx, list); return u
    }

    fun rename(ctx: Context, id: String, nameArg: String) {
        // If the trimmed name is blank, the method returns before persisting, and an unknown id
        // writes the list back unchanged.
        val n = nameArg.trim().ifEmpty { return }
        val list = all(ctx).map { if (it.id == id) it.copy(name = n) else it }
        persist(ctx, list)
    }

    fun remove(ctx: Context, id: String): Boolean {
        if (id == DEFAULT_ID) return false
        val list = all(ctx).toMutableList()
        // Removal fails for the default id, for the last remaining user and for an id that is not
        // listed. Because the list had at least two entries, list.first() below still finds a
        // user.
        if (list.size <= 1 || list.none { it.id == id }) return false
        list.removeAll { it.id == id }
        persist(ctx, list)
        clearData(ctx, id)
        if (currentId(ctx) == id) { switchSilent(ctx, list.first().id); onChanged(ctx) }
        return true
    }

    /** 切换用户：用户存在时切换并刷新各内存缓存 */
    fun switch(ctx: Context, id: String): Boolean {
        if (all(ctx).none { it.id == id }) return false
        switchSilent(ctx, id); onChanged(ctx); return true
    }

    /**
     * This only records the id and does not refresh caches, so callers follow it with onChanged.
     */
    private fun switchSilent(ctx: Context, id: String) = registry(ctx).edit().putString(K_CURRENT, id).apply()

    private fun persist(ctx: Context, list: List<User>) {
        val a = JSONArray(); list.forEach { a.put(toJson(it)) }
        registry(ctx).edit().putString(K_USERS, a.toString()).apply()
    }

    private fun toJson(u: User) = JSONObject().apply {
        put("id", u.id); put("name", u.name); put("avatar", u.avatar); put("createdAt", u.createdAt)
    }

    /** 按当前用户隔离 SharedPreferences：默认用户用无后缀，其他用户加 __u_id 后缀 */
    fun prefs(ctx: Context, base: String): SharedPreferences {
        val id = currentId(ctx)
        // For example, base "sniff_config" and user id "u_abc" give the file name
        // "sniff_config__u_u_abc".
        val name = if (id == DEFAULT_ID) base else "$base$SUFFIX$id"
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /** 按当前用户隔离的书籍目录（default 用 books，他人用 books__u_id） */
    fun booksDirName(ctx: Context): String {
        val id = currentId(ctx)
        return if (id == DEFAULT_ID) "books" else "books$SUFFIX$id"
    }

    /** 清除某用户的数据（各偏好文件 + 书籍目录），用于删除用户 */
    private fun clearData(ctx: Context, id: String) {
        val s = "$SUFFIX$id"
        // Only these base names are cleared, so a per-user file under any other base name keeps
        // its contents after the user is removed.
        listOf("weltevel_v1", "sniff_config", "adblocker_prefs", "history_v1", "font_v1", "reader_v1", "reader_marks_v1", "site_memory", "ai_config_v1")
            .forEach { ctx.getSharedPreferences("$it$s", Context.MODE_PRIVATE).edit().clear().apply() }
        deleteRec(File(ctx.filesDir, "books$s"))
    }

    private fun deleteRec(f: File) {
        // Children are deleted first because File.delete fails on a directory that is not empty.
        if (f.isDirectory) f.listFiles()?.forEach { deleteRec(it) }
        if (f.exists()) f.delete()
    }

    /** 切换用户后失效各内存缓存，下次读取即按新用户重新加载 */
    fun onChanged(ctx: Context) {
        Bookshelf.invalidate()
        Bookmarks.invalidate()
        AdBlocker.reloadWhitelistCache(ctx)   // 白名单按用户隔离，需重载内存缓存
    }

    // 头像候选（emoji）
    private val AVATARS = listOf("👤", "🐱", "🦊", "🐼", "🐯", "🐨", "🦁", "🐸", "🦉", "🐙", "🐵", "🐰")

    fun snapshot(ctx: Context): String {
        // currentId is read once, so every user's "current" flag is compared against the same id,
        // and createdAt is left out of the output.
        val id = currentId(ctx)
        val arr = JSONArray()
        all(ctx).forEach { u -> arr.put(JSONObject().apply {
            put("id", u.id); put("name", u.name); put("avatar", u.avatar); put("current", u.id == id) }) }
        val cur = current(ctx)
        return JSONObject().apply {
            put("users", arr)
            put("current", JSONObject().apply { put("id", cur.id); put("name", cur.name); put("avatar", cur.avatar) })
        }.toString()
    }
}
