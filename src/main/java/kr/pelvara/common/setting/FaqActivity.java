/*
 * Shows a list of FAQ entries fetched from the API service, each a question row that expands on
 * tap to reveal its answer. onCreate sets up the toolbar and RecyclerView, then installs the
 * adapter only when the FAQ request delivers its list, so the list stays empty until then.
 * FaqAdapter remembers which entries are open in a set shared by all its holders, and each holder
 * carries a flag copied from that set on bind. A separate button opens a feedback fragment, and
 * the toolbar Up button closes the screen.
 */
package kr.pelvara.common.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import app.chat.DrawableRes;
import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;

import app.ui.FeedbackFragment;
import app.ui.SpacingItemDecoration;

import app.util.ApiProvider;
import app.util.DpUtils;
import app.util.SchedulerExtensionsKt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

public final class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_faq);
        setTitle(StringIds.toolbar_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Zero elevation drops the action bar's shadow.
            actionBar.setElevation(0f);
            // The Up arrow arrives as android.R.id.home, which onOptionsItemSelected handles.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((RecyclerView) findViewById(IdRes.recyclerView)).setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView) findViewById(IdRes.recyclerView)).addItemDecoration(new SpacingItemDecoration(0, DpUtils.dpToPx(1)));

        // The trailing mask and marker arguments select the Kotlin default parameters.
        SchedulerExtensionsKt.subscribeWithRetryDefaults(ApiProvider.getApiService().getFaqList(), this, (List<FaqDto> faqList) -> {
            ((RecyclerView) findViewById(IdRes.recyclerView)).setAdapter(new FaqAdapter(faqList));
            // The callback implements a Kotlin function returning Unit, so it must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        }, null, 4, null);

        ((TextView) findViewById(IdRes.feedbackButton)).setOnClickListener(view -> {
            FeedbackFragment feedbackDialog = new FeedbackFragment();
            // Added by tag with no container view; each tap adds a fresh fragment.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(feedbackDialog, "FeedbackDialog")
                    .commit();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Other menu items fall through to the base activity.
        return super.onOptionsItemSelected(item);
    }

    public final class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
        private final List<FaqDto> dataList;
        /**
         * Keyed by FaqDto equality, so it outlives holder recycling but not the adapter, which
         * onCreate builds anew.
         */
        private final Set<FaqDto> expandedItems = new HashSet<>();

        public FaqAdapter(List<FaqDto> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There is one view type, so viewType is not read.
            return new FaqViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(FaqViewHolder holder, int position) {
            // The expanded state is kept per FAQ entry and handed to the holder on each bind, so a
            // rebound holder shows the state of its new entry.
            FaqDto data = dataList.get(position);
            // Set before the visibility and icon below read isExpanded.
            holder.setExpanded(expandedItems.contains(data));
            View itemView = holder.itemView;
            ((TextView) itemView.findViewById(IdRes.questionText)).setText(data.getTitle());
            ((TextView) itemView.findViewById(IdRes.answerText)).setText(data.getContent());
            ((TextView) itemView.findViewById(IdRes.answerText)).setVisibility(holder.isExpanded() ? View.VISIBLE : View.GONE);
            ((ImageView) itemView.findViewById(IdRes.expandIcon)).setImageResource(
                    holder.isExpanded() ? DrawableRes.collapse : DrawableRes.expand);

            ((RelativeLayout) itemView.findViewById(IdRes.itemLayout)).setOnClickListener(view -> {
                // The listener is replaced on every bind, so data and holder here always refer to
                // the current entry; e.g. a closed entry that is tapped becomes expanded, joins
                // the set, shows its answer and switches to the collapse icon.
                holder.setExpanded(!holder.isExpanded());
                if (holder.isExpanded()) {
                    expandedItems.add(data);
                } else {
                    expandedItems.remove(data);
                }
                ((TextView) itemView.findViewById(IdRes.answerText)).setVisibility(holder.isExpanded() ? View.VISIBLE : View.GONE);
                ((ImageView) itemView.findViewById(IdRes.expandIcon)).setImageResource(
                        holder.isExpanded() ? DrawableRes.collapse : DrawableRes.expand);
            });
        }

        public final class FaqViewHolder extends RecyclerView.ViewHolder {
            /**
             * Set from the adapter's expanded entries on each bind and flipped by a tap.
             */
            private boolean expanded;

            public FaqViewHolder(ViewGroup parent) {
                // Passing parent with attachToRoot false gives the row proper layout params while
                // leaving attachment to the RecyclerView.
                super(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_faq, parent, false));
            }

            public final boolean isExpanded() {
                return expanded;
            }

            public final void setExpanded(boolean expanded) {
                this.expanded = expanded;
            }
        }
    }
}
