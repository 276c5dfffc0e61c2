/*
 * Lists past matches fetched from the chatting API, showing each partner's avatar, nickname and
 * relative creation time. onCreate configures the action bar and RecyclerView and starts the
 * request. HistoryLoadedCallback then installs a MatchingHistoryAdapter and shows the empty-state
 * text when no entries come back. Tapping a row opens a MenuDialog whose choice goes to
 * HistoryOptionCallback. That callback either fetches the current user's profile and hands it to
 * SendMailCallback to open a mail dialog, or passes the partner's id to UserActions.
 */
package kr.pelvara.common.matching;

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
import app.util.SchedulerExtensionsKt;
import app.util.TextFormatter;
import app.util.UserActions;
import de.hdodenhof.circleimageview.CircleImageView;

import app.menu.MenuDialogOptions;

import app.ui.SpacingItemDecoration;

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

public final class MatchingHistoryActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(LayoutRes.activityMatchingHistory);
    setTitle(StringIds.matchingHistory);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setElevation(0.0F);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    int recyclerViewId = IdRes.recyclerViewMatchingHistory;
    ((RecyclerView)findViewById(recyclerViewId)).setLayoutManager(new LinearLayoutManager(this));
    RecyclerView recyclerView = (RecyclerView)findViewById(recyclerViewId);
    recyclerView.addItemDecoration(new SpacingItemDecoration(0, 0));
    // The result reaches HistoryLoadedCallback, which sets the adapter; until then the list has a
    // layout manager and a decoration but no adapter.
    SchedulerExtensionsKt.subscribeWithRetry(
      RetrofitManager.instance.getChattingApi().getMatchingHistories(), this, new MatchingHistoryActivity.HistoryLoadedCallback(), null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow enabled in onCreate closes this screen through finish.
    if (item.getItemId() == android.R.id.home) {
      this.finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Opens the matching-history menu, titled with the row's nickname. The chosen item goes to
   * HistoryOptionCallback.
   */
  private static final void showOptionsDialog(MatchingHistoryDto data, MatchingHistoryActivity activity, View view) {
    String nickname = data.getNickname();
    MenuDialogOptions options = new MenuDialogOptions();
    int menuRes = MenuRes.matchingHistoryMenu;
    MenuDialog dialog = new MenuDialog(
      activity, menuRes, nickname, (Function1) (new MatchingHistoryActivity.HistoryOptionCallback(data, activity)), null, options, false
    );
    dialog.show(activity);
  }


  public final class MatchingHistoryAdapter extends RecyclerView.Adapter<MatchingHistoryActivity.MatchingHistoryAdapter.MatchingHistoryViewHolder> {

    /**
     * Holds the list passed in by reference; the adapter never modifies it.
     */
    private final List<MatchingHistoryDto> items;

    public MatchingHistoryAdapter(List<MatchingHistoryDto> dataList) {
      super();
      items = dataList;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public MatchingHistoryActivity.MatchingHistoryAdapter.MatchingHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new MatchingHistoryActivity.MatchingHistoryAdapter.MatchingHistoryViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(MatchingHistoryActivity.MatchingHistoryAdapter.MatchingHistoryViewHolder holder, int position) {
      MatchingHistoryDto data = items.get(position);
      View return_view = holder.itemView;
      MatchingHistoryActivity context = MatchingHistoryActivity.this;
      int avatarId = IdRes.imageViewAvatar;
      CircleImageView avatarView = (CircleImageView)return_view.findViewById(avatarId);
      Gender gender = data.getGender();
      Gender male = Gender.MALE;
      int color;
      // Only MALE gets the male border and background; every other value, including null, gets the
      // female colors, the reverse of the default in BlockedUserActivity.
      if (male == gender) {
        color = AppUtilsKt.getColorCompat(context, ColorRes.maleBorder);
      } else {
        color = AppUtilsKt.getColorCompat(context, ColorRes.femaleBorder);
      }

      avatarView.setBorderColor(color);
      CircleImageView backgroundView = (CircleImageView)return_view.findViewById(avatarId);
      if (male == data.getGender()) {
        color = AppUtilsKt.getColorCompat(context, ColorRes.maleBackground);
      } else {
        color = AppUtilsKt.getColorCompat(context, ColorRes.femaleBackground);
      }

      backgroundView.setCircleBackgroundColor(color);
      ((RequestBuilder)((RequestBuilder)Glide.with((CircleImageView)return_view.findViewById(avatarId)).load(data.getAvatarLink()).centerCrop()).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into((CircleImageView)return_view.findViewById(avatarId));
      ((TextView)return_view.findViewById(IdRes.textViewNickname)).setText(data.getNickname());
      // TextFormatter turns the creation timestamp into relative text before it is shown.
      String createdAt = TextFormatter.formatRelativeTime(data.getCreatedAt());
      ((TextView)return_view.findViewById(IdRes.textViewCreatedAt)).setText(createdAt);
      // The lambda captures this row's entry, so the options dialog acts on the match bound at
      // this moment.
      holder.itemView.setOnClickListener(view -> showOptionsDialog(data, context, view));

    }

    public final class MatchingHistoryViewHolder extends RecyclerView.ViewHolder {

      public MatchingHistoryViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemMatchingHistory, parent, false));
      }
    }
  }

  /**
   * Adapts Kotlin's Function1 for MenuDialog: super(1) records an arity of one, and invoke casts
   * the argument to MenuEntry and returns Unit.
   */
  private static final class HistoryOptionCallback extends Lambda implements Function1 {

    private final MatchingHistoryDto data;
    private final MatchingHistoryActivity activity;

    HistoryOptionCallback(MatchingHistoryDto data, MatchingHistoryActivity activity) {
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
      // Two entries are handled; any other id does nothing.
      int itemId = it.getItemId();
      if (itemId == IdRes.menuSendMail) {
        // Loads the current user before opening the mail dialog.
        SchedulerExtensionsKt.subscribeWithRetry(ApiProvider.getApiService().getMyInfo(), activity, new SendMailCallback(data, activity), null);
      } else if (itemId == IdRes.menuUserAction) {
        // Passes the partner's user id from the history entry, not the current user's id, to the
        // shared action handler.
        UserActions.INSTANCE.performAction(activity, data.getUserId());
      }
    }
  }

  /**
   * Declared inner so it can reach the activity's views through MatchingHistoryActivity.this.
   */
  private final class HistoryLoadedCallback extends Lambda implements Function1 {

    HistoryLoadedCallback() {
      super(1);
    }

    @Override
    public Object invoke(Object o) {
      this.onHistoryLoaded((List)o);
      return Unit.INSTANCE;
    }

    public final void onHistoryLoaded(List<MatchingHistoryDto> it) {
      int recyclerViewId = IdRes.recyclerViewMatchingHistory;
      ((RecyclerView)MatchingHistoryActivity.this.findViewById(recyclerViewId)).setAdapter((MatchingHistoryActivity.MatchingHistoryAdapter) (new MatchingHistoryActivity.MatchingHistoryAdapter((List)it)));
      int emptyViewId = IdRes.textViewEmpty;
      int visibility;
      // Visibility 0 is View.VISIBLE and 8 is View.GONE. With zero entries the empty-state text
      // shows; with three entries it is hidden and takes no space.
      if (it.isEmpty()) {
        visibility = 0;
      } else {
        visibility = 8;
      }
      ((TextView)MatchingHistoryActivity.this.findViewById(emptyViewId)).setVisibility(visibility);
    }
  }
}
