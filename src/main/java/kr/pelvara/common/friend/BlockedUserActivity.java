/*
 * Lists blocked users fetched from the chatting API and lets the user unblock one from a menu.
 * onCreate sets up the action bar and the RecyclerView's layout manager, then loadBlockedUsers
 * sends the request, and UsersLoadedCallback installs a new BlockedUserAdapter with the result.
 * Tapping a row opens a MenuDialog whose choice reaches UnblockOptionCallback, which calls the
 * unblock endpoint. When that call completes, UnblockCallback calls reloadBlockedUsers, so the
 * whole fetch-and-replace cycle runs again.
 */
package kr.pelvara.common.friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import app.menu.MenuDialog;
import app.menu.MenuEntry;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.util.ApiProvider;
import app.util.AppUtilsKt;
import app.util.RxExtensionsKt;
import app.util.SchedulerExtensionsKt;
import app.util.TextFormatter;
import de.hdodenhof.circleimageview.CircleImageView;

import androidx.appcompat.app.ActionBar;

import app.chat.ColorRes;
import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.MenuRes;
import app.chat.StringIds;

import kotlin.Unit;

import java.util.List;

import kr.pelvara.common.Gender;
import kr.pelvara.common.http.RetrofitManager;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class BlockedUserActivity extends BaseActivity {

  // Lets callbacks outside this class reload the list.
  public static final void reloadBlockedUsers(BlockedUserActivity blockedUserActivity) {
    blockedUserActivity.loadBlockedUsers();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // The content view must be set before the findViewById call below, which looks up the
    // RecyclerView inside this layout.
    setContentView(LayoutRes.activityBlockedUser);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setElevation(0.0F);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setTitle(StringIds.blockedUsers);
    ((RecyclerView) findViewById(IdRes.recyclerViewBlockedUsers)).setLayoutManager(new LinearLayoutManager(this));
    // Only the layout manager exists at this point; the adapter arrives later, when the request
    // completes in UsersLoadedCallback.
    loadBlockedUsers();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow enabled in onCreate closes this screen through finish rather than navigating to
    // a parent.
    if (item.getItemId() == android.R.id.home) {
      this.finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Each call starts a new request, and its result replaces the adapter wholesale, so a reload
   * rebuilds the list instead of merging into it.
   */
  private final void loadBlockedUsers() {
    SchedulerExtensionsKt.subscribeWithRetry(
      RetrofitManager.instance.getChattingApi().getBlockedUsers(), this, new BlockedUserActivity.UsersLoadedCallback(), null);
  }

  public final class BlockedUserAdapter extends RecyclerView.Adapter<BlockedUserAdapter.BlockedUserViewHolder> {

    /**
     * Holds the list passed in by reference; the adapter never adds, removes or reorders entries.
     */
    private final List<OtherUserDto> items;

    public BlockedUserAdapter(List<OtherUserDto> dataList) {
      super();
      items = dataList;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public BlockedUserActivity.BlockedUserAdapter.BlockedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new BlockedUserActivity.BlockedUserAdapter.BlockedUserViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(BlockedUserActivity.BlockedUserAdapter.BlockedUserViewHolder holder, int position) {
      OtherUserDto data = items.get(position);
      View return_view = holder.itemView;
      BlockedUserActivity context = BlockedUserActivity.this;
      ((TextView)return_view.findViewById(IdRes.textViewNickname)).setText(data.getNickname());
      ((TextView)return_view.findViewById(IdRes.textViewCountry)).setText(TextFormatter.getCountryName(data.getCountryCode()));
      // Cancels any image request still bound to this recycled view, so an earlier row's avatar
      // cannot appear here once the new load starts.
      Glide.with(context).clear((CircleImageView)return_view.findViewById(IdRes.imageViewAvatar));
      CircleImageView avatarView = (CircleImageView)return_view.findViewById(IdRes.imageViewAvatar);
      Gender gender = data.getGender();
      Gender female = Gender.FEMALE;
      int color;
      // Only FEMALE gets the female border and background; every other value, including null,
      // falls to the male colors.
      if (female == gender) {
        color = AppUtilsKt.getColorCompat(context, ColorRes.femaleBorder);
      } else {
        color = AppUtilsKt.getColorCompat(context, ColorRes.maleBorder);
      }

      avatarView.setBorderColor(color);
      CircleImageView backgroundView = (CircleImageView)return_view.findViewById(IdRes.imageViewAvatar);
      if (female == data.getGender()) {
        color = AppUtilsKt.getColorCompat(context, ColorRes.femaleBackground);
      } else {
        color = AppUtilsKt.getColorCompat(context, ColorRes.maleBackground);
      }

      backgroundView.setCircleBackgroundColor(color);
      ((RequestBuilder)((RequestBuilder)Glide.with((CircleImageView)return_view.findViewById(IdRes.imageViewAvatar)).load(data.getAvatarLink()).centerCrop()).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into((CircleImageView)return_view.findViewById(IdRes.imageViewAvatar));
      ((CircleImageView)return_view.findViewById(IdRes.imageViewAvatar)).setOnClickListener(null);
      // The lambda captures this row's item, so the dialog targets the user bound at the moment of
      // binding.
      return_view.setOnClickListener(view -> showUnblockDialog(data, context, view));
    }

    /**
     * The dialog is titled with the nickname, and the chosen MenuEntry goes to an
     * UnblockOptionCallback bound to the same item and activity.
     */
    private static final void showUnblockDialog(OtherUserDto data, BlockedUserActivity context, View view) {
      String nickname = data.getNickname();
      int menuRes = MenuRes.blockedUserMenu;
      MenuDialog dialog = new MenuDialog(context, menuRes, nickname, (Function1) (new BlockedUserActivity.UnblockOptionCallback(data, context)), null, null, false);
      dialog.show(context);
    }

    public final class BlockedUserViewHolder extends RecyclerView.ViewHolder {

      public BlockedUserViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemBlockedUser, parent, false));
      }
    }
  }

  /**
   * Adapts Kotlin's Function1 for MenuDialog: super(1) records an arity of one, and invoke casts
   * the argument to MenuEntry and returns Unit.
   */
  private static final class UnblockOptionCallback extends Lambda implements Function1 {

    private final OtherUserDto data;
    private final BlockedUserActivity activity;

    UnblockOptionCallback(OtherUserDto data, BlockedUserActivity activity) {
      super(1);
      this.data = data;
      this.activity = activity;
    }

    @Override
    public Object invoke(Object o) {
      this.onOptionSelected((MenuEntry) o);
      return Unit.INSTANCE;
    }

    public final void onOptionSelected(MenuEntry it) {
      // Only the unblock entry acts; any other menu id is ignored.
      if (it.getItemId() == IdRes.menuUnblock) {
        // Unblocks the user, then reloads the list.
        RxExtensionsKt.subscribeWithRetry(ApiProvider.getApiService().unblockUser(data.getRanchatUserId()), activity, new UnblockCallback(activity), null);
      }
    }
  }

  /**
   * Declared inner, not static, so it can reach the activity's views through
   * BlockedUserActivity.this.
   */
  private final class UsersLoadedCallback extends Lambda implements Function1 {

    UsersLoadedCallback() {
      super(1);
    }

    @Override
    public Object invoke(Object o) {
      this.onUsersLoaded((List) o);
      return Unit.INSTANCE;
    }

    /**
     * An empty list yields an adapter with zero rows; this screen shows no separate empty-state
     * view.
     */
    public final void onUsersLoaded(List<OtherUserDto> it) {
      int recyclerViewId = IdRes.recyclerViewBlockedUsers;
      ((RecyclerView)BlockedUserActivity.this.findViewById(recyclerViewId)).setAdapter(new BlockedUserActivity.BlockedUserAdapter((List)it));
    }
  }
}
