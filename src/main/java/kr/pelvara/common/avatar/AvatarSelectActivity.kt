/*
 * Shows a grid of avatars from the API and applies the one the user taps. onCreate starts two
 * requests. The avatar list builds the adapter, and a dialog appears first when both genders are
 * offered. The user-info result reaches the grid only if that adapter already exists. A tap sends
 * the avatar id to the server, and on success it posts an AvatarChangedEvent, saves the gender in
 * Prefs and closes the activity.
 */
package kr.pelvara.common.avatar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.R
import app.chat.ThemeActivity
import app.ui.SpacingItemDecoration
import app.util.ApiProvider
import app.util.DisplayUtils
import app.util.DpUtils
import app.util.Prefs
import app.util.subscribeCompletable
import app.util.subscribeWithProgress
import app.util.subscribeWithRetry
import bus.EventBus as RxBus
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import event.AvatarChangedEvent
import kr.pelvara.common.Gender
import kr.pelvara.common.ranchatuser.RanchatUserDto

class AvatarSelectActivity : ThemeActivity() {

    /**
     * Column count, also used to size each cell in onBindViewHolder, so grid and cells stay in
     * step.
     */
    private val spanCount = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_select)
        setTitle(R.string.select_avatar)
        findViewById<RecyclerView>(R.id.defaultAvatarList).layoutManager = GridLayoutManager(this, spanCount)
        findViewById<RecyclerView>(R.id.defaultAvatarList).addItemDecoration(SpacingItemDecoration(DpUtils.dp(1), DpUtils.dp(1)))

        // The adapter is only created inside this callback, so the list has no adapter until the
        // avatars arrive.
        subscribeWithRetry(ApiProvider.getApiService()
                .avatars, this
        ) { avatarDtos: List<AvatarDto> ->
            // Both genders available: tell the user about the choice
            if (avatarDtos.any { it.gender == Gender.MALE}
                    && avatarDtos.any { it.gender == Gender.FEMALE }) {
                // Only informs: the button has a null listener, so it just dismisses, and the grid
                // below is set either way.
                AlertDialog.Builder(this)
                        .setTitle(app.core.AppContext.getString(R.string.select_avatar))
                        .setMessage(app.core.AppContext.getString(R.string.avatar_select_message))
                        .setPositiveButton(app.core.AppContext.getString(R.string.confirm), null)
                        .show()
            }
            findViewById<RecyclerView>(R.id.defaultAvatarList).adapter = AvatarAdapter(avatarDtos)
        }

        // Its callback finds the adapter by looking it up on the RecyclerView, so it relies on the
        // avatar request having finished first.
        subscribeWithProgress(ApiProvider
                .getApiService().myInfo, this
        ) { ranchatUserDto: RanchatUserDto ->
            // The avatars may not have loaded yet; then there is no grid to update.
            val adapter = findViewById<RecyclerView>(R.id.defaultAvatarList).adapter as? AvatarAdapter ?: return@subscribeWithProgress
            adapter.updateAvatarLink(ranchatUserDto.avatarLink)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The toolbar's home (up) button closes the screen, and other items fall through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Inner so it can read spanCount and use the activity as context, and its item list is fixed
     * when it is built.
     */
    inner class AvatarAdapter(private val items: List<AvatarDto>) : RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
            val item = items[position]

            val itemView = holder.itemView
            val activity = this@AvatarSelectActivity

            val imageView = itemView.findViewById<ImageView>(R.id.avatarImage)
            // Cells are square with side screen width divided by columns, for example 1080 px / 4
            // = 270 px, and integer division drops any remainder.
            val size = DisplayUtils.getScreenWidth(activity) / spanCount
            imageView.layoutParams.height = size
            imageView.layoutParams.width = size

            // Glide loads at that square size, center-crops and cross-fades into the view.
            Glide.with(activity)
                    .load(item.link)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .override(size)
                    .centerCrop()
                    .into(imageView)

            // Set on every bind, so a recycled view always acts on the item now at this position.
            itemView.setOnClickListener { v ->
                onAvatarClicked(item, activity, v)
            }
        }

        private fun onAvatarClicked(item: AvatarDto, activity: AvatarSelectActivity, v: View) {
            // The link is taken from the item so the posted event carries exactly the avatar that
            // was sent.
            val avatar = item.link

            // The three steps below run only in the success callback of selectAvatar.
            subscribeCompletable(ApiProvider
                    .getApiService()
                    .selectAvatar(item.id), activity
            ) {
                RxBus.getInstance().post(AvatarChangedEvent(avatar))
                // Stores the enum constant's name, such as "MALE", under the key "last.gender2".
                Prefs.putString("last.gender2", item.gender.name)
                activity.finish()
            }
        }

        /**
         * viewType is ignored because every cell uses the same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AvatarViewHolder(parent)

        fun updateAvatarLink(link: String?) {
        }

        /**
         * Inflates with attachToRoot false because RecyclerView attaches the view itself.
         */
        inner class AvatarViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_avatar, parent, false)
        )
    }
}
