/*
 * Receives the result of the camera and microphone request made by VideoCallClickListener and
 * reaches the profile screen through that listener's activity. When Dexter asks for a rationale,
 * it shows a dialog that resumes or cancels the pending request. Once the check ends, a full grant
 * starts the video call and anything less shows a toast.
 */
package com.selreno.cherishmessenger.activities

import com.afollestad.materialdialogs.MaterialDialog
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class VideoCallPermissionListener(private val clickListener: VideoCallClickListener): MultiplePermissionsListener {
    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<PermissionRequest>?,
        token: PermissionToken?
    ) {
        // Grant resumes the pending request through the token. Cancel, back or a tap outside
        // cancels it, so a later tap can ask again.
        MaterialDialog.Builder(clickListener.activity)
            .title("Grant permissions to complete this action.")
            .content("Call Requires Camera and Audio Permissions.")
            .positiveText("Grant")
            .negativeText("Cancel")
            .onPositive { dialog, which ->
                token?.continuePermissionRequest()

            }
            .onNegative { dialog, which -> dialog?.dismiss() }
            .dismissListener { token?.cancelPermissionRequest() }
            .show()
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // The report must not be null here, and a single denied permission, even with the other
        // granted, is enough to skip the call.
        if (report!!.areAllPermissionsGranted()) {
            clickListener.activity.startVideoCall()
        } else clickListener.activity.toast("Grant Permissions From Settings.")
    }
}
