/*
 * Shows an attachment panel under a chat input, sized to fill the screen below a measured content
 * top. The host sets the edit text and presenter, then calls setMinScreenHeight, which adds the
 * inflated layout once, works out the panel and row heights and wires the buttons. Each button
 * first checks runtime permissions and stops, showing a permission dialog, if any is denied.
 * Otherwise it starts an activity for result, asks the presenter to record, or loads user info and
 * a price before showing a call dialog. The show, hide and toggle methods switch the window
 * soft-input mode and this view's height, with attachVisible as the shared flag.
 */
package kr.pelvara.common.widget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.chat.ChatPresenter
import app.core.AppContext
import app.permission.PermissionDialogFragment
import app.ui.ListDialogFragment
import app.util.ApiProvider
import app.util.CacheFiles
import app.util.DisplayUtils
import app.util.Prefs
import app.util.hideKeyboard
import app.util.subscribeWithRetry
import app.video.ui.FaceTalkFragment
import app.video.ui.VoiceTalkFragment
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.PointProperty
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.ranchatuser.RanchatUserDto

class AttachView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Screen offset where the panel area begins; zero means no height has been applied yet, which
     * setMinScreenHeight uses to add root only once.
     */
    private var contentTop: Int = 0

    /**
     * Stays zero until applyScreenHeight runs; showAttachPanel then shows the keyboard instead of
     * an empty panel.
     */
    private var panelHeight: Int = 0

    private lateinit var root: View

    /**
     * True while this view's height is panelHeight; show and hide return early on it, so repeated
     * calls change nothing.
     */
    private var attachVisible: Boolean = false

    private var editText: EditText? = null

    /**
     * Must be set before the audio button or a call type is used, or the lateinit access throws.
     */
    private lateinit var presenter: ChatPresenter

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflated with no parent, so it is added to this view later by setMinScreenHeight.
        root = LayoutInflater.from(context).inflate(kr.pelvara.common.R.layout.layout_attach_view, null)
    }

    fun setEditText(editText: EditText) {
        this.editText = editText
    }

    fun setPresenter(presenter: ChatPresenter) {
        this.presenter = presenter
    }

    /**
     * A smaller minHeight than the stored contentTop always re-applies; a larger one is ignored
     * once set. Example: status 60 plus action bar 140, first call 300 gives contentTop 500; a
     * later 450 is below 500, so it re-applies and contentTop becomes 650.
     */
    fun setMinScreenHeight(minHeight: Int) {
        if (minHeight < contentTop) {
            applyScreenHeight(minHeight)
            return
        }
        if (contentTop != 0) return

        addView(root)

        applyScreenHeight(minHeight)
    }

    /**
     * The casts require the context to be an AppCompatActivity. Example: screen 2000, minHeight
     * 1000, status 60, action bar 140, navigation 120 gives contentTop 1200 and panelHeight 680,
     * so each row is 340.
     */
    private fun applyScreenHeight(minHeight: Int) {
        contentTop = minHeight + DisplayUtils.getStatusBarHeight(context as Activity)
        contentTop += DisplayUtils.getActionBarHeight(context as AppCompatActivity)
        panelHeight = DisplayUtils.getScreenHeight(context as Activity) - contentTop
        panelHeight -= DisplayUtils.getNavigationBarHeight(context as Activity)

        // Once onAgreementClick has stored the flag, the banner stays hidden on every later apply.
        findViewById<LinearLayout>(kr.pelvara.common.R.id.agreementView).visibility =
            if (Prefs.getBoolean("agreement.ugc", false)) View.GONE else View.VISIBLE
        // The row params are changed in place, so requestLayout below is needed for the new
        // heights to take effect.
        findViewById<LinearLayout>(kr.pelvara.common.R.id.rowView1).layoutParams.height = panelHeight / 2
        findViewById<LinearLayout>(kr.pelvara.common.R.id.rowView2).layoutParams.height = panelHeight / 2
        this.requestLayout()

        // set touch events
        findViewById<LinearLayout>(kr.pelvara.common.R.id.recordAudioButton).setOnClickListener(this::onAudioClick)
        // Listeners are set again on each apply; each call replaces the earlier one.
        findViewById<LinearLayout>(kr.pelvara.common.R.id.selectVideoListButton).setOnClickListener(this::onGalleryClick)
        findViewById<LinearLayout>(kr.pelvara.common.R.id.takePhotoButton).setOnClickListener(this::onPhotoClick)
        findViewById<LinearLayout>(kr.pelvara.common.R.id.takeVideoButton).setOnClickListener(this::onVideoClick)
        findViewById<LinearLayout>(kr.pelvara.common.R.id.openCameraButton).setOnClickListener(this::onCameraClick)
        findViewById<LinearLayout>(kr.pelvara.common.R.id.selectCallTypeButton).setOnClickListener(this::onCallTypeClick)
        findViewById<Button>(kr.pelvara.common.R.id.btnAgreement).setOnClickListener(this::onAgreementClick)
    }

    /**
     * From Q on, only read access is asked; older releases also need write access for the capture
     * files.
     */
    private fun getRequiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Returns true only if no permission in the array is denied. On the first denied one it adds a
     * dialog whose request asks for the whole array with code 0, and returns false. The caller
     * then stops, so the user has to tap again after granting.
     */
    private fun ensurePermissions(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                val permissionRequestDialog = PermissionDialogFragment()
                permissionRequestDialog.onRequest = {
                    ActivityCompat.requestPermissions((permissionRequestDialog.context as RxAppCompatActivity), permissions, 0)
                }
                permissionRequestDialog.permissions = permissions.toList()
                (context as RxAppCompatActivity).supportFragmentManager
                        .beginTransaction()
                        .add(permissionRequestDialog, "permissionRequestDialog")
                        .commit()
                return false
            }
        }
        return true
    }

    private fun onAudioClick(view: View) {
        // Storage access plus microphone.
        if (!ensurePermissions(getRequiredPermissions() + Manifest.permission.RECORD_AUDIO)) return
        presenter.recordAudio()
    }

    private fun onGalleryClick(view: View) {
        if (!ensurePermissions(getRequiredPermissions())) return
        // Request code 0; the host activity handles the picked media.
        val intent = Intent(this.context, MediaPickActivity::class.java)
        (context as Activity).startActivityForResult(intent, 0)
    }

    private fun onPhotoClick(view: View) {
        if (!ensurePermissions(getRequiredPermissions() + Manifest.permission.CAMERA)) return
        // The temp file's content URI is passed as EXTRA_OUTPUT so the camera writes the full
        // image there. Request code 2 marks a photo.
        val file = CacheFiles.createTempImageFile()
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(kr.pelvara.common.R.string.file_provider_authority), file))
        (context as Activity).startActivityForResult(intent, 2)
    }

    private fun onVideoClick(view: View) {
        if (!ensurePermissions(getRequiredPermissions() + Manifest.permission.CAMERA)) return
        // Earlier cached videos are cleared before a new output file is made. Quality 0 asks the
        // camera app for low quality.
        CacheFiles.clearVideos()
        val file = CacheFiles.createVideoFileInDir()

        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(kr.pelvara.common.R.string.file_provider_authority), file))
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)

        (context as Activity).startActivityForResult(intent, 3)
    }

    private fun onCameraClick(view: View) {
        if (!ensurePermissions(getRequiredPermissions() + Manifest.permission.CAMERA)) return
        // The capture starts only on the positive button; cancel just closes the dialog.
        AlertDialog.Builder(context)
                .setTitle(kr.pelvara.common.R.string.camera_dialog_title)
                .setMessage(kr.pelvara.common.R.string.camera_dialog_message)
                .setPositiveButton(kr.pelvara.common.R.string.ok) { dialog, which -> onCameraDialogConfirm(dialog, which) }
                .setNegativeButton(kr.pelvara.common.R.string.cancel, null)
                .show()
    }

    /**
     * Same capture as onPhotoClick but with request code 4, so the host can tell this path apart.
     */
    private fun onCameraDialogConfirm(dialog: DialogInterface, which: Int) {
        val file = CacheFiles.createTempImageFile()
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(kr.pelvara.common.R.string.file_provider_authority), file))
        (context as Activity).startActivityForResult(intent, 4)
    }

    private fun onCallTypeClick(view: View) {
        // Item order fixes the index passed to onCallTypeSelected: 0 is face talk, 1 is voice
        // talk.
        val items = arrayOf(
                AppContext.getString(kr.pelvara.common.R.string.face_talk),
                AppContext.getString(kr.pelvara.common.R.string.voice_talk)
        )
        // The last lambda maps each item to its own label.
        val selectCallTypeDialog = ListDialogFragment(items.toList(),
                null, null, ::onCallTypeSelected) { string -> string }
        (context as RxAppCompatActivity).supportFragmentManager
                .beginTransaction()
                .add(selectCallTypeDialog, "CallTypeSelectDialog")
                .commit()
    }

    /**
     * Permissions are checked only after a type is chosen; any other index does nothing.
     */
    private fun onCallTypeSelected(value: String, index: Int) {
        when (index) {
            0 -> {
                //FaceTalk
                if (!ensurePermissions(arrayOf(Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.CAMERA))) return
                val faceTalkDialog = FaceTalkFragment()
                // The call dialog shares this view's presenter.
                faceTalkDialog.presenter = this.presenter
                faceTalkDialog.hasRoomName = false

                // pointProperty is requested only after myInfo emits. doOnNext fills userDto
                // and requiredPoint before the subscribe callback adds the dialog, so the dialog
                // is shown with both set.
                ApiProvider.getApiService().myInfo
                        .doOnNext { userDto: RanchatUserDto -> faceTalkDialog.userDto = userDto }
                        .flatMap { ApiProvider.getApiService().pointProperty }
                        .doOnNext { point: PointProperty -> faceTalkDialog.requiredPoint = point.faceTalkPrice }
                        .subscribeWithRetry(context, {
                            (context as RxAppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .add(faceTalkDialog, "twilioFacetalkDescriptionDialog")
                                    .commit()
                        })
            }
            // Same chain as face talk, but only the microphone is needed and the price read is
            // voiceTalkPrice.
            1 -> {
                if (!ensurePermissions(arrayOf(Manifest.permission.RECORD_AUDIO))) return
                val voiceTalkDialog = VoiceTalkFragment()
                voiceTalkDialog.presenter = this.presenter
                voiceTalkDialog.hasRoomName = false

                ApiProvider.getApiService().myInfo
                        .doOnNext { userDto: RanchatUserDto -> voiceTalkDialog.userDto = userDto }
                        .flatMap { ApiProvider.getApiService().pointProperty }
                        .doOnNext { point: PointProperty -> voiceTalkDialog.requiredPoint = point.voiceTalkPrice }
                        .subscribeWithRetry(context, {
                            (context as RxAppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .add(voiceTalkDialog, "twilioVoiceTalkDescriptionDialog")
                                    .commit()
                        })
            }
        }
    }

    /**
     * Hides the banner now and stores the flag that applyScreenHeight reads later.
     */
    private fun onAgreementClick(view: View) {
        findViewById<LinearLayout>(kr.pelvara.common.R.id.agreementView).visibility = View.GONE
        Prefs.putBoolean("agreement.ugc", true)
    }

    /**
     * Restores ADJUST_RESIZE so the keyboard resizes the window again, and collapses this view to
     * height 0. Passing false skips requestLayout; toggleAttachPanel does this because it shows
     * the keyboard right after.
     */
    fun hideAttachPanel(relayout: Boolean = true) {
        if (!this.attachVisible) return
        (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        this.layoutParams.height = 0
        this.attachVisible = false
        if (relayout) {
            this.requestLayout()
        }
    }

    /**
     * Returns true only when it closed an open panel, so the caller can tell whether anything
     * changed.
     */
    fun closeIfOpen(): Boolean {
        if (attachVisible){
            hideAttachPanel()
            return true
        }
        return false

    }

    fun showAttachPanel() {
        if (this.attachVisible) return
        // panelHeight is zero until setMinScreenHeight has run.
        if (this.panelHeight == 0) { // panel size not known yet, show the keyboard instead
            editText?.let { DisplayUtils.showKeyboard(it) }
            return
        }
        (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        this.layoutParams.height = this.panelHeight
        this.attachVisible = true
        context.hideKeyboard()
        this.requestLayout()
    }

    /**
     * Closing goes straight to the keyboard; opening hides the keyboard inside showAttachPanel.
     */
    fun toggleAttachPanel() {
        if (this.attachVisible) {
            hideAttachPanel(false)
            editText?.let { DisplayUtils.showKeyboard(it) }
        } else {
            showAttachPanel()
        }
    }
}
