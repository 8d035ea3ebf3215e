/*
 * Asks for camera, audio and storage runtime permissions, plus the two location permissions when
 * requested, and reports the outcome to a Listener. A Builder collects the permission list, and
 * request() either reports granted() at once or stores itself as the single pending request before
 * the system dialog is shown. The host must pass its permission result to the static
 * onRequestPermissionsResult. That method rechecks the stored builder's permissions, calls
 * granted, rejected or notGranted, then clears the pending request. Only one request is tracked,
 * so a newer request replaces an older one.
 */
package com.syrorix.framework

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

object FaceHubPermissions {

    private var currentRequest: Builder? = null

    val MANDATORY_PERMISSIONS =
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    val LOCATION_PERMISSIONS =
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

    /**
     * Request code that marks results as belonging here; results with any other code are ignored.
     */
    var REQUEST_FACEHUB_PERMISSIONS = 0xFACF

    class Builder(val activity: Activity) {
        val perms = arrayListOf<String>()
        var listener: Listener? = null

        init {
            perms.addAll(MANDATORY_PERMISSIONS)
        }

        fun withLocation(): Builder {
            this.perms.addAll(LOCATION_PERMISSIONS)
            return this
        }

        fun on(listener: Listener): Builder {
            this.listener = listener
            return this
        }

        fun request(fragment : Fragment? = null) {
            // Below API 23, permissions are granted at install time, so the listener hears
            // granted() with no dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                this.listener?.granted()
            } else {
                val nonGranted = notGrantedList(activity, perms)
                if(nonGranted.isEmpty()) {
                    this.listener?.granted()
                } else {
                    // Stored before the dialog so the later result callback can find this
                    // builder's permissions and listener.
                    currentRequest = this
                    if(fragment != null) {
                        // The list is computed again here rather than reusing nonGranted; both
                        // calls return the same contents.
                        fragment.requestPermissions(notGrantedList(activity, perms),REQUEST_FACEHUB_PERMISSIONS)
                    } else {
                        ActivityCompat.requestPermissions(activity, notGrantedList(activity, perms),REQUEST_FACEHUB_PERMISSIONS)
                    }
                }
            }
        }

    }

    interface Listener {
        fun granted()
        fun rejected()
        fun notGranted()
    }

    @JvmStatic
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if(requestCode == REQUEST_FACEHUB_PERMISSIONS) {
            val req = currentRequest
            if(req != null) {
                // Checks the current permission state instead of reading grantResults, so every
                // permission in the builder is judged together.
                val nonGranted = notGrantedList(activity, req.perms)
                if (nonGranted.isNotEmpty()) {
                    // A denied mandatory permission for which no rationale would be shown counts as rejected
                    val rejected = FaceHubPermissions.MANDATORY_PERMISSIONS.filter { m ->
                        nonGranted.any { n -> n == m }
                    }.map { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }.any { !it }
                    // If only ACCESS_FINE_LOCATION is missing, the mandatory filter gives an empty
                    // list, any{} is false, and the listener hears notGranted().
                    if (rejected) {
                        req.listener?.rejected()
                    } else {
                        req.listener?.notGranted()
                    }
                } else {
                    req.listener?.granted()
                }
                // Cleared after any outcome, so a repeated callback with the same code does
                // nothing.
                currentRequest = null
            }
        }
    }

    @JvmStatic
    fun withConfig(
        activity: Activity,
        config: FaceHubConfig
    ): Builder {
        // Location permissions are added only when config.enableGoogleMap is true.
        return Builder(activity).apply {
            if(config.enableGoogleMap) {
                this.withLocation()
            }
        }
    }

    /**
     * Keeps the input order and returns an empty array when everything is already granted.
     */
    private fun notGrantedList(activity: Activity, perms: List<String>): Array<String> {
        return perms.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }
}
