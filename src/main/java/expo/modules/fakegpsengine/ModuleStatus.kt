package expo.modules.fakegpsengine

/**
 * Whether the hooking module is active. The app itself always answers false; an active hooking
 * framework replaces this method.
 */
object ModuleStatus {
    @JvmStatic
    fun isActive(): Boolean = false
}
