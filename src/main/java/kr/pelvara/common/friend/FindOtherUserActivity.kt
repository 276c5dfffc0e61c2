/*
 * Screen for finding other users by nickname. The keyboard action sends the query to searchUsers,
 * reloads the search allowance panel, and installs a fresh UserAdapter for each result list. The
 * nickname field strips whitespace as the user types. The adapter splits the query into
 * overlapping two-character pieces and colors each piece's first case-insensitive match in a
 * nickname red. Tapping a row opens a menu to send mail or start a chat, and the floating button
 * opens bulk messaging.
 */
package kr.pelvara.common.friend

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.hdodenhof.circleimageview.CircleImageView
import kr.pelvara.common.Gender
import kr.pelvara.common.message.BulkMessageActivity
import mail.SendMailDialog
import app.menu.MenuDialog
import com.bumptech.glide.load.engine.DiskCacheStrategy
import app.menu.MenuDialogOptions
import app.chat.ColorRes
import app.chat.IdRes
import app.chat.LayoutRes
import res.MenuStringIds
import app.chat.StringIds
import app.util.ApiProvider
import app.util.DisplayUtils
import app.util.RoomController
import app.util.TextFormatter
import app.util.addAfterTextChangedListener
import app.util.getColorCompat
import app.util.subscribeWithRetry
import java.util.Locale

/**
 * 사람찾기.
 */

class FindOtherUserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activityFindOtherUser)

        // Zero elevation removes the action bar shadow; the up arrow enabled here is handled in
        // onOptionsItemSelected.
        supportActionBar?.let { actionBar ->

            actionBar.elevation = 0f
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        setTitle(StringIds.findOtherUserTitle)

        findViewById<RecyclerView>(IdRes.recyclerViewUsers).layoutManager = LinearLayoutManager(this)

        findViewById<EditText>(IdRes.editTextNickname).run {

            DisplayUtils.setupTextWatcher(this)

            // Any editor action, whatever its id, runs the search, and returning true consumes the
            // event.
            setOnEditorActionListener { _, _, _ ->

                searchUsersByNickname()

                // The allowance is reloaded even when the search returned early on a blank query.
                loadSearchProperty()

                true
            }
        }

        findViewById<FloatingActionButton>(IdRes.fabBulkMessage).setOnClickListener { openBulkMessage() }

        /**
         * @description 검색필드설정
         */
        findViewById<EditText>(IdRes.editTextNickname).run {

            // Typing "ab c" yields "abc": the text is replaced and the cursor moved to its end.
            // The replaced text has no whitespace, so the next pass changes nothing and stops.
            addAfterTextChangedListener {

                it.replace("\\s+".toRegex(), "").let { filtered ->

                    if(it != filtered) {

                        findViewById<EditText>(IdRes.editTextNickname).run {

                            setText(filtered)

                            setSelection(filtered.length)
                        }
                    }
                }
            }
        }

        /**
         * @description 검색조건 불러오기
         */
        loadSearchProperty()
    }

    /**
     * Home is the up arrow enabled in onCreate; it simply closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {

            finish()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openBulkMessage() {

        startActivity(Intent(this, BulkMessageActivity::class.java))
    }

    /**
     * Blank queries send no request. On success the list gets a new adapter built from this
     * query's bigrams, and the keyboard is hidden.
     */
    private fun searchUsersByNickname(){

        val query = findViewById<EditText>(IdRes.editTextNickname).text.toString()

        if(query.isBlank()) {

            return
        }

        ApiProvider.getApiService().searchUsers(query).subscribeWithRetry(this) { users ->

            findViewById<RecyclerView>(IdRes.recyclerViewUsers).adapter = UserAdapter(users).apply {

                buildQueryBigrams(query)
            }

            DisplayUtils.hideKeyboard(findViewById<EditText>(IdRes.editTextNickname))
        }
    }

    /**
     * The panel is always made visible. For premium users its text line is hidden. Others get the
     * format filled with hour, maxCount, remainCount, searchPoint and currentPoint, in that
     * argument order.
     */
    private fun loadSearchProperty() {

        ApiProvider.getApiService().getSearchProperty()
                .subscribeWithRetry(this) { dto ->

                    findViewById<LinearLayout>(IdRes.layoutSearchProperty).visibility = View.VISIBLE

                    if(dto.premium) {

                        findViewById<AppCompatTextView>(IdRes.textViewSearchProperty).visibility = View.GONE
                    }
                    else {

                        with(dto) {

                            findViewById<AppCompatTextView>(IdRes.textViewSearchProperty).text = getString(StringIds.searchPropertyFormat, hour, maxCount, remainCount, searchPoint, currentPoint)
                        }
                    }
                }
    }

    /**
     * One instance per search result, with rows fixed for its life. The apply block in
     * searchUsersByNickname runs buildQueryBigrams before the adapter is attached, so the first
     * bind already sees the bigrams.
     */
    inner class UserAdapter(dataList: List<OtherUserDto>) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {

        inner class ViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.itemOtherUser, parent, false))

        private val users = dataList

        /**
         * Two-character slices of the query used for highlighting; empty for queries shorter than
         * two characters.
         */
        private val queryBigrams = mutableListOf<String>()

        override fun getItemCount(): Int = users.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val dto = users[position]

            with(holder.itemView) {

                val activity = this@FindOtherUserActivity

                findViewById<TextView>(IdRes.textViewCountry).text = TextFormatter.getCountryName(dto.countryCode)

                findViewById<TextView>(IdRes.textViewSignedAt).text = TextFormatter.formatRelativeTime(dto.signedAt)

                highlightMatches(findViewById(IdRes.textViewNickname), dto.nickname)

                // Clearing any pending Glide request first stops a recycled row from receiving the
                // previous user's avatar.
                Glide.with(activity).clear(findViewById<CircleImageView>(IdRes.imageViewAvatar))

                findViewById<CircleImageView>(IdRes.imageViewAvatar).run {

                    // FEMALE gets its own border and background colors; every other gender value,
                    // null included, uses the default ones.
                    borderColor = activity.getColorCompat(if(Gender.FEMALE == dto.gender) ColorRes.femaleAvatarBorder else ColorRes.defaultAvatarBorder)

                    circleBackgroundColor = activity.getColorCompat(if(Gender.FEMALE == dto.gender) ColorRes.femaleAvatarBackground else ColorRes.defaultAvatarBackground)

                    Glide.with(findViewById<CircleImageView>(IdRes.imageViewAvatar))
                        .load(dto.avatarLink)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(findViewById<CircleImageView>(IdRes.imageViewAvatar))
                }

                // Clears the avatar's listener; the row-wide listener set next opens the menu.
                findViewById<CircleImageView>(IdRes.imageViewAvatar).setOnClickListener(null)

                // Tapping anywhere on the row opens the options menu for this row's user.
                setOnClickListener { showUserOptions(dto, activity, it) }
            }
        }

        private fun showUserOptions(dto: OtherUserDto,
                                    activity: FindOtherUserActivity,
                                    view: View) {

            MenuDialog(activity,
                menuStringResIds = MenuStringIds.otherUserMenu,
                title = dto.nickname,
                dialogItemListener = { menuItem ->

                    when (menuItem.id) {

                        IdRes.menuSendMail -> {

                            // The mail dialog is built only after getMyInfo returns. Its result
                            // is passed in as the sender.
                            ApiProvider.getApiService()
                                    .getMyInfo()
                                    .subscribeWithRetry(activity) { myInfo ->

                                        val dialog = SendMailDialog()

                                        dialog.run {

                                            setOtherUserId(dto.ranchatUserId)

                                            setUser(myInfo)
                                        }

                                        // The dialog is attached as a fragment tagged
                                        // "SendMailDialog" only after both setters have run.
                                        activity.supportFragmentManager.beginTransaction().add(dialog, "SendMailDialog").commit()
                                    }
                        }

                        // Chat hands the other user's id to RoomController; menu ids matched by
                        // neither branch do nothing.
                        IdRes.menuChat -> RoomController.INSTANCE.checkAndCreateRoom(activity, dto.ranchatUserId)
                    }
                },
                options = MenuDialogOptions()
            )
            .show(activity)
        }

        /**
         * Resetting the text as spannable drops spans left from a recycled row. Each bigram's
         * first match is then colored, comparing both sides upper-cased in the default locale.
         * Example: query "abc" gives "ab" and "bc"; for nickname "xABCy" the spans cover 1–3 and
         * 2–4, so "ABC" turns red. Later occurrences of the same bigram stay uncolored.
         */
        private fun highlightMatches(view: TextView, nickname: String) {

            view.setText(nickname, TextView.BufferType.SPANNABLE)

            val spannable = view.text as? Spannable ?: return

            queryBigrams.forEach { gram ->

                var start = nickname.uppercase(Locale.getDefault()).indexOf(gram.uppercase(Locale.getDefault()))

                if (start >= 0) {

                    spannable.setSpan(

                            ForegroundColorSpan(Color.RED),

                            start,

                            start + gram.length,

                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        /**
         * Slides a two-character window over the query: "abcd" yields "ab", "bc", "cd", one fewer
         * piece than its length. Queries of zero or one character leave the list empty after
         * clearing.
         */
        fun buildQueryBigrams(query: String) {

            queryBigrams.clear()

            when(query.length) {

                0, 1 -> return

                else -> {

                    for(i in 0 until query.length - 1) {

                        queryBigrams.add(query.substring(i, i + 2))
                    }
                }
            }
        }
    }
}
