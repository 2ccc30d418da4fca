/*
 * Tapping the audio-call icon asks Dexter for camera and microphone permission and hands the
 * outcome to AudioCallPermissionListener, which may start the call.
 */
package com.selreno.cherishmessenger.activities

import android.Manifest
import android.view.View
import com.karumi.dexter.Dexter

class AudioCallClickListener(val activity: ProfileActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        Dexter.withActivity(activity)
            .withPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO).withListener(AudioCallPermissionListener(this)).check()
    }
}
